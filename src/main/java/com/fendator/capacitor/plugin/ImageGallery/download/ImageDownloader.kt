package com.fendator.capacitor.plugin.ImageGallery.download

import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.ImageRequest
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor

/**
 * Fetches an image through the given Coil loader (with its session cookie) and hands the bitmap to
 * saveImage or shareImage.
 */
class ImageDownloader(
    private val imageLoader: ImageLoader,
    private val requestBuilder: ImageRequest.Builder,
    private val saveImage: (Bitmap) -> Boolean,
    private val shareImage: (Bitmap) -> Unit,
    private val getWritePermissionJobExecutor: () -> WritePermissionJobExecutor
) {
    /**
     * The callback gets true once the image is saved, false when loading or saving fails; it runs
     * on the main thread. Nothing is called while the write permission is being asked for.
     */
    fun download(url: String, callback: (Boolean) -> Unit) {
        // The load starts only when the executor runs the job, which is after the write permission
        // is granted.
        getWritePermissionJobExecutor().perform {
            load(url, onError = { callback(false) }) { bitmap -> callback(saveImage(bitmap)) }
        }
    }

    /**
     * A failed load shares nothing.
     */
    fun share(url: String) {
        load(url, onError = {}) { bitmap -> shareImage(bitmap) }
    }

    private fun load(url: String, onError: () -> Unit, onSuccess: (Bitmap) -> Unit) {
        // Hardware bitmaps cannot be read or compressed, and the bitmap from toBitmap is saved or
        // shared, so allowHardware is off.
        val request = requestBuilder
            .data(url)
            .allowHardware(false)
            .target(
                onSuccess = { drawable -> onSuccess(drawable.toBitmap()) },
                onError = { onError() }
            )
            .build()
        // enqueue returns at once; the target callbacks arrive later, on the main thread.
        imageLoader.enqueue(request)
    }
}
