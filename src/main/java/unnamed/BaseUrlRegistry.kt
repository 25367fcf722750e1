package unnamed

import android.content.Context
import ru.welleria.app.R

/** The server addresses, from the server_urls setting, and the address that a session is pinned to. */
object BaseUrlRegistry {
    private const val PREFS = "inlo_network"

    @JvmStatic
    var urls: List<String> = emptyList()

    @JvmStatic
    fun init(context: Context) {
        urls = context.resources.getStringArray(R.array.server_urls).map { normalize(it) }
    }

    /** The address with exactly one trailing slash. */
    @JvmStatic
    fun normalize(url: String?): String = url.orEmpty().trim().trimEnd('/') + "/"

    /** The address's letter by its place in the list (A, B, …), or "?" for an address not listed. */
    @JvmStatic
    fun letterOf(url: String?): String {
        val i = urls.indexOf(normalize(url))
        return if (i < 0) "?" else ('A' + i).toString()
    }

    @JvmStatic
    fun rememberWorkingUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_working_url", url).apply()
    }

    @JvmStatic
    fun persistPinnedUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pinned_url", url).apply()
    }

    /** The pinned address while it is still in the list, else null. */
    @JvmStatic
    fun pinnedUrl(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pinned_url", null)
            ?.let { normalize(it) }?.takeIf { it in urls }
}
