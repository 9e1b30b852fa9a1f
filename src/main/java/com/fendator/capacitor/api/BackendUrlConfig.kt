package com.fendator.capacitor.api

import com.getcapacitor.CapConfig

/**
 * Reads "backendUrl" and "slug" from the app's capacitor.config.json; a missing key gives "".
 */
class BackendUrlConfig(config: CapConfig) : BaseApiConfig {
    override val backendUrl: String = config.getString(KEY_BACKEND_URL, "")
    override val slug: String = config.getString(KEY_SLUG, "")

    /**
     * The key names as they appear in capacitor.config.json; renaming one makes its value read as
     * an empty string.
     */
    companion object {
        const val KEY_BACKEND_URL = "backendUrl"
        const val KEY_SLUG = "slug"
    }
}
