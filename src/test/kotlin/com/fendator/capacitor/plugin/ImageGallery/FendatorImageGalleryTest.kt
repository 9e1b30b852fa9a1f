/*
 * Drives the image-gallery plugin through the bridge host against a local HTTP server and inspects
 * the full-screen dialog it opens. The server returns one 8x8 PNG for every path except /bad,
 * which gets a 404, so both image loading and failing downloads can be exercised. open calls
 * openGallery, requires a success response, idles the host and then searches the latest dialog's
 * view tree for the ImageOverlayView, whose parent also holds the pager. Tests then act on the
 * overlay's buttons and the pager, and wait with until for image loads, toasts and started
 * activities, which all happen asynchronously.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import coil.Coil
import com.fendator.capacitor.BridgeHost
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.overlay.ImageOverlayView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FendatorImageGalleryTest {
    /**
     * Coil.reset drops the process-wide image loader, so the one the gallery uses is created anew
     * for this test instance.
     */
    init { Coil.reset() }
    private val host = BridgeHost()
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * /bad yields 404 for the download-failure case; any other path, such as /a, /b or /g, gets
     * the same PNG bytes with an image/png content type.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/bad") MockResponse().setResponseCode(404)
                else MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        }
        start()
    }

    @After fun stop() = server.shutdown()

    /**
     * Builds one entry of the openGallery images array; server.url supplies this server's host and
     * port, so every URL is answered by the dispatcher above.
     */
    private fun img(path: String, title: String, type: String = "") =
        """{"url":"${server.url(path)}","title":"$title","type":"$type"}"""

    /**
     * The lambda gives null while cond is false and true once it holds, so the assertion passes
     * only when poll comes back with true; any other result fails with "timed out".
     */
    private fun until(cond: () -> Boolean) = assertTrue("timed out", host.poll { cond().takeIf { it } } == true)

    /**
     * Depth-first search: returns the view itself if it is an overlay, otherwise the first overlay
     * found among its children in child order, or null for a leaf that is not one.
     */
    private fun find(v: View): ImageOverlayView? = v as? ImageOverlayView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Returns null when there is no dialog or the latest one holds no overlay, which is how the
     * empty-images test sees that no gallery was shown.
     */
    private fun open(options: String): ImageOverlayView? {
        val id = host.call("FendatorImageGallery", "openGallery", JSONObject(options))
        assertTrue(host.awaitResponse(id)!!.getBoolean("success"))
        host.idle()
        return ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView) }
    }

    /**
     * The viewer adds the ViewPager to its root FrameLayout first and the overlay after it, so
     * child 0 of the overlay's parent is the pager.
     */
    private val ImageOverlayView.pager get() = (parent as ViewGroup).getChildAt(0) as ViewPager

    private fun assertButtons(o: ImageOverlayView, download: Int, share: Int) {
        assertEquals(download, o.downloadButton.visibility)
        assertEquals(share, o.shareButton.visibility)
    }

    /**
     * A missing images key and an empty array must both still resolve with success; a request
     * count of 0 shows that no image was fetched.
     */
    @Test fun missingOrEmptyImagesResolveWithoutGallery() {
        assertNull(open("{}"))
        assertNull(open("""{"images":[]}"""))
        assertEquals(0, server.requestCount)
        // no gallery was started either: it would have set the orientation to USER
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test fun showsDisplayIndexSwipesAndCloseRestoresOrientation() {
        host.activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        val o = open("""{"displayIndex":1,"images":[${img("/a", "A")},${img("/b", "B")}]}""")!!
        assertEquals(1, o.pager.currentItem)
        assertEquals("B", o.titleTextView.text.toString())
        assertButtons(o, View.GONE, View.GONE)
        // ViewPager keeps one page on each side of the current one, so with two images both
        // ImageViews exist and both URLs are requested, which is why two requests are taken below.
        val pages = (0 until o.pager.childCount).map { o.pager.getChildAt(it) as ImageView }
        until { pages.size == 2 && pages.all { it.drawable != null } }
        // no session cookie set: the image requests carry none
        repeat(2) { assertNull(server.takeRequest().getHeader("Cookie")) }
        o.pager.currentItem = 0
        host.idle()
        assertEquals("A", o.titleTextView.text.toString())
        // Closing must dismiss the dialog and bring back the portrait orientation that was set
        // before opening.
        o.closeButton.performClick()
        host.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    }

    /**
     * displayIndex 2 is one past the last index of two images; it is expected to land on index 1,
     * the last image, titled B.
     */
    @Test fun displayIndexPastTheEndShowsLastImage() {
        val o = open("""{"displayIndex":2,"images":[${img("/a", "A")},${img("/b", "B")}]}""")!!
        assertEquals(1, o.pager.currentItem)
        assertEquals("B", o.titleTextView.text.toString())
    }

    @Test fun downloadSavesImageWithSessionCookieAndToastsFailure() {
        // Two session cookies are stored for the same origin; the request checked below is
        // expected to carry only sid_x_example=abc and not the sid_testDE_example one.
        CookieManager.getInstance().run {
            setCookie("http://127.0.0.1:8080", "sid_testDE_example=old")
            setCookie("http://127.0.0.1:8080", "sid_x_example=abc")
        }
        val saved = ByteArrayOutputStream()
        val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The saved image is expected at row 1 of the external images table; registering a stream
        // there captures the written bytes so they can be decoded as a bitmap below.
        shadowOf(host.activity.contentResolver).registerOutputStream(Uri.parse("$media/1"), saved)
        val o = open("""{"downloadEnabled":true,"images":[${img("/a", "A")},${img("/bad", "X")}]}""")!!
        assertButtons(o, View.VISIBLE, View.GONE)
        o.downloadButton.performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(host.activity.getString(R.string.ImageDownloadSuccess), ShadowToast.getTextOfLatestToast())
        val insert = shadowOf(host.activity.contentResolver).insertStatements.single()
        assertEquals(media, insert.uri)
        assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertNotNull(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()))
        assertEquals("sid_x_example=abc", server.takeRequest().getHeader("Cookie"))
        // Page 1 points at /bad, whose 404 must turn into the failure toast.
        o.pager.currentItem = 1
        host.idle()
        o.downloadButton.performClick()
        val failure = host.activity.getString(R.string.ImageDownloadFailure)
        until { ShadowToast.getTextOfLatestToast() == failure }
    }

    @Test fun shareSendsFileProviderImageAndGifHidesButtons() {
        // The second image is typed gif; on that page both buttons are expected to be hidden.
        val o = open("""{"shareEnabled":true,"images":[${img("/a", "A")},${img("/g", "G", "gif")}]}""")!!
        assertButtons(o, View.VISIBLE, View.VISIBLE)
        o.shareButton.performClick()
        var chooser: Intent? = null
        // nextStartedActivity pops the next recorded intent, so the lambda stores it in chooser as
        // soon as one is non-null.
        until { shadowOf(host.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file must come from the app's image FileProvider authority, and reading it
        // back through the content resolver must give bytes.
        assertEquals("content://com.fendator.capacitor.imageprovider", "${uri.scheme}://${uri.authority}")
        assertTrue(host.activity.contentResolver.openInputStream(uri)!!.readBytes().isNotEmpty())
        o.pager.currentItem = 1
        host.idle()
        assertEquals("G", o.titleTextView.text.toString())
        assertButtons(o, View.GONE, View.GONE)
    }
}
