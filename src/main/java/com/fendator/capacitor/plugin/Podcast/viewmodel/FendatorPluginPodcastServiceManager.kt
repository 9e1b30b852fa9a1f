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

/**
 * Bridges plugin calls to the podcast service, connecting lazily on the first play.
 */
class FendatorPluginPodcastServiceManager(
    val bridge: Bridge,
    val onLoadCookiesRequested: () -> Unit,
    val onNotifyListeners: (String, JSONObject) -> Unit
) : PodcastServiceInteractor{
    private val lifecycleScope = bridge.activity.lifecycleScope

    private lateinit var podcastServiceConnection: PodcastServiceConnection
    private lateinit var viewModel: PodcastViewModel

    private var podcastPlayerContainerView: PodcastPlayerContainerView? = null

    private var isServiceConnected = false
    private var waitForConnectionJob: Job? = null

    override fun play(podcast: Podcast) {
        if (isServiceConnected) {
            viewModel.onEvent(PodcastEvent.SetPodcast(podcast))
            return
        }

        // Each call before the first connection builds a new connection, view model and player
        // view, replacing the earlier ones, so onConnect runs against the newest view model.
        connectToService{
            viewModel.onEvent(PodcastEvent.SetPodcast(podcast))
            forwardViewModelPluginNotifications()
        }
    }

    /**
     * Throws UninitializedPropertyAccessException if called before play() has ever run, since
     * viewModel is only assigned in connectToService.
     */
    override fun pause() {
        viewModel.onEvent(PodcastEvent.TogglePlayPause)
    }

    private fun connectToService(onConnect: ()->Unit) {
        // Cookies are requested before the service connection is created so they are in place
        // before playback begins.
        onLoadCookiesRequested()
        podcastServiceConnection = PodcastServiceConnection(
            bridge.context, ComponentName(bridge.context, PodcastService::class.java)
        )
        viewModel = PodcastViewModel(podcastServiceConnection)

        podcastPlayerContainerView = PodcastPlayerContainerView(viewModel, bridge)

        // Wait for the first connected player update, then stop waiting and run onConnect once
        waitForConnectionJob = lifecycleScope.launch {
            // The filter on !isServiceConnected keeps onConnect from running twice if a second
            // connected update arrives before the cancel takes effect; isServiceConnected is set
            // before onConnect so a play() made inside it goes straight to the view model.
            viewModel.state
                .cancellable()
                .filterIsInstance<PodcastState.PlayerUpdate>()
                .filter { it.isConnected && !isServiceConnected }
                .collect {
                    isServiceConnected = true
                    waitForConnectionJob?.cancel()
                    onConnect()
                }
        }
    }

    /**
     * Started once, on the first connection only; the collector lives until the activity's
     * lifecycle scope ends.
     */
    private fun forwardViewModelPluginNotifications() =
        lifecycleScope.launch {
            viewModel.state
                .filterIsInstance<PodcastState.PlaybackUpdate>()
                .collect { update ->
                    val eventName = if(update.isPlaying) EVENT_PLAY else EVENT_PAUSE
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
