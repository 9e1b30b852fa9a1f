/*
 * Three kinds of update that the view model merges into one stream: player details, play status
 * with the current audio URL, and playback progress.
 */
package com.fendator.capacitor.plugin.Podcast.viewmodel

sealed class PodcastState {
    data class PlayerUpdate(
        val isActive: Boolean = false,
        val isConnected: Boolean = true,
        val isPlaying: Boolean = false,
        val title: String = "",
        val audioUrl: String? = null,
        val imageUrl: String? = null
    ) : PodcastState()

    data class PlaybackUpdate(
        val isPlaying: Boolean = false,
        val currentAudioUrl: String? = null
    ) : PodcastState()

    /**
     * Values are in milliseconds; remainingTime holds minute and second text with one leading zero
     * removed.
     */
    data class ProgressUpdate(
        val progress: Int = 0,
        val progressMax: Int = 0,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = Pair("0", "0")
    ) : PodcastState()
}
