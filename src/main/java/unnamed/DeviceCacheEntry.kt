package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The device's rules as the server last sent them: the allowed hours (start and end "HH:mm" in
 * timeZone, and the schedule lines), the accumulated unlocks with their daily limit and today's
 * use, and the temporary unlock (bonus) with its end.
 */
class DeviceCacheEntry(
    @JvmField @SerializedName("time_zone") val timeZone: String? = null,
    @JvmField @SerializedName("schedule_start") val scheduleStart: String? = null,
    @JvmField @SerializedName("schedule_end") val scheduleEnd: String? = null,
    @JvmField @SerializedName("schedules") val schedules: List<String>? = null,
    @JvmField @SerializedName("temp_unlock_count") val tempUnlockCount: Int = 0,
    @JvmField @SerializedName("daily_limit") val dailyLimit: Int? = null,
    @JvmField @SerializedName("usage_date") val usageDate: String? = null,
    @JvmField @SerializedName("used_today") val usedToday: Int = 0,
    @JvmField @SerializedName("temp_unlock_until") val tempUnlockUntil: String? = null,
    @JvmField @SerializedName("full_bonus_active") val fullBonusActive: Boolean = false,
    @JvmField @SerializedName("partial_bonus_active") val partialBonusActive: Boolean = false
)
