package com.fendator.capacitor

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: BridgeActivity loads the plugins the example lists, then one call goes to the
 * bridge as the page would send it (-Dplugin, -Dmethod, -Doptions) and what the bridge sends back to
 * the page is printed. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun start() {
        val host = BridgeHost()
        listOf("FendatorPdfViewer", "FendatorVideo", "FendatorImageGallery", "FendatorPodcast").forEach {
            // A null name means the bridge did not load that plugin.
            println("bridge loaded $it: ${host.bridge.getPlugin(it)?.instance?.javaClass?.name}")
        }
        val plugin = System.getProperty("plugin", "FendatorPdfViewer")
        val method = System.getProperty("method", "launch")
        // By default the pdf viewer is launched with a url on a .invalid host, which never
        // resolves.
        val options = JSONObject(System.getProperty("options", """{"url":"http://example.invalid/a.pdf"}"""))
        println("page -> $plugin.$method($options)")
        val callbackId = host.call(plugin, method, options)
        val response = host.awaitResponse(callbackId, 5_000)
        println("bridge -> page: ${response ?: "(no answer yet)"}")
        // The host stays up a little longer, as an app would, for the work that goes on after the answer.
        repeat(100) { host.idle(); Thread.sleep(20) }
    }
}
