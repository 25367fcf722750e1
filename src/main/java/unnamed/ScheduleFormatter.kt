package unnamed

import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime

/** Builds the portal's status, schedule and sleep lines from the cached allowed hours. */
object ScheduleFormatter {
    /**
     * Without allowed hours the status line is blank (hidden) and there is no sleep line. Outside the
     * allowed hours the sleep line says when use opens again and how long that is from now.
     */
    @JvmStatic
    fun build(
        schedules: List<String>?, start: String?, end: String?, scheduleAllow: Boolean,
        now: ZonedDateTime, statusLabel: String
    ): UnlockStatus {
        val hasHours = !start.isNullOrBlank() && !end.isNullOrBlank()
        val scheduleText = when {
            !schedules.isNullOrEmpty() -> schedules.joinToString("\n")
            hasHours -> "Ежедневно $start–$end"
            else -> "Расписание не задано"
        }
        if (!hasHours) return UnlockStatus("", scheduleText, null)
        val status = "$statusLabel " + if (scheduleAllow) "доступ открыт" else "время сна"
        if (scheduleAllow) return UnlockStatus(status, scheduleText, null)
        val wake = runCatching { LocalTime.parse(start) }.getOrNull()
            ?: return UnlockStatus(status, scheduleText, "Время сна до $start")
        var left = Duration.between(now.toLocalTime(), wake)
        if (left.isNegative) left = left.plusDays(1)
        return UnlockStatus(status, scheduleText, "Время сна до $start (ещё ${left.toHours()} ч ${left.toMinutesPart()} мин)")
    }
}
