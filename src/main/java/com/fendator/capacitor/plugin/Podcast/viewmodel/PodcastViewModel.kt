package com.fendator.capacitor.plugin.Podcast.viewmodel

import android.support.v4.media.session.PlaybackStateCompat

/**
 * Buffering counts as playing, so a stall while loading keeps the player in its playing state
 * instead of flipping to paused.
 */
fun PlaybackStateCompat.isPlaying(): Boolean {
    return state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
}
