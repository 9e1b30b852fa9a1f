package com.fendator.capacitor.plugin.ImageGallery.model

import org.json.JSONObject

/**
 * One image of the call's "images" array: {"url", "title", "type"}; a missing key reads as "".
 */
class GalleryItem(json: JSONObject) {
    val url: String = json.optString(KEY_URL)
    val title: String = json.optString(KEY_TITLE)
    /**
     * fromKey maps an unknown or missing type to IMAGE, so construction never fails because of it.
     */
    val type: GalleryItemType = GalleryItemType.fromKey(json.optString(KEY_TYPE))

    companion object {
        const val KEY_URL = "url"
        const val KEY_TITLE = "title"
        const val KEY_TYPE = "type"
    }
}
