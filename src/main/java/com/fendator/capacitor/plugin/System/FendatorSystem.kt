package com.fendator.capacitor.plugin.System

/**
 * Device values shared between the plugins; the status bar height is unknown (null) until set.
 */
object FendatorSystem {
    var statusBarHeight: Int? = null
}
