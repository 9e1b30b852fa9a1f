/*
 * Reports whether the activity's screen has a cutout: the window's display cutout on API 28 and
 * up, otherwise a status-bar-height check.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import com.fendator.capacitor.plugin.System.FendatorSystem
import com.fendator.capacitor.util.system.SystemCallUtils

fun Activity.deviceHasNotch(): Boolean {
    return if (SystemCallUtils.isMinSdk28()) {
        window?.decorView?.rootWindowInsets?.displayCutout != null
    } else {
        (FendatorSystem.statusBarHeight ?: 0) > 24
    }
}
