package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import ru.welleria.app.network.models.DeviceStateResponse
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/** The cached device rules and the time of the last server contact, in their own preferences file. */
class CacheService(private val context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cached entry, or null when there is none or it cannot be read. */
    fun getCache(): DeviceCacheEntry? =
        prefs.getString(KEY_CACHE, null)?.let { runCatching { Gson().fromJson(it, DeviceCacheEntry::class.java) }.getOrNull() }

    /**
     * Stores the server's answer: the rules (null, no rules for this device, removes the cache) and
     * the unlock PINs, which go to their own file.
     */
    fun saveDeviceState(state: DeviceStateResponse) {
        prefs.edit().putString(KEY_CACHE, state.device?.let { Gson().toJson(it) }).commit()
        context.getSharedPreferences("inlo_unlock_pin_local", Context.MODE_PRIVATE).edit()
            .putString("pins", Gson().toJson(state.pins)).commit()
    }

    fun markServerContact(atMs: Long) {
        prefs.edit().putLong(KEY_LAST_CONTACT, atMs).apply()
    }

    companion object {
        const val PREFS = "inlo_device_cache"
        const val KEY_CACHE = "device_cache"
        const val KEY_LAST_CONTACT = "last_server_contact_ms"

        /**
         * Whether now lies in the allowed hours [start, end) in zone. A window whose end is before its
         * start runs past midnight; equal ends mean the whole day. No or unreadable hours allow use.
         */
        @JvmStatic
        fun isScheduleActive(start: String?, end: String?, now: Instant, zone: ZoneId): Boolean {
            val s = runCatching { LocalTime.parse(start) }.getOrNull() ?: return true
            val e = runCatching { LocalTime.parse(end) }.getOrNull() ?: return true
            val t = now.atZone(zone).toLocalTime()
            return when {
                s == e -> true
                s < e -> t >= s && t < e
                else -> t >= s || t < e
            }
        }
    }
}
