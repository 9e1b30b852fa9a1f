package com.fendator.capacitor.plugin.Video

import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * A utility class to get a real path from a [Uri] object.
 */
object RealPathUtil {
    /**
     * Get file path.
     *
     * @param context The context.
     * @param uri     The URI.
     * @return The real path.
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        // Stays null for any scheme other than content or file, so callers must handle a null
        // result.
        var data: String? = null
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For this authority the last path segment is returned as is, with no content resolver
            // query.
            data = if (isGooglePhotosUri(uri)) {
                uri.lastPathSegment
            } else {
                getDataColumn(context, uri)
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            data = uri.path
        }
        return data
    }

    /**
     * Reads the legacy "_data" column of the first row; returns null when the query yields no
     * cursor, no rows or no such column.
     */
    private fun getDataColumn(context: Context, uri: Uri): String? {
        val column = "_data"
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, arrayOf(column), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(column)
                if (columnIndex >= 0) return cursor.getString(columnIndex)
            }
        } finally {
            // Closes the cursor on every path, including the early return.
            cursor?.close()
        }
        return null
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }
}
