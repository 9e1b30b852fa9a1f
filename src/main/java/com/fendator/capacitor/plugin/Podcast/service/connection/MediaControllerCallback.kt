/*
 * Mirrors media session callbacks into the shared connection state flow. Playback state and
 * metadata changes are copied into the flow. A destroyed session is reported to the browser
 * connection callback as a suspended connection.
 */
package com.fendator.capacitor.plugin.Podcast.service.connection

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.fendator.capacitor.plugin.Podcast.service.connection.PodcastServiceConnection.Companion.EMPTY_PLAYBACK_STATE
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MediaControllerCallback(
    private val serviceConnectionState: MutableStateFlow<PodcastServiceConnectionState>,
    private val mediaBrowserConnectionCallback: PodcastServiceConnection.MediaBrowserConnectionCallback
) : MediaControllerCompat.Callback() {

    /**
     * A null state is stored as the empty STATE_NONE state, so the flow's playback state is never
     * null.
     */
    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        serviceConnectionState.update { it.copy(playbackState = state ?: EMPTY_PLAYBACK_STATE) }
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        // For example, a duration of 0 becomes -1, and null metadata clears mediaId to null and
        // sets the duration to -1.
        serviceConnectionState.update { serviceConnectionState ->
            // Missing or non-positive durations are reported as -1
            val duration = metadata?.duration
                ?.takeIf { duration -> duration > 0 }
                ?: -1L

            serviceConnectionState.copy(
                mediaId = metadata?.id,
                duration = duration
            )
        }
    }

    /**
     * Reuses the browser's suspension handler, so a destroyed session sets isConnected to false.
     */
    override fun onSessionDestroyed() {
        mediaBrowserConnectionCallback.onConnectionSuspended()
    }

}

val MediaMetadataCompat.id: String?
    get() = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

val MediaMetadataCompat.duration: Long
    get() = getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
