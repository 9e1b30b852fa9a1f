package com.fendator.capacitor.plugin.ImageGallery.model

/**
 * "gif" marks an animated image; any other type, or none, is a still image.
 */
enum class GalleryItemType(val key: String) {
    IMAGE("image"),
    GIF_IMAGE("gif");

    companion object {
        /**
         * Case is ignored: "GIF" and "Gif" both give GIF_IMAGE, while "" gives IMAGE.
         */
        fun fromKey(key: String): GalleryItemType =
            values().find { it.key.equals(key, ignoreCase = true) } ?: IMAGE
    }
}
