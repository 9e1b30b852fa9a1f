/*
 * Turns the JSON image list into gallery items, picks the start position and wires the view's
 * callbacks to download and share actions on whichever image is showing. The view reports page
 * changes back through onImageChanged, which updates the shared current index and the overlay's
 * title and buttons.
 */
package com.fendator.capacitor.plugin.ImageGallery

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.ImageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.model.GalleryItemType
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class ImageGalleryPresenter(val galleryLauncherView: GalleryLauncherView, val imageDownloader: ImageDownloader) {

    fun openGallery(images: List<JSONObject>, displayIndex: Int?, showDownloadButton: Boolean?, showShareButton: Boolean?) {
        val galleryItems = images.map { GalleryItem(it) }
        // A missing or negative display index starts at the first image, e.g. null gives max(0,
        // -1) = 0; an index past the end starts at the last image.
        var currentImageIndex = min(max(0, displayIndex ?: -1), galleryItems.lastIndex)
        val shareEnabled = showShareButton ?: false
        // Enabling share also enables download, e.g. share true with download null shows both
        // buttons.
        val downloadEnabled = shareEnabled || (showDownloadButton ?: false)

        galleryLauncherView.launchGallery(galleryItems, currentImageIndex,
            onImageChanged = { newIndex ->
                currentImageIndex = newIndex
                val isGif = galleryItems[currentImageIndex].type == GalleryItemType.GIF_IMAGE
                galleryLauncherView.setImageDescription(galleryItems[newIndex].title)
                galleryLauncherView.enableDownloadButton(downloadEnabled && !isGif)
                galleryLauncherView.enableShareButton(shareEnabled && !isGif)
            },
            onDownloadPressed = {
                downloadImage(galleryItems[currentImageIndex].url)
            },
            onSharePressed = {
                imageDownloader.share(galleryItems[currentImageIndex].url)
            })
    }

    fun downloadImage(url: String) {
        // Success and failure each show their own toast, and the view is told the download
        // finished in both cases.
        imageDownloader.download(url) {
            when (it) {
                true -> galleryLauncherView.toast(RES_ID_DOWNLOAD_SUCCESS)
                false -> galleryLauncherView.toast(RES_ID_DOWNLOAD_FAILURE)
            }

            galleryLauncherView.notifyDownloadFinished()
        }
    }

    companion object {
        private val RES_ID_DOWNLOAD_FAILURE = R.string.ImageDownloadFailure
        private val RES_ID_DOWNLOAD_SUCCESS = R.string.ImageDownloadSuccess
    }
}
