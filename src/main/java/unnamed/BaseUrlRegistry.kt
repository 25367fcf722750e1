package unnamed

import android.content.Context
import ru.welleria.app.R

/** The server addresses, from the server_urls setting. */
object BaseUrlRegistry {
    @JvmStatic
    var urls: List<String> = emptyList()

    @JvmStatic
    fun init(context: Context) {
        urls = context.resources.getStringArray(R.array.server_urls).map { normalize(it) }
    }

    /** The address with exactly one trailing slash. */
    @JvmStatic
    fun normalize(url: String?): String = url.orEmpty().trim().trimEnd('/') + "/"
}
