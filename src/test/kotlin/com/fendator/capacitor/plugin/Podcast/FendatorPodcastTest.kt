/*
 * Tests the podcast plugin end to end: play and pause calls go through the bridge host, audio
 * comes from a MockWebServer, and the test observes the media session through a
 * MediaControllerCompat and the MiniPlayerView that the plugin adds next to the WebView. Listeners
 * registered with addListener collect events whose data carries the source URL, and sources reads
 * them back per call id. Because playback and view changes are asynchronous, checks wait through
 * await, which polls for up to 60 s and fails with a named timeout. tearDown destroys the podcast
 * service before shutting the server down.
 */
package com.fendator.capacitor.plugin.Podcast

import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.fendator.capacitor.BridgeHost
import com.fendator.capacitor.plugin.Podcast.view.MiniPlayerView
import com.fendator.capacitor.util.view.dpToPixel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    private val server = MockWebServer()
    private val host = BridgeHost()
    private val url: String

    init {
        // 60 s of silence, 8 kHz 16-bit mono PCM
        val pcm = ByteArray(960_000)
        // WAV header: the RIFF size is 36 plus the data length, followed by a 16-byte fmt chunk
        // with format 1 (PCM), one channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits
        // per sample, and then the data chunk.
        val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + pcm.size).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(pcm.size).write(pcm)
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(wav))
        url = server.url("/Episode.mp3").toString()
    }

    @After
    fun tearDown() {
        host.podcastService.destroy()
        server.shutdown()
    }

    private fun <T> await(what: String, f: () -> T?): T = host.poll(60_000, f) ?: throw AssertionError("timed out waiting for $what")

    private fun listen(event: String) = host.call("FendatorPodcast", "addListener", JSONObject().put("eventName", event))
    private fun sources(id: String) = host.responses(id).map { it.getJSONObject("data").optString("source") }
    /**
     * A new controller is built on every access from the service's current session token, so the
     * session must already exist, as the !! requires.
     */
    private val media get() = MediaControllerCompat(host.activity, host.podcastService.get().sessionToken!!)
    private fun state() = media.playbackState.state
    private val parent get() = host.bridge.webView.parent as ViewGroup
    /**
     * The mini player is searched for among the WebView's siblings; minis lists all of them, so a
     * test can check that there is exactly one.
     */
    private val minis get() = (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<MiniPlayerView>()
    private val mini get() = minis.firstOrNull()
    /**
     * Flattens the view and all its descendants in pre-order, so the first TextView found is the
     * title and the second the elapsed time.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())
    private val margin get() = (host.bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
    private val play = JSONObject().put("url", url).put("title", "Episode.mp3").put("subtitle", "Show")

    @Test
    fun play_showsMiniPlayerUnderWebViewAndNotifiesPage() {
        // A play call without a url must be rejected with this message.
        val noUrl = host.call("FendatorPodcast", "play", JSONObject().put("title", "x"))
        assertEquals("podcast url is empty", await("reject") { host.responses(noUrl).firstOrNull() }
            .getJSONObject("error").getString("message"))

        val started = listen("podcastPlaybackStarted")
        host.call("FendatorPodcast", "play", play)
        val view = await("mini player") { mini }
        assertEquals(listOf(url), await("started") { sources(started).ifEmpty { null } })
        await("playing") { state().takeIf { it == STATE_PLAYING } }
        assertEquals("/Episode.mp3", server.takeRequest().path)
        // The given title Episode.mp3 is expected to appear without its .mp3 ending, both in the
        // session metadata and in the mini player's first TextView.
        assertEquals("Episode", media.metadata.description.title)
        assertEquals("Episode", view.tree().filterIsInstance<TextView>()[0].text.toString())
        // Both the mini player's height and the WebView's bottom margin are expected to equal 65
        // dp converted to pixels.
        val height = host.activity.dpToPixel(65f)
        assertEquals(height, view.layoutParams.height)
        assertEquals(height, margin)
    }

    @Test
    fun playAgainAndPauseToggle_closeButtonStopsAndRemovesMiniPlayer() {
        val started = listen("podcastPlaybackStarted")
        val paused = listen("podcastPlaybackPaused")
        host.call("FendatorPodcast", "play", play)
        val view = await("mini player") { mini }
        await("started") { sources(started).ifEmpty { null } }
        // Earlier paused events are counted first, so the wait below looks only for a new one.
        val pausedBefore = sources(paused).size

        // A second play of the same URL while it is playing is expected to pause it, and the pause
        // call after that to resume it, which gives the second started event.
        host.call("FendatorPodcast", "play", play)
        await("paused") { sources(paused).takeIf { it.size > pausedBefore && state() == STATE_PAUSED } }
        assertEquals(url, sources(paused).last())
        host.call("FendatorPodcast", "pause")
        await("started again") { sources(started).takeIf { it.size == 2 && state() == STATE_PLAYING } }
        assertEquals(url, sources(started).last())

        val pausedBeforeClose = sources(paused).size
        // Closing must remove the view, reset the margin to 0 and stop the session (STATE_NONE),
        // sending a paused event but no further started one.
        view.tree().filterIsInstance<ImageButton>().single { it.contentDescription == "Close" }.performClick()
        await("mini player removed") { if (mini == null) true else null }
        assertEquals(0, margin)
        await("paused by close") { if (sources(paused).size > pausedBeforeClose && state() == STATE_NONE) true else null }
        assertEquals(2, sources(started).size)
    }

    @Test
    fun pauseBeforePlayResolves_playsBeforeConnectingShareOneMiniPlayerAndPlayTheNewest() {
        // pause is expected to succeed even before anything has been played.
        assertEquals(true, host.awaitResponse(host.call("FendatorPodcast", "pause"))?.getBoolean("success"))
        // The first play is sent with idle = false and the second right after it; only the newer
        // one, whose title shows as Episode, must end up playing, with a single mini player.
        host.call("FendatorPodcast", "play", JSONObject(play.toString()).put("title", "First"), idle = false)
        host.call("FendatorPodcast", "play", play)
        await("playing") { state().takeIf { it == STATE_PLAYING } }
        assertEquals("Episode", media.metadata.description.title)
        await("mini player") { mini }
        assertEquals(1, minis.size)
    }

    @Test
    fun progressUpdatesElapsedTextAndBar() {
        host.call("FendatorPodcast", "play", play)
        val view = await("mini player") { mini }
        // Seeking to 30,000 ms in the 60,000 ms file should show 00:30 elapsed, a bar at 30 s out
        // of a 60,000 maximum, and 60 − 30 = 30 seconds left in the description.
        media.transportControls.seekTo(30_000)
        val minutes = view.tree().filterIsInstance<TextView>()[1]
        await("00:30") { minutes.text.takeIf { it == "00:30" } }
        val bar = view.tree().filterIsInstance<ProgressBar>().single()
        assertEquals(30, bar.progress / 1000)
        assertEquals(60_000, bar.max)
        assertEquals("0 minutes and 30 seconds left", bar.contentDescription)
    }
}
