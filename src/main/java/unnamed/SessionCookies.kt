package unnamed

import android.webkit.CookieManager

/** The other version's access to the session cookies: the system cookie store that [SessionCookieJar] keeps them in. */
object SessionCookies {
    /** The system cookie store, or null where the device has none (no WebView). */
    @JvmStatic
    fun webCookieManager(): CookieManager? = try {
        CookieManager.getInstance()
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun cookiesFor(manager: CookieManager, url: String): String? = manager.getCookie(url)

    @JvmStatic
    fun clear() = SessionCookieJar.clear()
}
