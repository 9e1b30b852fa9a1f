package com.fendator.capacitor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.media.MediaBrowserServiceCompat
import com.fendator.capacitor.plugin.Podcast.service.PodcastService
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script the bridge evaluates on the page, not only the last.
 */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the shadow's own script handling and callback delivery.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Capacitor's BridgeActivity as the app runs it, with the example's capacitor.plugins.json and
 * capacitor.config.json; calls reach the plugins the way the page's JavaScript sends them.
 * It does Android's part (HostStandIns.kt): the media session service, and binding the
 * PodcastService that the manifest declares; the shadows come from robolectric.properties.
 */
class BridgeHost {
    val activity: BridgeActivity
    val bridge: Bridge
    val podcastService: ServiceController<PodcastService>
    private var nextCallbackId = 1

    init {
        // This is set before the activity builds its WebView, which asks for the current WebView
        // package.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        val app = RuntimeEnvironment.getApplication()
        // The media session service and the binding must exist before the activity's setup,
        // because the plugins load and may connect then.
        installMediaSessionService(app)
        podcastService = Robolectric.buildService(PodcastService::class.java).create()
        // A bind to this component gets the service's binder for the browser-service interface.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java),
            podcastService.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        activity = Robolectric.buildActivity(BridgeActivity::class.java).setup().get()
        bridge = activity.bridge
    }

    /**
     * The bridge's WebView must carry RecordingShadowWebView, as set in robolectric.properties, or
     * this cast fails.
     */
    private val webViewShadow: RecordingShadowWebView get() = Shadow.extract(bridge.webView)

    /**
     * Posts {callbackId, pluginId, methodName, options} to the androidBridge handler, runs the main
     * looper unless told not to, and returns the callback id.
     */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), idle: Boolean = true): String {
        // Ids count up from 1, so each call's responses can be told apart.
        val callbackId = (nextCallbackId++).toString()
        val handler = webViewShadow.getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString()
        )
        // Passing idle = false leaves queued main-thread work for the test to run, for example to
        // inspect a state before the answer.
        if (idle) idle()
        return callbackId
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * What the bridge sent back to the page for this callback id, as the JSON objects given to
     * window.Capacitor.fromNative, oldest first.
     */
    fun responses(callbackId: String): List<JSONObject> = allResponses().filter { it.optString("callbackId") == callbackId }

    fun allResponses(): List<JSONObject> {
        // Idling first delivers any responses already posted to the main looper.
        idle()
        // Only fromNative scripts are answers; removing the prefix and the closing parenthesis
        // leaves the JSON.
        return webViewShadow.scripts
            .filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
    }

    /**
     * Idles the main looper until f gives a value or the time is up; null then. The plugins also
     * work on their own threads.
     */
    fun <T> poll(timeoutMillis: Long = 10_000, f: () -> T?): T? {
        // The timeout uses wall-clock time, since work on other threads continues while the looper
        // is idled.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            f()?.let { return it }
            idle()
            // The 20 ms sleep lets background threads progress; the timeout is checked only
            // between rounds.
            Thread.sleep(20)
        }
        return null
    }

    /** The callback's answer, once it has one; null when the time is up. */
    fun awaitResponse(callbackId: String, timeoutMillis: Long = 10_000): JSONObject? =
        poll(timeoutMillis) { responses(callbackId).lastOrNull() }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
