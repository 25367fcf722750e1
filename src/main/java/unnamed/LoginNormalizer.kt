package unnamed

import java.util.Locale

/** A typed login in its stored form: trimmed and lower-case; null when it is empty or holds spaces. */
object LoginNormalizer {
    @JvmStatic
    fun normalize(raw: String): String? {
        val login = raw.trim()
        if (login.isEmpty() || login.any { it.isWhitespace() }) return null
        return login.lowercase(Locale.ROOT)
    }
}
