/*
 * Extends the platform media controller with two transparent icon buttons each time it is
 * anchored. The check button at the top end calls the callback's confirmAction, and the close
 * button at the top start calls cancelAction; while callback is null, clicks do nothing.
 */
package com.fendator.capacitor.plugin.Video

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import com.fendator.capacitor.R

class VideoController(context: Context?, var callback: SelectionCallback?) : MediaController(
    context
) {
    /**
     * super runs first because MediaController removes all its children there and adds its own, so
     * buttons added earlier would be lost.
     */
    override fun setAnchorView(view: View?) {
        super.setAnchorView(view)
        val confirmButton = ImageButton(context)
        confirmButton.setImageResource(R.drawable.ic_baseline_check)
        // Alpha 0 makes the button background fully transparent, leaving only the icon over the
        // controls.
        confirmButton.setBackgroundColor(Color.argb(0, 255, 255, 255))
        confirmButton.setOnClickListener {
            callback?.confirmAction()
        }

        // Add the button to the layout
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams
                .WRAP_CONTENT
        )
        // END with no vertical gravity puts the confirm button in the top end corner; the margins
        // are in pixels.
        params.gravity = Gravity.END
        params.topMargin = 10
        params.marginEnd = 10
        addView(confirmButton, params)
        val cancelButton = ImageButton(context)
        cancelButton.setImageResource(R.drawable.ic_baseline_close)
        cancelButton.setBackgroundColor(Color.argb(0, 255, 255, 255))
        cancelButton.setOnClickListener {
            callback?.cancelAction()
        }
        val cancelParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams
                .WRAP_CONTENT
        )
        // The cancel button sits in the top start corner, mirroring the confirm button.
        cancelParams.gravity = Gravity.START
        cancelParams.topMargin = 10
        cancelParams.marginStart = 10
        addView(cancelButton, cancelParams)
    }
}
