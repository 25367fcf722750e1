package unnamed

/** The portal's lock lines: the status now, the schedule, and the sleep line (null when not asleep). */
class UnlockStatus(
    @JvmField val statusText: String,
    @JvmField val scheduleText: String,
    @JvmField val sleepText: String?
)
