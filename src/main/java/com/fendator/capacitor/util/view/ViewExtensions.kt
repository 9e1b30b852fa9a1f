/*
 * View helpers for fading a view out and converting dp to pixels.
 */
package com.fendator.capacitor.util.view

import android.content.Context
import android.util.TypedValue
import android.view.View

fun View.hideWithAnimation() {
    // GONE is set only after the fade ends, which is when the view stops taking layout space.
    animate().alpha(0f).withEndAction { visibility = View.GONE }
}

/**
 * toInt truncates, so 12 dp at density 2.625 gives 31.5 and then 31.
 */
fun Context.dpToPixel(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
