/*
 * Validates a PDF URL and shows that PDF in a given viewer.
 */
package com.fendator.capacitor.plugin.PdfViewer

interface PdfPresenterInterface {
    fun isValidUrl(url: String): UrlValidationResponse
    fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)?)
}
