/*
 * Snapshot of the service connection that PodcastServiceConnection publishes through its state
 * flow. Its defaults describe a disconnected session: no media id, duration -1 and the empty
 * playback state.
 */
package com.fendator.capacitor.plugin.Podcast.service.connection

import android.support.v4.media.session.PlaybackStateCompat
import com.fendator.capacitor.plugin.Podcast.service.connection.PodcastServiceConnection.Companion.EMPTY_PLAYBACK_STATE
import com.fendator.capacitor.plugin.Podcast.viewmodel.isPlaying

/**
 * A state flow skips a value equal to its current one, so an update that only changes the playback
 * position or speed is not emitted.
 */
data class PodcastServiceConnectionState(
    val isConnected: Boolean = false,
    val mediaId: String? = null,
    val duration: Long = -1L,
    val playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
) {
    // Playback states are compared only by their state code and playing flag
    override fun equals(other: Any?) =
        other is PodcastServiceConnectionState &&
                isConnected == other.isConnected &&
                mediaId == other.mediaId &&
                duration == other.duration &&
                playbackState.state == other.playbackState.state &&
                playbackState.isPlaying() == other.playbackState.isPlaying()
}
