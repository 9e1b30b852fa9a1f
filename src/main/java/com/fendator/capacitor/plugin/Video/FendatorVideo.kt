/*
 * Lets a Capacitor caller either record a video with the camera app or pick one from the gallery,
 * then resolves the call with the file's path and web path. requestVideo shows a chooser dialog;
 * each branch checks its permission alias first and, when it is missing, requests it with a
 * callback that retries the branch or rejects. The camera flow runs cameraResult, then
 * fetchResult, then formatResponse. The pick flow runs chooseVideoResult, then fetchResult, then
 * previews the video in VideoPlayerActivity, whose result either resolves the call or reopens the
 * picker. fetchResult stores the URI in a field that formatResponse later reads, so fetchResult
 * must run first within one flow.
 */
package com.fendator.capacitor.plugin.Video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.FileUtils
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.util.system.SystemCallUtils
import java.io.File

/**
 * The aliases declared here are the keys that getPermissionState and requestPermissionForAlias
 * take; each maps to one Android manifest permission.
 */
@CapacitorPlugin(
    name = "FendatorVideo",
    permissions = [Permission(
        alias = FendatorVideo.PERMISSION_CAMERA,
        strings = [Manifest.permission.CAMERA]
    ), Permission(
        alias = FendatorVideo.PERMISSION_READ_MEDIA_VIDEO,
        strings = [Manifest.permission.READ_MEDIA_VIDEO]
    ), Permission(
        alias = FendatorVideo.PERMISSION_READ_STORAGE,
        strings = [Manifest.permission.READ_EXTERNAL_STORAGE]
    ), Permission(
        alias = FendatorVideo.PERMISSION_WRITE_STORAGE,
        strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE]
    )]
)
class FendatorVideo : Plugin() {
    companion object {
        const val PERMISSION_CAMERA = "camera"
        const val PERMISSION_READ_STORAGE = "readExternalStorage"
        const val PERMISSION_READ_MEDIA_VIDEO = "readMediaVideo"
        const val PERMISSION_WRITE_STORAGE = "writeExternalStorage"
        /**
         * Used as the rejection text by both the camera and the storage permission callbacks.
         */
        const val PERMISSION_DENIED_ERROR = "Unable to access camera, user denied permission request"
        private const val NO_CAMERA_ACTIVITY_ERROR = "Unable to resolve camera activity"
        private const val NO_VIDEO_PATH_ERROR = "Unable to resolve video path"
    }

    /**
     * Set by fetchResult from each result; the URI is cleared when the result intent carries no
     * data.
     */
    private var videoFileSavePath: String? = null
    private var videoFileUri: Uri? = null

    @PluginMethod
    fun requestVideo(call: PluginCall) {
        // Each label falls back to a default when the JS caller omits it, and the same strings
        // become the dialog items.
        val promptLabelHeader = call.getString("promptLabelHeader", "Videos")
        val promptLabelRecord = call.getString("promptLabelRecord", "Record")
        val promptLabelVideo = call.getString("promptLabelVideo", "From Videos")
        val promptLabelCancel = call.getString("promptLabelCancel", "Cancel")
        val options = arrayOf(promptLabelRecord, promptLabelVideo, promptLabelCancel)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(promptLabelHeader).setItems(
            options
        ) { dialog, selection -> // Determine which item has been selected.
            if (selection == options.indexOf(promptLabelRecord)) {
                openCamera(call)
            } else if (selection == options.indexOf(promptLabelVideo)) {
                openVideos(call)
            } else if (selection == options.indexOf(promptLabelCancel)) {
                call.reject("User cancelled videos app")
            }
        }.setOnCancelListener { call.reject("User cancelled videos app") }
        // The dialog must be created and shown on the UI thread, while plugin methods may run on
        // another thread.
        bridge.executeOnMainThread {
            builder.create().show()
        }
    }

    /**
     * Get the video from an Intent result
     *
     * @param call         the plugin call
     * @param intentResult the intent result from the resolved intent
     */
    private fun fetchResult(call: PluginCall, intentResult: Intent?) {
        // A result intent that is null or carries no data rejects the call and clears the URI of an
        // earlier result, so callers go on only while videoFileUri is set.
        val path = intentResult?.data
        if (path == null) {
            videoFileUri = null
            call.reject("User cancelled videos app")
            return
        }
        videoFileUri = path
        videoFileSavePath = path.path
    }

    /**
     * Builds the response with the path and web path of the selected file; null when RealPathUtil
     * gives no path for the URI's scheme or authority, and callers reject then.
     */
    private fun formatResponse(): JSObject? {
        val ret = JSObject()
        // The assertion throws if no URI was stored.
        val realPath = RealPathUtil.getRealPath(activity, videoFileUri!!) ?: return null
        val videoFile = File(realPath)
        ret.put("path", videoFile.absolutePath)
        ret.put(
            "webPath",
            FileUtils.getPortablePath(context, bridge.localUrl, Uri.fromFile(videoFile))
        )
        return ret
    }

    private fun openCamera(call: PluginCall) {
        // Without camera permission the request goes out first, and cameraPermsCallback re-enters
        // this method once it is granted.
        if (getPermissionState(PERMISSION_CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(PERMISSION_CAMERA, call, "cameraPermsCallback")
        } else {
            val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // The value 1 asks the capture app for high quality video.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)

            // resolveActivity returns null when no installed app handles video capture, and the
            // launch would fail without this check.
            if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {
                startActivityForResult(call, takeVideoIntent, "cameraResult")
            } else {
                call.reject(NO_CAMERA_ACTIVITY_ERROR)
            }
        }
    }

    @PermissionCallback
    private fun cameraPermsCallback(call: PluginCall) {
        if (getPermissionState(PERMISSION_CAMERA) == PermissionState.GRANTED) {
            openCamera(call)
        } else {
            call.reject(PERMISSION_DENIED_ERROR)
        }
    }

    @ActivityCallback
    private fun cameraResult(call: PluginCall, result: ActivityResult) {
        // A cancelled capture rejects here, before fetchResult can run.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Activity canceled")
            return
        }
        fetchResult(call, result.data)
        // When videoFileUri is null, fetchResult has already rejected, so nothing more is done.
        if (videoFileUri != null) {
            formatResponse()?.let { call.resolve(it) } ?: call.reject(NO_VIDEO_PATH_ERROR)
        }
    }

    fun openVideos(call: PluginCall) {
        // From API 33 reading videos needs READ_MEDIA_VIDEO, while older versions use
        // READ_EXTERNAL_STORAGE; both paths share readStoragePermsCallback.
        if (SystemCallUtils.isMinSdk33()) {
            if (getPermissionState(PERMISSION_READ_MEDIA_VIDEO) != PermissionState.GRANTED) {
                permissionRequest(PERMISSION_READ_MEDIA_VIDEO, call, "readStoragePermsCallback")
                return
            }
        } else {
            if (getPermissionState(PERMISSION_READ_STORAGE) != PermissionState.GRANTED) {
                permissionRequest(PERMISSION_READ_STORAGE, call, "readStoragePermsCallback")
                return
            }
        }
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "video/*"
        startActivityForResult(call, intent, "chooseVideoResult")
    }

    fun permissionRequest(alias: String, call: PluginCall, name: String) {
        requestPermissionForAlias(alias, call, name)
    }


    @PermissionCallback
    fun readStoragePermsCallback(call: PluginCall) {
        if (SystemCallUtils.isMinSdk33()) {
            if (getPermissionState(PERMISSION_READ_MEDIA_VIDEO) == PermissionState.GRANTED) {
                openVideos(call)
                return
            }
        } else {
            if (getPermissionState(PERMISSION_READ_STORAGE) == PermissionState.GRANTED) {
                openVideos(call)
                return
            }
        }
        call.reject(PERMISSION_DENIED_ERROR)
    }

    @ActivityCallback
    private fun chooseVideoResult(call: PluginCall, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Activity canceled")
            return
        }
        fetchResult(call, result.data)
        // Only RESULT_OK with a stored URI opens the preview, and the same call is carried on to
        // viewVideoResult.
        if (videoFileUri != null && result.resultCode == Activity.RESULT_OK) {
            val intent = Intent(activity, VideoPlayerActivity::class.java)
            // VideoPlayerActivity reads this parcelable under the same "uri" key.
            intent.putExtra("uri", videoFileUri)
            startActivityForResult(call, intent, "viewVideoResult")
        }
    }

    @ActivityCallback
    private fun viewVideoResult(call: PluginCall, result: ActivityResult) {
        // RESULT_OK comes from the preview's confirm button; formatResponse then reads the URI
        // stored before the preview opened.
        if (result.resultCode == Activity.RESULT_OK) {
            formatResponse()?.let { call.resolve(it) } ?: call.reject(NO_VIDEO_PATH_ERROR)
        } else {
            // Any other code, including the preview's cancel button, reopens the picker with the
            // same call, which stays pending until a video is confirmed or a step rejects.
            openVideos(call)
        }
    }
}
