package com.fendator.capacitor.plugin.Podcast

import android.content.ComponentName
import android.content.Intent
import android.media.session.*
import android.os.Binder
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.fendator.capacitor.BridgeHost
import com.fendator.capacitor.RecordingShadowWebView
import com.fendator.capacitor.plugin.Podcast.service.PodcastService
import com.fendator.capacitor.plugin.Podcast.view.MiniPlayerView
import com.fendator.capacitor.util.view.dpToPixel
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, FendatorPodcastTest.RealMediaController::class])
class FendatorPodcastTest {
    /** Replaces Robolectric's MediaController shadow, which keeps its own state: the real one talks to session(). */
    @Implements(MediaController::class)
    class RealMediaController

    private fun <T> proxy(c: Class<T>, f: (String, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { p, m, a ->
            when (m.name) {
                "asBinder" -> binder; "hashCode" -> System.identityHashCode(p); "equals" -> p === a[0]
                else -> f(m.name, a ?: arrayOf()) ?: mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L)[m.returnType]
            }
        })
    }

    /**
     * The system's media session service, which Robolectric lacks: controller commands reach the session's
     * callback (play(pkg) -> onPlay(pkg, pid, uid)), what the session sets reaches the controllers' callbacks.
     */
    private fun session(cb: ISessionCallback): ISession {
        val values = mutableMapOf<String, Any?>()
        val listeners = CopyOnWriteArrayList<ISessionControllerCallback>()
        val controller = proxy(ISessionController::class.java) { name, a ->
            val on = "on" + name.removePrefix("send").replaceFirstChar { it.uppercase() }
            when {
                name == "registerCallback" -> listeners.add(a[1] as ISessionControllerCallback)
                name.startsWith("get") -> values[name.substring(3)]
                else -> cb.javaClass.methods.find { it.name == on && it.parameterCount == a.size + 2 }
                    ?.invoke(cb, a[0], 0, 0, *a.copyOfRange(1, a.size))
            }
        }
        return proxy(ISession::class.java) { name, a ->
            if (name == "getController") controller else if (name.startsWith("set")) {
                values[name.substring(3)] = a[0]
                ISessionControllerCallback::class.java.methods.find { it.name == "on${name.substring(3)}Changed" }
                    ?.let { m -> listeners.forEach { m.invoke(it, a[0]) } }
            } else null
        }
    }

    private val server = MockWebServer()
    private val service = Robolectric.buildService(PodcastService::class.java)
    private val host: BridgeHost
    private val url: String

    init {
        // 60 s of silence, 8 kHz 16-bit mono PCM
        val pcm = ByteArray(960_000)
        val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + pcm.size).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(pcm.size).write(pcm)
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(wav))
        url = server.url("/Episode.mp3").toString()
        val app = RuntimeEnvironment.getApplication()
        MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(app.getSystemService(MediaSessionManager::class.java), proxy(ISessionManager::class.java) { name, a ->
                if (name == "createSession") session(a[1] as ISessionCallback) else null
            })
        service.create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java),
            service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        host = BridgeHost()
    }

    @After
    fun tearDown() {
        service.destroy()
        server.shutdown()
    }

    /** Runs the main looper until f gives a value; the player works on its own threads. */
    private fun <T> await(what: String, f: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            f()?.let { return it }
            host.idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun listen(event: String) = host.call("FendatorPodcast", "addListener", JSONObject().put("eventName", event))
    private fun sources(id: String) = host.responses(id).map { it.getJSONObject("data").optString("source") }
    private val media get() = MediaControllerCompat(host.activity, service.get().sessionToken!!)
    private fun state() = media.playbackState.state
    private val parent get() = host.bridge.webView.parent as ViewGroup
    private val mini get() = (0 until parent.childCount).map { parent.getChildAt(it) }.find { it is MiniPlayerView }
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())
    private val margin get() = (host.bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
    private val play = JSONObject().put("url", url).put("title", "Episode.mp3").put("subtitle", "Show")

    @Test
    fun play_showsMiniPlayerUnderWebViewAndNotifiesPage() {
        val noUrl = host.call("FendatorPodcast", "play", JSONObject().put("title", "x"))
        assertEquals("podcast url is empty", await("reject") { host.responses(noUrl).firstOrNull() }
            .getJSONObject("error").getString("message"))

        val started = listen("podcastPlaybackStarted")
        host.call("FendatorPodcast", "play", play)
        val view = await("mini player") { mini }
        assertEquals(listOf(url), await("started") { sources(started).ifEmpty { null } })
        await("playing") { state().takeIf { it == STATE_PLAYING } }
        assertEquals("/Episode.mp3", server.takeRequest().path)
        assertEquals("Episode", media.metadata.description.title)
        assertEquals("Episode", view.tree().filterIsInstance<TextView>()[0].text.toString())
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
        val pausedBefore = sources(paused).size

        host.call("FendatorPodcast", "play", play)
        await("paused") { sources(paused).takeIf { it.size > pausedBefore && state() == STATE_PAUSED } }
        assertEquals(url, sources(paused).last())
        host.call("FendatorPodcast", "pause")
        await("started again") { sources(started).takeIf { it.size == 2 && state() == STATE_PLAYING } }
        assertEquals(url, sources(started).last())

        view.tree().filterIsInstance<ImageButton>().single { it.contentDescription == "Close" }.performClick()
        await("mini player removed") { if (mini == null) true else null }
        assertEquals(0, margin)
        assertEquals(STATE_NONE, state())
    }

    @Test
    fun progressUpdatesElapsedTextAndBar() {
        host.call("FendatorPodcast", "play", play)
        val view = await("mini player") { mini }
        media.transportControls.seekTo(30_000)
        val minutes = view.tree().filterIsInstance<TextView>()[1]
        await("00:30") { minutes.text.takeIf { it == "00:30" } }
        val bar = view.tree().filterIsInstance<ProgressBar>().single()
        assertEquals(30, bar.progress / 1000)
        assertEquals(60_000, bar.max)
        assertEquals("0 minutes and 30 seconds left", bar.contentDescription)
    }
}
