/*
 * Tests the PDF viewer plugin's launch call against an HTTPS MockWebServer. A single self-signed
 * certificate for localhost is both served by the server and stored in a temporary PKCS12 trust
 * store that the JVM trust-store properties point at, so plain HTTPS clients accept the server;
 * @After clears those properties again. One test expects the downloaded bytes to reach
 * ShadowPdfiumCore and the view to appear in a dialog; the others expect rejections with fixed
 * messages.
 */
package com.fendator.capacitor.plugin.PdfViewer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import com.fendator.capacitor.BridgeHost
import com.fendator.capacitor.ShadowPdfiumCore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.time.Duration

/**
 * Built once at file level, so the trust store and the server's handshake use the same
 * certificate.
 */
private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

@RunWith(RobolectricTestRunner::class)
class FendatorPdfViewerTest {
    // Initializers and init blocks run in declaration order, so the trust store is in place before
    // host and server below are created.
    init {
        // FileDownloader's plain OkHttpClient trusts the JVM's default trust store: make it the test certificate.
        val store = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("t", cert.certificate) }
            .store(store.outputStream(), "pw".toCharArray())
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "pw")
    }

    private val host = BridgeHost()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    }

    @After fun stop() {
        server.shutdown()
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }

    private fun launch(url: String?) = host.call("FendatorPdfViewer", "launch", JSONObject().put("url", url))

    @Test fun downloadedPdfIsShownInDialog() {
        val pdf = "%PDF-1.4 test".toByteArray()
        server.enqueue(MockResponse().setBody(Buffer().write(pdf)))
        // Cleared first, so the comparison below sees only the document this test loads.
        ShadowPdfiumCore.lastDocument = null
        val response = host.awaitResponse(launch(server.url("/doc.pdf").toString()))!!
        assertTrue(response.toString(), response.getBoolean("success"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // android.R.id.custom is the AlertDialog frame for a custom view; its first child is
        // expected to hold the PDF view and then the spinner.
        val wrapper = dialog.findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as ViewGroup
        val (pdfView, spinner) = wrapper.children.toList()
        assertTrue(host.poll { pdfView.isVisible.takeIf { it } } == true)
        assertArrayEquals(pdf, ShadowPdfiumCore.lastDocument)
        // The spinner is checked only after one second of main-looper time has passed, so a hide
        // posted with a delay of up to that long still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test fun failedDownloadClosesDialogAndRejects() {
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = server.url("/missing.pdf").toString()
        // ServerSocket(0) takes a free port and use closes it again at once, so nothing listens
        // there and the connection is refused.
        val unreachable = ServerSocket(0).use { "https://localhost:${it.localPort}/doc.pdf" }
        // A 404, a refused connection and a host name containing a space must all end in the same
        // ERROR_PDF_DOWNLOAD message.
        for (url in listOf(missing, unreachable, "https://bad host/doc.pdf")) {
            val response = host.awaitResponse(launch(url))!!
            assertEquals(url, ERROR_PDF_DOWNLOAD, response.getJSONObject("error").getString("message"))
            assertFalse(url, ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test fun invalidUrlsRejectWithoutDialog() {
        val cases = listOf(
            null to "Must provide a url to open",
            " " to "Must provide a url to open",
            "https://localhost/doc.txt" to "Must provide a valid pdf link",
            "http://localhost/doc.pdf" to "Cannot handle unsecure (http) urls",
        )
        for ((url, message) in cases) {
            val response = host.awaitResponse(launch(url))!!
            assertEquals(url, message, response.getJSONObject("error").getString("message"))
        }
        // Gives any background work 200 ms to show a dialog before checking that none appeared.
        Thread.sleep(200)
        host.idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
