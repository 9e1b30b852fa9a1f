/*
 * Checks the running Android version against API levels 28, 29 and 33.
 */
package com.fendator.capacitor.util.system

import android.os.Build

object SystemCallUtils {
    fun isMinSdk28(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun isMinSdk29(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isMinSdk33(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
