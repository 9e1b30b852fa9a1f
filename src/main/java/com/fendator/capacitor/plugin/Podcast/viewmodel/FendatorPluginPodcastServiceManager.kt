/*
 * Starts the podcast service on the first play request, routes play and pause calls into a view
 * model, and sends its playback state back out as plugin notifications. A first play stores the
 * podcast and calls connectToService, which builds the connection, view model and player view and
 * waits for a connected player update. onConnect then sends the stored podcast and starts
 * forwarding playback updates. Every later call goes straight to the view model, guarded by
 * isServiceConnected.
 */
package com.fendator.capacitor.plugin.Podcast.viewmodel

import android.content.ComponentName
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.Podcast.Podcast
import com.fendator.capacitor.plugin.Podcast.service.PodcastService
import com.fendator.capacitor.plugin.Podcast.service.connection.PodcastServiceConnection
import com.fendator.capacitor.plugin.Podcast.view.PodcastPlayerContainerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.json.JSONObject

class FendatorPluginPodcastServiceManager(
    val bridge: Bridge,
    val onLoadCookiesRequested: () -> Unit,
    val onNotifyListeners: (String, JSONObject) -> Unit
) : PodcastServiceInteractor{
    /**
     * Coroutines launched here are tied to the bridge activity's lifecycle and are cancelled with
     * it.
     */
    private val lifecycleScope = bridge.activity.lifecycleScope

    /**
     * Assigned only in connectToService, so reading it before the first play would throw;
     * isServiceConnected guards each read.
     */
    private lateinit var podcastServiceConnection: PodcastServiceConnection
    private lateinit var viewModel: PodcastViewModel

    private var podcastPlayerContainerView: PodcastPlayerContainerView? = null

    /**
     * Set only inside the connection collector and never reset here.
     */
    private var isServiceConnected = false
    private var waitForConnectionJob: Job? = null
    private var podcastOnConnect: Podcast? = null

    override fun play(podcast: Podcast) {
        if (isServiceConnected) {
            viewModel.onEvent(PodcastEvent.SetPodcast(podcast))
            return
        }

        // Calls before the first connection share one connection, view model and player view;
        // onConnect plays the podcast of the newest call.
        podcastOnConnect = podcast
        if (waitForConnectionJob != null) return
        connectToService{
            viewModel.onEvent(PodcastEvent.SetPodcast(podcastOnConnect!!))
            forwardViewModelPluginNotifications()
        }
    }

    /**
     * Does nothing before the service has connected: until then no podcast plays.
     */
    override fun pause() {
        // The event toggles, so the view model's current state decides whether playback stops or
        // resumes.
        if (isServiceConnected) viewModel.onEvent(PodcastEvent.TogglePlayPause)
    }

    private fun connectToService(onConnect: ()->Unit) {
        onLoadCookiesRequested()
        podcastServiceConnection = PodcastServiceConnection(
            bridge.context, ComponentName(bridge.context, PodcastService::class.java)
        )
        viewModel = PodcastViewModel(podcastServiceConnection)

        podcastPlayerContainerView = PodcastPlayerContainerView(viewModel, bridge)

        // Wait for the first connected player update, then stop waiting and run onConnect once
        waitForConnectionJob = lifecycleScope.launch {
            viewModel.state
                .cancellable()
                .filterIsInstance<PodcastState.PlayerUpdate>()
                .filter { it.isConnected && !isServiceConnected }
                .collect {
                    isServiceConnected = true
                    // The job cancels itself, which ends this collection; cancellable() makes the
                    // flow check for cancellation on each emission.
                    waitForConnectionJob?.cancel()
                    onConnect()
                }
        }
    }

    private fun forwardViewModelPluginNotifications() =
        lifecycleScope.launch {
            viewModel.state
                .filterIsInstance<PodcastState.PlaybackUpdate>()
                .collect { update ->
                    val eventName = if(update.isPlaying) EVENT_PLAY else EVENT_PAUSE
                    // For example, a PlaybackUpdate with isPlaying true and url u becomes
                    // "podcastPlaybackStarted" with {"source": u}.
                    val data = JSONObject().put(PAYLOAD_SOURCE, update.currentAudioUrl)

                    onNotifyListeners(eventName, data)
                }
        }


    private companion object {
        @Deprecated("Use EventMessaging.PUBLIC_PODCAST_EVENT_PLAYBACK_STARTED instead")
        const val EVENT_PLAY = "podcastPlaybackStarted"

        @Deprecated("Use EventMessaging.PUBLIC_PODCAST_EVENT_PLAYBACK_PAUSED instead")
        const val EVENT_PAUSE = "podcastPlaybackPaused"

        @Deprecated("Use EventMessaging.PUBLIC_PODCAST_EVENT_PAYLOAD_KEY_SOURCE instead")
        const val PAYLOAD_SOURCE = "source"
    }
}
