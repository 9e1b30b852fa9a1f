package com.fendator.capacitor.plugin.ImageGallery.download.share

import android.app.Activity
import android.graphics.Bitmap
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Writes the image to the cache and offers it to Android's share sheet through the FileProvider
 * that the manifest declares for "<package>.imageprovider".
 */
class ShareCompatImageSharer(private val activity: Activity) {

    fun share(image: Bitmap) {
        // The same file is overwritten on every share, so the cache holds at most one shared
        // image.
        val file = File(activity.cacheDir, "$SHARE_DIR/$SHARE_FILE")
        file.parentFile?.mkdirs()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match the provider declared in the manifest, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}$AUTHORITY_SUFFIX", file)
        ShareCompat.IntentBuilder(activity)
            .setType("image/png")
            .setStream(uri)
            .startChooser()
    }

    companion object {
        const val AUTHORITY_SUFFIX = ".imageprovider"
        const val SHARE_DIR = "shared_images"
        const val SHARE_FILE = "image.png"
    }
}
