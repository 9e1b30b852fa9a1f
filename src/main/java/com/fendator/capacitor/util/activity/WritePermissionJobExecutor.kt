/*
 * Runs a job that needs external-storage write access, asking for the permission first if needed.
 * Below API 29 the constructor registers a permission launcher, and perform stores the job and
 * launches the request. The callback then runs the stored job or shows a toast. From API 29 on, no
 * launcher exists and jobs run at once.
 */
package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fendator.capacitor.util.system.SystemCallUtils

class WritePermissionJobExecutor(val activity: AppCompatActivity) {

    companion object {
        const val WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    private var onWritePermissionGranted: (() -> Unit)? = null

    /**
     * AndroidX requires registerForActivityResult before the activity is started, so create this
     * executor early, such as in onCreate.
     */
    init {
        if (!SystemCallUtils.isMinSdk29()) {
            requestPermissionLauncher = activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                if (isGranted) {
                    onWritePermissionGranted?.invoke()
                } else {
                    // On denial the job is not run.
                    activity.toast("Permission not granted.")
                }
            }
        }
    }

    fun hasWritePermission(): Boolean {
        return if (SystemCallUtils.isMinSdk29()) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                WRITE_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun perform(jobUnit: () -> Unit) {
        if (hasWritePermission()) {
            jobUnit.invoke()
        } else {
            // Only one pending job is held; a second perform before the result arrives replaces
            // the first.
            onWritePermissionGranted = jobUnit
            requestPermissionLauncher?.launch(WRITE_PERMISSION)
        }
    }
}
