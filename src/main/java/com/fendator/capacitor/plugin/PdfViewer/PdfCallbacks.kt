package com.fendator.capacitor.plugin.PdfViewer

import android.os.Handler
import android.os.Looper
import com.getcapacitor.PluginCall

/**
 * The reject message the page receives whenever showPdf reports false.
 */
const val ERROR_PDF_DOWNLOAD = "Unable to download the pdf"

/**
 * Settles the plugin call with the outcome of showPdf.
 */
fun launchCallback(call: PluginCall): (Boolean) -> Unit = { isShown ->
    if (isShown) call.resolve() else call.reject(ERROR_PDF_DOWNLOAD)
}

/**
 * Handed to FileDownloader: the viewer is touched on the main thread only, loading the bytes on
 * success and closing on a failed download.
 */
fun showPdfCallback(
    presenterCallback: ((Boolean) -> Unit)?,
    pdfViewer: PdfViewer
): (Result<ByteArray>) -> Unit = { result ->
    Handler(Looper.getMainLooper()).post {
        // presenterCallback is called only after the viewer has been given the bytes or has been
        // closed; a null callback is skipped.
        result.onSuccess { bytes ->
            pdfViewer.load(bytes)
            presenterCallback?.invoke(true)
        }.onFailure {
            pdfViewer.close()
            presenterCallback?.invoke(false)
        }
    }
}
