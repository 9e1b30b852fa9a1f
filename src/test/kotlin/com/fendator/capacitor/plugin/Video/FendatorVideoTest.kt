/*
 * Tests the video plugin's requestVideo flow in Robolectric by acting as the user would. choose
 * opens the source dialog and taps an item, answer replies to the pending runtime permission
 * request, and pick returns a gallery selection and then presses a button in the
 * VideoPlayerActivity preview. Item 0 records with the camera, item 1 picks from the videos, and
 * the last item or back cancels. Results of started activities are fed back with receiveResult,
 * and the call's response is read through data or error.
 */
package com.fendator.capacitor.plugin.Video

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.ACTION_VIDEO_CAPTURE
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.fendator.capacitor.BridgeHost
import com.fendator.capacitor.R
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowResolveInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FendatorVideoTest {
    private val host = BridgeHost()
    private val act = host.activity
    /**
     * Shadow of the activity: it records the activities started for a result and delivers their
     * results back.
     */
    private val sa = shadowOf(act)
    /**
     * Shadow of the application, used to grant or deny runtime permissions.
     */
    private val app = shadowOf(act.application)
    private lateinit var dialog: AlertDialog
    private val denied = "Unable to access camera, user denied permission request"

    /** Calls requestVideo and taps dialog item [item] as the user would; -1 presses back. */
    private fun choose(item: Int, options: JSONObject = JSONObject()): String {
        // The dialog shown before this call is remembered, so the wait only accepts a new dialog
        // that is showing.
        val old = ShadowDialog.getLatestDialog()
        val id = host.call("FendatorVideo", "requestVideo", options)
        dialog = host.poll(5_000) { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== old && it.isShowing } }
            ?: throw AssertionError("no dialog")
        if (item < 0) dialog.onBackPressed() else dialog.listView.performItemClick(null, item, item.toLong())
        host.idle()
        return id
    }

    /** The user answers the pending permission request; the system reports it back. */
    private fun answer(perm: String, grant: Boolean) {
        val req = sa.nextStartedActivityForResult.intent
        // Prefix of the extras that the permission request intent carries and that the result must
        // carry back: NAMES for the permissions, RESULTS for the grant results.
        val x = "android.content.pm.extra.REQUEST_PERMISSIONS_"
        assertArrayEquals(arrayOf(perm), req.getStringArrayExtra(x + "NAMES"))
        if (grant) app.grantPermissions(perm) else app.denyPermissions(perm)
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        val r = if (grant) 0 else -1
        sa.receiveResult(req, RESULT_OK, Intent().putExtra(x + "NAMES", arrayOf(perm)).putExtra(x + "RESULTS", intArrayOf(r)))
        host.idle()
    }

    /**
     * Without an activity resolving ACTION_VIDEO_CAPTURE, the plugin finds no camera app, as the
     * first assertion of the recording test shows.
     */
    private fun cameraApp() = shadowOf(act.packageManager).addResolveInfoForIntent(
        Intent(ACTION_VIDEO_CAPTURE), ShadowResolveInfo.newResolveInfo("Camera", "com.cam", "com.cam.Capture")
    )

    /**
     * Writes a one-character file under filesDir and returns its file URI, so the path exists when
     * the plugin resolves it.
     */
    private fun video(name: String) = Uri.fromFile(File(act.filesDir, name).apply { writeText("v") })

    private fun error(id: String) = host.awaitResponse(id)!!.getJSONObject("error").getString("message")

    private fun data(id: String) = host.awaitResponse(id)!!.getJSONObject("data")

    @Test
    fun recordResolvesCapturedFileAndRejectsWithoutCameraApp() {
        // CAMERA is granted first, so the rejection is caused by the missing camera app and not by
        // the permission.
        app.grantPermissions(CAMERA)
        assertEquals("Unable to resolve camera activity", error(choose(0)))

        cameraApp()
        val id = choose(0)
        val capture = sa.nextStartedActivityForResult
        assertEquals(ACTION_VIDEO_CAPTURE, capture.intent.action)
        val file = video("rec.mp4")
        sa.receiveResult(capture.intent, RESULT_OK, Intent().setData(file))
        val d = data(id)
        assertEquals(file.path, d.getString("path"))
        // webPath is the bridge's local URL, then /_capacitor_file_, then the file path.
        assertEquals(host.bridge.localUrl + "/_capacitor_file_" + file.path, d.getString("webPath"))

        // a result without the video is rejected, not answered with the earlier file
        val none = choose(0)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, RESULT_OK, null)
        assertEquals("User cancelled videos app", error(none))
    }

    @Test
    fun recordAsksForCameraRejectsOnDenialAndCapturesOnGrant() {
        cameraApp()
        // With CAMERA not granted, choosing record first requests that permission.
        val no = choose(0)
        answer(CAMERA, false)
        assertEquals(denied, error(no))

        val id = choose(0)
        answer(CAMERA, true)
        assertEquals(ACTION_VIDEO_CAPTURE, sa.nextStartedActivityForResult.intent.action)
        // After the grant, the capture activity is started and the call stays pending until its
        // result arrives.
        assertTrue(host.responses(id).isEmpty())
    }

    /** Picks [file] in the gallery, then taps confirm or cancel in the preview. */
    private fun pick(file: Uri, confirm: Boolean) {
        val picker = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        assertEquals("video/*", picker.intent.type)
        sa.receiveResult(picker.intent, RESULT_OK, Intent().setData(file))
        host.idle()
        // The picked URI is then opened for preview in VideoPlayerActivity, passed as the uri
        // extra.
        val view = sa.nextStartedActivityForResult.intent
        assertEquals(VideoPlayerActivity::class.java.name, view.component!!.className)
        assertEquals(file, view.getParcelableExtra<Uri>("uri"))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, view).setup().get()
        // The controller's children: MediaController's own view, then confirm, then cancel.
        ReflectionHelpers.getField<FrameLayout>(player, "mediaController")
            .getChildAt(if (confirm) 1 else 2).performClick()
        // Either button finishes the preview; its result code and intent are then delivered back
        // to the plugin.
        assertTrue(player.isFinishing)
        sa.receiveResult(view, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        host.idle()
    }

    @Test
    fun fromVideosPreviewsPickCancelReopensPickerConfirmResolvesOrRejectsWithoutFile() {
        val id = choose(1)
        answer(READ_MEDIA_VIDEO, true) // API 35: the media permission, not READ_EXTERNAL_STORAGE
        // Cancelling the preview leaves the call unanswered; the next pick checks that the gallery
        // picker was started again.
        pick(video("a.mp4"), false)
        assertTrue(host.responses(id).isEmpty())
        val b = video("b.mp4")
        pick(b, true)
        assertEquals(b.path, data(id).getString("path"))

        // a picked video with no file path: no provider answers, or one without a _data column
        val fileProvider = "content://${act.packageName}.imageprovider/shared_images/c.mp4"
        // Each of these URIs gets through the picker and the preview but gives no file path, so
        // the call must reject.
        for (uri in listOf("content://com.cloud.videos/video/7", fileProvider).map(Uri::parse)) {
            val none = choose(1)
            pick(uri, true)
            assertEquals("Unable to resolve video path", error(none))
        }
        // FileProvider keeps each authority's folders for the process, and each test has its own
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun fromVideosRejectsWhenMediaPermissionDenied() {
        // A denied media permission is rejected with the same message as a denied camera
        // permission.
        val id = choose(1)
        answer(READ_MEDIA_VIDEO, false)
        assertEquals(denied, error(id))
    }

    @Test
    fun dialogShowsCallLabelsAndCancelOrBackRejects() {
        // Each label is passed as promptLabel plus its key; the header becomes the dialog title
        // and the other three become the items, in order.
        val labels = listOf("Head", "Rec", "Vids", "No")
        val keys = listOf("Header", "Record", "Video", "Cancel")
        val opts = JSONObject()
        keys.zip(labels).forEach { (k, v) -> opts.put("promptLabel$k", v) }
        // Item 2 is the cancel label; both it and pressing back reject with the same cancellation
        // message.
        val id = choose(2, opts)
        assertEquals("Head", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals(labels.drop(1), (0..2).map { dialog.listView.adapter.getItem(it).toString() })
        assertEquals("User cancelled videos app", error(id))
        assertEquals("User cancelled videos app", error(choose(-1)))
    }
}
