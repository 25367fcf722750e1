/*
 * Decides offline whether the device is locked now: it is locked only when outside the allowed
 * hours and no temporary unlock is still running.
 */
package unnamed

import ru.welleria.app.network.models.CheckResponse
import java.time.Instant

/** Answers the lock check offline, from the cached device entry. */
class DeviceRepository {
    companion object {
        @JvmStatic
        fun checkFor(entry: DeviceCacheEntry, now: Instant): CheckResponse {
            val zone = ContextUtils.parseZone(entry.timeZone)
            val until = TimeUtils.toInstant(entry.tempUnlockUntil, zone)
            val unlocked = until != null && now.isBefore(until)
            val allowed = CacheService.isScheduleActive(entry.scheduleStart, entry.scheduleEnd, now, zone)
            val locked = !allowed && !unlocked
            // Example: hours 08:00 to 20:00, now 21:00, and an unlock end already past give
            // locked, with 08:00 returned. At 10:00 the device is unlocked and the third field is
            // null.
            return CheckResponse(locked, entry.tempUnlockUntil, if (locked) entry.scheduleStart else null)
        }
    }
}
