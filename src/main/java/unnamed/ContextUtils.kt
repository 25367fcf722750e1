package unnamed

import android.content.Context
import android.provider.Settings
import java.time.ZoneId

/** Context and zone helpers. */
object ContextUtils {
    /** Whether an accessibility service of this app is switched on; any service of the app counts. */
    @JvmStatic
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        return enabled.split(':').any { it.substringBefore('/') == context.packageName }
    }

    /** The zone of that id; the system zone when it is missing or unknown. */
    @JvmStatic
    fun parseZone(id: String?): ZoneId =
        id?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
}
