/*
 * Receives the gallery call from the web layer, checks that it carries a non-empty image list, and
 * hands the images and display options to a presenter. The presenter is built from a
 * Stfalcon-based view and an image downloader. The call is resolved as soon as the gallery is
 * handed off, so the caller is not told when it closes or what the user did in it.
 */
package com.fendator.capacitor.plugin.ImageGallery

import coil.Coil
import coil.request.ImageRequest
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.ImageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.ImageGallery.download.saveImage
import com.fendator.capacitor.plugin.ImageGallery.download.share.ShareCompatImageSharer
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.cookies.loadCookies
import org.json.JSONObject

@CapacitorPlugin(
    name = "FendatorImageGallery",
    permissions = []
)
class FendatorImageGallery : Plugin() {
    @PluginMethod
    fun openGallery(call: PluginCall) {
        // A call without the images option is resolved with no result and opens nothing.
        if (!call.hasOption(KEY_IMAGES)) {
            call.resolve()
            return
        }

        // A null array becomes an empty list, which the next check resolves early; the presenter
        // relies on a non-empty list to clamp its start index.
        val images = call.getArray(KEY_IMAGES)?.toList<JSONObject>() ?: listOf()
        if (images.isEmpty()) {
            call.resolve()
            return
        }

        loadCookies()
        presenter.openGallery(
            images = images,
            displayIndex = call.getInt(KEY_DISPLAY_INDEX),
            showDownloadButton = call.getBoolean(KEY_DOWNLOAD_ENABLED),
            showShareButton = call.getBoolean(KEY_SHARE_ENABLED)
        )

        call.resolve()
    }

    /**
     * Each read builds a new view, downloader and presenter bound to the current activity.
     */
    val presenter: ImageGalleryPresenter
        get() {
            val view = StfalconImageGalleryView(activity)

            val downloader = ImageDownloader(
                Coil.imageLoader(activity),
                ImageRequest.Builder(activity),
                saveImage = { image -> saveImage(image, activity) },
                shareImage = { image -> ShareCompatImageSharer(activity).share(image) },
                getWritePermissionJobExecutor = { WritePermissionJobExecutor(activity) }
            )

            return ImageGalleryPresenter(view, downloader)
        }

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_DISPLAY_INDEX = "displayIndex"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
        const val KEY_SHARE_ENABLED = "shareEnabled"
    }
}
