/*
 * Validates PDF links and drives the viewer. isValidUrl gates each request, and showPdf opens the
 * viewer on the main thread while the download runs on a background thread. The download result
 * goes to the callback built by showPdfCallback.
 */
package com.fendator.capacitor.plugin.PdfViewer

import android.os.Handler
import android.os.Looper

import com.fendator.capacitor.api.FileDownloader

import java.util.Locale
import java.util.concurrent.Executors

class PdfPresenter : PdfPresenterInterface {
    override fun isValidUrl(url: String): UrlValidationResponse {
        if (url.trim().isEmpty()) {
            return UrlValidationResponse(
                response = false,
                msg = "Must provide a url to open"
            )
        }

        val lowerCaseUrl = url.lowercase(Locale.ROOT)
        if (!(lowerCaseUrl.endsWith(".pdf") || lowerCaseUrl.contains(".pdf?token="))) {
            return UrlValidationResponse(
                response = false,
                msg = "Must provide a valid pdf link"
            )
        }

        if (!url.startsWith("https://")) {
            return UrlValidationResponse(
                response = false,
                msg = "Cannot handle unsecure (http) urls"
            )
        }

        return UrlValidationResponse(
            response = true,
            msg = "Vaild url"
        )
    }

    override fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)?) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // View changes must happen on the main thread, so open is posted there while this
            // worker thread goes straight on to the download.
            Handler(Looper.getMainLooper()).post {
                pdfViewer.open()
            }

            FileDownloader.downloadFile(url, showPdfCallback(
                presenterCallback = callback,
                pdfViewer = pdfViewer
            ))
        }
        // Given its one task, the executor is shut down so that its thread ends after the download
        executor.shutdown()
    }

}
