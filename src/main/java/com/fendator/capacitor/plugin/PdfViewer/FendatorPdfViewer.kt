/*
 * Exposes a Capacitor method, launch, that reads a url from the JavaScript call and checks it with
 * PdfPresenter. If the url passes, it goes with a new PdfViewer on the bridge activity to the
 * presenter; otherwise the call is rejected with the validation message.
 */
package com.fendator.capacitor.plugin.PdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {

    val presenter: PdfPresenter = PdfPresenter()

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
        } else {
            val validationResponse = presenter.isValidUrl(url)

            if (validationResponse.response) {
                presenter.showPdf(
                    url, PdfViewer(bridge.activity),
                    launchCallback(call)
                )
            } else {
                call.reject(validationResponse.msg)
            }
        }
    }
}
