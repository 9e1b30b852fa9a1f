/*
 * Connects to a media browser service and exposes the session as a state flow plus transport
 * controls. The constructor starts connecting at once. On connection, the callback builds a
 * MediaControllerCompat from the session token and registers a MediaControllerCallback that writes
 * playback and metadata changes into the same flow. It then marks the flow connected. A single
 * instance is shared through getInstance.
 */
package com.fendator.capacitor.plugin.Podcast.service.connection

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PodcastServiceConnection(
    context: Context,
    serviceComponent: ComponentName
) {
    /**
     * Written both by the connection callback and by MediaControllerCallback; outside readers get
     * only the read-only view below.
     */
    private val _state = MutableStateFlow(PodcastServiceConnectionState())
    val state = _state.asStateFlow()
    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
    private val mediaBrowser =
        MediaBrowserCompat(
            context,
            serviceComponent,
            mediaBrowserConnectionCallback,
            null
        ).apply { connect() }

    // Assigned once the media browser has connected
    private lateinit var mediaController: MediaControllerCompat

    /**
     * Reading this or position before onConnected has run throws, because the lateinit
     * mediaController is not yet assigned.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * The position stored with the last playback state, plus the time played since it while
     * playing; 0 before the session has a state.
     */
    val position: Long
        get() = mediaController.playbackState?.let { playback ->
            if (playback.state != PlaybackStateCompat.STATE_PLAYING) playback.position
            else playback.position +
                ((SystemClock.elapsedRealtime() - playback.lastPositionUpdateTime) * playback.playbackSpeed).toLong()
        } ?: 0L

    inner class MediaBrowserConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The controller callback receives this connection callback so that a destroyed
            // session reaches onConnectionSuspended.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback(_state, this@MediaBrowserConnectionCallback))
            }

            // Set only after the controller exists, so collectors that react to isConnected can
            // already use transportControls.
            _state.update { it.copy(isConnected = true) }
        }

        override fun onConnectionSuspended() {
            _state.update { it.copy(isConnected = false) }
        }
    }

    companion object {
        @Volatile
        private var instance: PodcastServiceConnection? = null

        /**
         * The volatile read skips locking once the instance exists, and the second check inside
         * the lock stops two threads from each building a connection. Later calls ignore their
         * arguments and return the first instance.
         */
        fun getInstance(
            context: Context,
            serviceComponent: ComponentName
        ) = instance ?: synchronized(this) {
            instance ?: PodcastServiceConnection(
                context,
                serviceComponent
            ).also { instance = it }
        }

        /**
         * Shared default with state NONE, position 0 and speed 0, used wherever no real playback
         * state exists.
         */
        val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = with(PlaybackStateCompat.Builder()) {
            setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
            build()
        }
    }
}
