package com.fendator.capacitor.api.interceptor

import com.fendator.capacitor.util.cookies.CookieProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session cookie that CookieProvider found at the last loadCookies; none when it found none.
 */
class AddCookieRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val cookie = CookieProvider.getSessionCookie()
        // An empty cookie leaves the request as it is, rather than sending an empty Cookie header.
        val request = if (cookie.isEmpty()) {
            chain.request()
        } else {
            // header() replaces any Cookie header the request already carries.
            chain.request().newBuilder().header("Cookie", cookie).build()
        }
        return chain.proceed(request)
    }
}
