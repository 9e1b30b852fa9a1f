/*
 * Stores a bitmap as a new public image entry through the activity's content resolver.
 */
package com.fendator.capacitor.plugin.ImageGallery.download

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import com.fendator.capacitor.util.system.SystemCallUtils

/**
 * Saves the bitmap as a JPEG into the device's pictures through MediaStore; false when the entry
 * cannot be made or written.
 */
fun saveImage(image: Bitmap, activity: Activity): Boolean {
    val values = ContentValues().apply {
        // The millisecond timestamp keeps successive saves apart, as in image_123.jpg.
        put(MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from API 29, so older versions get no path at all.
        if (SystemCallUtils.isMinSdk29()) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val resolver = activity.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    return try {
        // compress reports whether the write worked, and a null stream also gives false.
        resolver.openOutputStream(uri)?.use { image.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
    } catch (e: Exception) {
        // Removes the entry that was inserted, so a failed write leaves no empty image behind.
        resolver.delete(uri, null, null)
        false
    }
}
