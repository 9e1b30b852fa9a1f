/*
 * Exposes play and pause to JavaScript as a Capacitor plugin. It turns call arguments into a
 * Podcast and hands it to a lazily created service manager. That manager is given the bridge plus
 * callbacks for loading cookies and for forwarding events to JavaScript listeners.
 */
package com.fendator.capacitor.plugin.Podcast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.Podcast.viewmodel.PodcastServiceInteractor
import com.fendator.capacitor.plugin.Podcast.viewmodel.FendatorPluginPodcastServiceManager
import com.fendator.capacitor.util.cookies.loadCookies

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
class FendatorPodcast : Plugin() {

    private companion object {
        const val ERROR_EMPTY_URL = "podcast url is empty"

        const val KEY_URL = "url"

        const val KEY_IMAGE_URL = "image"
        const val KEY_TITLE = "title"

        const val KEY_SUBTITLE = "subtitle"
    }

    /**
     * Built on the first play or pause rather than at construction; event data is converted to a
     * JSObject before it is sent to listeners.
     */
    private val podcastServiceInteractor: PodcastServiceInteractor by lazy {
        FendatorPluginPodcastServiceManager(
            bridge = bridge,
            onLoadCookiesRequested = { loadCookies() },
            onNotifyListeners = { event, data ->
                notifyListeners(
                    event,
                    JSObject.fromJSONObject(data)
                )
            }
        )
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString(KEY_URL)
        // Only a missing url is rejected; an empty string passes on to playback.
        if (url == null) {
            call.reject(ERROR_EMPTY_URL)
            return
        }

        val podcast = Podcast(
            audioUrl = url,
            imageUrl = call.getString(KEY_IMAGE_URL) ?: "",
            title = call.getString(KEY_TITLE) ?: "",
            subtitle = call.getString(KEY_SUBTITLE) ?: ""
        )
        podcastServiceInteractor.play(podcast)
        // Resolves as soon as the podcast is handed over, not when audio starts.
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        podcastServiceInteractor.pause()
        call.resolve()
    }
}
