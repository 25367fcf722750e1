/*
 * Builds a status text of several lines from the shared preferences, the device cache and a
 * snapshot of the app log. The log is copied under the same lock that AppLogSink.log takes, so a
 * concurrent event cannot change the list while it is read.
 */
package unnamed

import android.content.Context
import ru.welleria.app.ui.auth.PortalActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The portal's debug text: who is signed in, this device, the server, and the latest app events. */
object DebugInfoBuilder {
    @JvmStatic
    fun build(activity: PortalActivity): String {
        val prefs = activity.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
        val cache = CacheService(activity)
        // A stored time of 0 means no server contact yet and prints as a dash.
        val contact = cache.prefs.getLong(CacheService.KEY_LAST_CONTACT, 0L)
        val events = synchronized(AppLogSink.recent) { AppLogSink.recent.toList() }
        return buildString {
            // A missing or empty mode prints as a dash. The username line shows a dash only when
            // the value is missing.
            appendLine("Режим: ${prefs.getString("user_mode", "").orEmpty().ifEmpty { "—" }}")
            appendLine("Пользователь: ${prefs.getString("logged_username", null) ?: "—"}")
            // A missing user id prints as 0.
            appendLine("inlo_user_id: ${prefs.getInt("inlo_user_id", 0)}")
            appendLine("Устройство: ${PortalActivity.buildDeviceId(activity)}")
            appendLine("Сервер: ${ServiceLocator.baseUrl()}")
            appendLine("Связь: " + if (contact > 0) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(contact)) else "—")
            appendLine("Кэш правил: " + if (cache.getCache() != null) "есть" else "нет")
            append("Журнал:")
            // Events follow the header one per line, oldest first, with no trailing newline.
            events.forEach { append('\n').append(it) }
        }
    }
}
