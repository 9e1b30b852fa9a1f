/*
 * onCreate builds the player, the session and the connector that joins them. The preparer receives
 * prepare and play requests from controllers, and the player's listener drops the podcast once
 * playback goes idle. currentPodcast is the state shared between the preparer, the listener and
 * metadataOf. onDestroy releases everything in the reverse order.
 */
package com.fendator.capacitor.plugin.Podcast.service

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.fendator.capacitor.plugin.Podcast.Podcast
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Plays the podcast that playFromUri hands over in its extras with ExoPlayer; ExoPlayer's session
 * connector publishes the playback state, and the metadata (media id, duration) comes from the
 * podcast while one is loaded.
 */
class PodcastService : MediaBrowserServiceCompat() {

    /**
     * All three are set in onCreate and used until onDestroy.
     */
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var sessionConnector: MediaSessionConnector
    /**
     * Set by onPrepareFromUri and cleared when the player goes idle. While it is null, metadataOf
     * reports empty metadata.
     */
    private var currentPodcast: Podcast? = null

    override fun onCreate() {
        super.onCreate()
        // Speech content; the true flag lets ExoPlayer manage audio focus itself, and noisy
        // handling pauses playback when the audio output becomes noisy, such as headphones being
        // unplugged.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Stopped (or failed): no podcast is loaded any more. The stopped state goes out
                // before the metadata is cleared, so no controller sees "playing, no podcast".
                if (playbackState == Player.STATE_IDLE) {
                    currentPodcast = null
                    sessionConnector.invalidateMediaSessionPlaybackState()
                    sessionConnector.invalidateMediaSessionMetadata()
                }
            }
        })
        // Controllers can send commands only to an active session, and MediaBrowser clients
        // connect through its token.
        mediaSession = MediaSessionCompat(this, TAG).apply { isActive = true }
        sessionToken = mediaSession.sessionToken
        // The connector turns session commands into player and preparer calls and asks metadataOf
        // whenever metadata is invalidated.
        sessionConnector = MediaSessionConnector(mediaSession).apply {
            setPlaybackPreparer(PodcastPlaybackPreparer())
            setMediaMetadataProvider { player -> metadataOf(player) }
            setPlayer(player)
        }
    }

    private fun metadataOf(player: Player): MediaMetadataCompat {
        val podcast = currentPodcast ?: return MediaMetadataCompat.Builder().build()
        val builder = MediaMetadataCompat.Builder(podcast.toMediaMetadataCompat())
        // Duration is TIME_UNSET until the media is prepared, so the key is left out until then.
        if (player.duration != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration)
        }
        return builder.build()
    }

    /**
     * Every client gets the same root.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Nothing is browsable, because the root has no children.
        result.sendResult(mutableListOf())
    }

    /**
     * The player is detached from the connector before the session and player are released, so the
     * connector no longer calls into a released player.
     */
    override fun onDestroy() {
        sessionConnector.setPlayer(null)
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    private inner class PodcastPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {
        /**
         * Only URI-based prepare and play are offered. Media-id and search requests do nothing.
         */
        override fun getSupportedPrepareActions(): Long =
            PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
            // Extras without a podcast are ignored, and whatever was loaded stays as it was.
            val podcast = Podcast.fromBundle(extras) ?: return
            // The metadata goes out before the player changes state, so the podcast is active
            // when the first state of its playback arrives.
            currentPodcast = podcast
            sessionConnector.invalidateMediaSessionMetadata()
            player.setMediaItem(podcast.toMediaItem())
            player.prepare()
            player.playWhenReady = playWhenReady
        }

        override fun onPrepare(playWhenReady: Boolean) {
            // Without a loaded podcast there is nothing to prepare.
            if (currentPodcast != null) player.prepare()
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) = Unit

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

        /**
         * No custom commands are handled, and false reports the command as not handled.
         */
        override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false
    }

    private companion object {
        const val TAG = "PodcastService"
        const val ROOT_ID = "podcast_root"
    }
}
