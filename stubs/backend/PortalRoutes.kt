package backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Stand-in server's routes for the portal: a child device's rules and PINs, its accumulated and PIN
 * unlocks and the bonus pause, and a parent's pending invites. A device route needs no session:
 * the device is the X-Device-Id header, and it must be linked to a child's account. Each device
 * action answers with the device's new state.
 */
object PortalRoutes {
    fun register(server: BackendServer) = with(server) {
        route("GET", "/api/wlock/child/device-state") { call ->
            Reply(200, deviceState(portal.rules[linkedDevice(call)]))
        }
        route("POST", "/api/wlock/child/use-accumulated") { call ->
            val r = rulesOf(call)
            val today = LocalDate.now(ZoneId.of(r.timeZone)).toString()
            if (r.usageDate != today) { r.usageDate = today; r.usedToday = 0 }
            if (r.accumulated <= 0) throw HttpError(409, "Нет накопленных разблокировок")
            if (r.dailyLimit?.let { r.usedToday >= it } == true) throw HttpError(409, "Дневной лимит разблокировок исчерпан")
            r.accumulated--
            r.usedToday++
            r.fullBonus = false
            r.partialBonus = false
            unlock(r, r.unlockMinutes)
            Reply(200, deviceState(r))
        }
        route("POST", "/api/wlock/child/unlock-pin") { call ->
            val r = rulesOf(call)
            val minutes = r.pins.remove(call.require("pin")) ?: throw HttpError(403, "Неверный код разблокировки")
            unlock(r, minutes)
            Reply(200, deviceState(r))
        }
        route("POST", "/api/wlock/child/pause-bonus") { call ->
            val r = rulesOf(call)
            if (activeUntil(r) == null) throw HttpError(409, "Бонус сейчас не действует")
            r.unlockUntilMs = null
            r.fullBonus = false
            r.partialBonus = false
            Reply(200, deviceState(r))
        }
        route("GET", "/api/wlock/parent/invites") { call ->
            val parent = call.user("parent")
            Reply(200, portal.invites[parent.id].orEmpty().mapNotNull { state.user(it) }
                .map { mapOf("child_id" to it.id, "child_username" to it.username) })
        }
    }

    private fun BackendServer.linkedDevice(call: Call): String {
        val device = call.header("X-Device-Id")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Нет X-Device-Id")
        if (state.user(state.devices[device])?.role != "child") throw HttpError(404, "Устройство не привязано к ребёнку")
        return device
    }

    private fun BackendServer.rulesOf(call: Call): DeviceRules =
        portal.rules[linkedDevice(call)] ?: throw HttpError(404, "Для устройства не заданы правила")

    /** Adds the minutes to a running unlock, or starts one from now. */
    private fun unlock(r: DeviceRules, minutes: Int) {
        r.unlockUntilMs = maxOf(System.currentTimeMillis(), activeUntil(r) ?: 0L) + minutes * 60_000L
    }

    private fun activeUntil(r: DeviceRules): Long? = r.unlockUntilMs?.takeIf { it > System.currentTimeMillis() }

    /** The rules as the app caches them, and the PINs; the bonus flags count only while an unlock runs. */
    private fun deviceState(r: DeviceRules?): Map<String, Any?> {
        r ?: return mapOf("device" to null, "pins" to emptyList<Any>())
        val until = activeUntil(r)
        val device = mapOf(
            "time_zone" to r.timeZone, "schedule_start" to r.scheduleStart, "schedule_end" to r.scheduleEnd,
            "schedules" to r.schedules, "temp_unlock_count" to r.accumulated, "daily_limit" to r.dailyLimit,
            "usage_date" to r.usageDate, "used_today" to r.usedToday,
            "temp_unlock_until" to until?.let { Instant.ofEpochMilli(it).atZone(ZoneId.of(r.timeZone)).toOffsetDateTime().toString() },
            "full_bonus_active" to (until != null && r.fullBonus), "partial_bonus_active" to (until != null && r.partialBonus)
        )
        return mapOf("device" to device, "pins" to r.pins.map { (pin, minutes) -> mapOf("pin" to pin, "minutes" to minutes) })
    }
}
