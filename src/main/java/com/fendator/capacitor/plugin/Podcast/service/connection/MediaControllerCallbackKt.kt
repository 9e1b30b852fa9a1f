package com.fendator.capacitor.plugin.Podcast.service.connection

import android.support.v4.media.MediaMetadataCompat

/**
 * Null when the metadata carries no media id.
 */
val MediaMetadataCompat.id: String?
    get() = this.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

/**
 * getLong yields 0 when the key is absent, which the callback maps to -1.
 */
val MediaMetadataCompat.duration: Long
    get() = this.getLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION)
