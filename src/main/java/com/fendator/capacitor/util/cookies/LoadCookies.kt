/*
 * Reloads CookieProvider for the bridge's backend and slug, then replaces Coil's global image
 * loader. The new loader is a copy of the current one that uses a fresh OkHttp client with an
 * AddCookieRequestInterceptor.
 */
package com.fendator.capacitor.util.cookies

import coil.Coil
import coil.ImageLoader
import com.getcapacitor.Plugin
import com.fendator.capacitor.api.BackendUrlConfig
import com.fendator.capacitor.api.BaseApiConfig
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import okhttp3.OkHttpClient

fun Plugin.loadCookies(apiConfig: BaseApiConfig? = null) {
    // Without an explicit config, backend URL and slug come from the Capacitor bridge config.
    val config = apiConfig ?: BackendUrlConfig(bridge.config)
    CookieProvider.loadCookies(config.backendUrl, config.slug)
    setNewImageLoader(recreateImageLoaderWithLatestCookies(getCurrentImageLoader()))
}

fun Plugin.getCurrentImageLoader(): ImageLoader {
    return Coil.imageLoader(activity)
}

fun setNewImageLoader(imageLoader: ImageLoader) {
    Coil.setImageLoader(imageLoader)
}

/**
 * newBuilder keeps the current loader's other settings and swaps only the HTTP client; each call
 * builds a new client.
 */
fun recreateImageLoaderWithLatestCookies(currentImageLoader: ImageLoader): ImageLoader {
    val client = OkHttpClient.Builder().addInterceptor(
        AddCookieRequestInterceptor()
    ).build()
    return currentImageLoader.newBuilder()
        .okHttpClient(client)
        .build()
}
