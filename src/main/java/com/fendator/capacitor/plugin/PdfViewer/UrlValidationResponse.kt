/*
 * Carries the outcome of a URL check and its message.
 */
package com.fendator.capacitor.plugin.PdfViewer

class UrlValidationResponse(val response: Boolean, val msg: String)
