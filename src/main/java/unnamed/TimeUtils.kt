package unnamed

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/** Time parsing for the server's date-time strings. */
object TimeUtils {
    /**
     * An ISO date-time as an Instant. One without an offset is read in zone. Null, blank or
     * unreadable text gives null.
     */
    @JvmStatic
    fun toInstant(text: String?, zone: ZoneId): Instant? {
        if (text.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).atZone(zone).toInstant() }.getOrNull()
    }
}
