/*
 * User actions the view model handles: closing, toggling play and pause, or setting a podcast.
 */
package com.fendator.capacitor.plugin.Podcast.viewmodel

import com.fendator.capacitor.plugin.Podcast.Podcast

sealed class PodcastEvent {
    object Close : PodcastEvent()
    object TogglePlayPause : PodcastEvent()
    data class SetPodcast(val podcast: Podcast) : PodcastEvent()
}
