/*
 * Caches the WebView cookies for a backend domain and picks out the session cookie that matches a
 * slug. Call loadCookies first; until then the list is empty and no session is found.
 */
package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

object CookieProvider {

    private const val DELIMITER = ";"
    private const val PREFIX_SESSION = "sid_"
    private const val PREFIX_OLD_STAGE_SESSION = "sid_testDE"

    var domain: String = ""
        private set
    var slug: String = ""
        private set
    private var cookies: List<String> = emptyList()

    fun loadCookies(domain: String, slug: String) {
        this.domain = domain
        this.slug = slug
        // For example, "sid_x_shop=1; a=2" becomes ["sid_x_shop=1", "a=2"]. Entries starting with
        // sid_testDE are removed.
        cookies = getCookiesText(domain)
            .split(DELIMITER)
            .map { it.trim() }
            .filterNot { it.startsWith(PREFIX_OLD_STAGE_SESSION) }
    }

    /**
     * With slug "shop", "sid_x_shop=1" matches. If there is no match, it returns an empty string.
     */
    fun getSessionCookie(): String = cookies.find {
        it.startsWith(PREFIX_SESSION) && it.contains("_$slug=")
    } ?: ""

    private fun getCookiesText(domain: String): String {
        return CookieManager.getInstance().getCookie(domain) ?: ""
    }
}
