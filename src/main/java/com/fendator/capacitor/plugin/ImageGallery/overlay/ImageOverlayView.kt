/*
 * Clicks go from these views to the model, and the model's state comes back through
 * onStateChanged, which updates the title and buttons. Download and share share one row container
 * that sits at the top end. The views are built once, in init, and are then changed only through
 * that listener.
 */
package com.fendator.capacitor.plugin.ImageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.fendator.capacitor.R
import com.fendator.capacitor.util.view.dpToPixel

/**
 * The gallery's overlay, built in code: close at the top start, download and share at the top end,
 * the current image's title at the bottom.
 */
class ImageOverlayView(
    context: Context,
    private val imageOverlayViewModel: ImageOverlayViewModel
) : FrameLayout(context) {

    companion object {
        /**
         * Half-transparent black (alpha 0x80) behind the title, so the white text stays readable
         * over any image.
         */
        const val SCRIM_COLOR_HEX = "#80000000"
    }

    /**
     * Internal, so other code in the module can reach the views directly.
     */
    internal val closeButton = ImageButton(context)
    internal val downloadButton = Button(context)
    internal val shareButton = Button(context)
    internal val titleTextView = TextView(context)

    init {
        val buttons = LinearLayout(context)
        closeButton.run {
            setImageResource(R.drawable.ic_baseline_close)
            contentDescription = resources.getString(R.string.CloseButtonTitle)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { imageOverlayViewModel.onClosePressed() }
        }
        downloadButton.run {
            setText(R.string.DownloadButtonTitle)
            // Goes through the model's download() rather than straight to the handler, so a press
            // during a download is ignored.
            setOnClickListener { imageOverlayViewModel.download() }
        }
        shareButton.run {
            setText(R.string.ShareButtonTitle)
            setOnClickListener { imageOverlayViewModel.onSharePressed() }
        }
        buttons.addView(downloadButton)
        buttons.addView(shareButton)
        titleTextView.run {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor(SCRIM_COLOR_HEX))
            textSize = 16f
            // 12 dp converted for the screen's density, e.g. 36 px at density 3.
            val padding = context.dpToPixel(12f)
            setPadding(padding, padding, padding, padding)
        }
        // All three children share one FrameLayout, and each gravity pins its child to a corner or
        // edge.
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(buttons, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // Setting the listener makes the model call it at once with its current state, so the
        // views start in sync, and every later event updates them again. An empty title hides the
        // bar. The download button stays visible but disabled while a download runs.
        imageOverlayViewModel.onStateChanged = { state ->
            titleTextView.text = state.title
            titleTextView.isVisible = state.title.isNotEmpty()
            downloadButton.isVisible = state.showDownloadButton
            downloadButton.isEnabled = !state.isDownloading
            shareButton.isVisible = state.showShareButton
        }
    }
}
