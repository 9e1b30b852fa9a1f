/*
 * Shows a full-screen PDF viewer inside a modal dialog on the host activity. open lays out a
 * hidden PDFView with a centred spinner over it and shows the dialog, load feeds downloaded bytes
 * to the PDFView and swaps the spinner for the page once it renders, and close dismisses the
 * dialog. open has to come before load, because load does nothing until the PDFView has been added
 * to the layout.
 */
package com.fendator.capacitor.plugin.PdfViewer

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.util.view.hideWithAnimation
import com.fendator.capacitor.util.view.ModalAlertDialog

class PdfViewer(val hostActivity: Activity) {

    companion object {
        private const val PDF_VIEW_SPACING = 5
        private const val PROGRESS_BAR_WIDTH = 80
        private const val PROGRESS_BAR_HEIGHT = 80
        private const val PROGRESS_BAR_MARGIN = 40
    }

    private val pdfView: PDFView = PDFView(hostActivity, null)
    private val progressBar: ProgressBar =
        ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout: FrameLayout = FrameLayout(hostActivity)
    private val modalAlertDialog: ModalAlertDialog = ModalAlertDialog()

    fun open() {
        wrapperLayout.addView(pdfView)
        pdfView.setBackgroundColor(Color.GRAY)
        pdfView.gravity = Gravity.CENTER
        pdfView.visibility = View.INVISIBLE
        // The cast works only because addView above has already given the view FrameLayout params;
        // read before that call, layoutParams would be null.
        val layoutParams = pdfView.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        pdfView.layoutParams = layoutParams

        wrapperLayout.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // These sizes and margins are plain pixels, not density-scaled.
        val progressBarParams = FrameLayout.LayoutParams(
            PROGRESS_BAR_WIDTH,
            PROGRESS_BAR_HEIGHT
        )
        progressBarParams.setMargins(
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN
        )
        progressBarParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressBarParams

        modalAlertDialog.open(wrapperLayout, hostActivity)
    }

    fun load(byteArray: ByteArray) {
        // The parent check skips loading if open has not attached the view yet, so bytes that
        // arrive early are dropped.
        if (pdfView.parent != null) {
            pdfView.fromBytes(byteArray)
                .spacing(PDF_VIEW_SPACING)
                .onRender {
                    progressBar.hideWithAnimation()
                    pdfView.visibility = View.VISIBLE
                }
                .load()
        }
    }

    fun close() {
        modalAlertDialog.close()
    }

}
