package unnamed

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** The session cookies of NetworkClient, kept in the system cookie store (CookieManager). */
object SessionCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val manager = CookieManager.getInstance()
        for (cookie in cookies) manager.setCookie(url.toString(), cookie.toString())
        manager.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookieHeader(url.toString())?.split(';')?.mapNotNull { Cookie.parse(url, it.trim()) }.orEmpty()

    /** The Cookie header value for the url, or null when it has none. */
    @JvmStatic
    fun cookieHeader(url: String): String? = CookieManager.getInstance().getCookie(url)

    @JvmStatic
    fun clear() {
        val manager = CookieManager.getInstance()
        manager.removeAllCookies(null)
        manager.flush()
    }
}
