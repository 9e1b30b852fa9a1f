/*
 * Holds one podcast episode and converts it into the forms the media stack needs: a Bundle
 * carrying the parcelled object, MediaMetadataCompat for the media session, and an ExoPlayer
 * MediaItem with its own metadata. Parcelling writes and reads the four strings in a fixed order.
 * The title is cleaned of audio file extensions at every construction, including when the object
 * is rebuilt from a parcel.
 */
package com.fendator.capacitor.plugin.Podcast

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat

import androidx.core.net.toUri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.util.MimeTypes

data class Podcast(
    val audioUrl: String,
    val imageUrl: String,
    var title: String,
    val subtitle: String
) : Parcelable {

    init {
        // Runs after the primary constructor sets title, so even a copy rebuilt from a parcel is
        // cleaned; for example "Episode 1.mp3" becomes "Episode 1".
        title = stripOutFileTypeFromTitle()
    }

    private fun stripOutFileTypeFromTitle(): String {
        // replace removes every occurrence anywhere in the text, not only a trailing extension, so
        // "my.mp3.talk" becomes "my.talk".
        return title
            .replace(".mp3", "")
            .replace(".wav", "")
            .replace(".m4a", "")
            .replace(".ogg", "")
    }

    /**
     * Reads in the same order writeToParcel writes: audioUrl, imageUrl, title, subtitle; a null
     * string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putParcelable(BUNDLE_KEY, this)
        return bundle
    }

    fun toMediaMetadataCompat(): MediaMetadataCompat {
        val metadataBuilder = MediaMetadataCompat.Builder().apply {
            // Every podcast uses the same media id.
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MEDIA_ID)
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioUrl)
            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                imageUrl
            )
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle
            )
            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                subtitle
            )
        }
        return metadataBuilder.build()
    }

    fun toMediaItem(): MediaItem {
        val mediaItem = MediaItem.Builder().apply {
            setMediaId(MEDIA_ID)
            setUri(audioUrl.toUri())
            // MPEG audio is declared whatever the url's extension.
            setMimeType(MimeTypes.AUDIO_MPEG)
            setMediaMetadata(toMetadata())
        }
        return mediaItem.build()
    }

    private fun toMetadata(): MediaMetadata {
        val metadataBuilder = MediaMetadata.Builder().apply {
            setTitle(title)
            setSubtitle(subtitle)
            setArtist(subtitle)
            // Artwork is set only for a non-empty image url, unlike the compat metadata, which
            // always stores imageUrl.
            if (imageUrl.isNotEmpty()) setArtworkUri(imageUrl.toUri())
            setIsPlayable(true)
        }
        return metadataBuilder.build()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(title)
        parcel.writeString(subtitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val MEDIA_ID: String = "podcast"
        const val BUNDLE_KEY: String = "podcast"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Podcast> {
            override fun createFromParcel(parcel: Parcel): Podcast {
                return Podcast(parcel)
            }

            override fun newArray(size: Int): Array<Podcast?> {
                return arrayOfNulls(size)
            }
        }

        fun fromBundle(extras: Bundle?) : Podcast? {
            // Returns null when the bundle is null, lacks the key, or holds something that is not
            // a Podcast.
            return if (extras?.containsKey(BUNDLE_KEY) == true) extras.getParcelable<Parcelable>(
                BUNDLE_KEY
            ) as? Podcast else null
        }
    }
}
