/*
 * Contract for starting playback of a given podcast and for pausing it.
 */
package com.fendator.capacitor.plugin.Podcast.viewmodel

import com.fendator.capacitor.plugin.Podcast.Podcast

interface PodcastServiceInteractor {
    fun play(podcast: Podcast)
    fun pause()
}
