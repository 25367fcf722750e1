package backend

/**
 * Stand-in server's rules for one child device, as the parent set them (allowed hours, accumulated
 * unlocks and their daily limit, unlock PINs), and the device's unlock state.
 */
class DeviceRules(
    var timeZone: String = "UTC",
    var scheduleStart: String? = null,
    var scheduleEnd: String? = null,
    var schedules: List<String> = emptyList(),
    var accumulated: Int = 0,
    /** Length of one accumulated unlock. */
    var unlockMinutes: Int = 15,
    var dailyLimit: Int? = null,
    var usageDate: String? = null,
    var usedToday: Int = 0,
    var unlockUntilMs: Long? = null,
    var fullBonus: Boolean = false,
    var partialBonus: Boolean = false,
    /** PIN to the minutes it unlocks; each works once. */
    val pins: MutableMap<String, Int> = linkedMapOf()
)
