package unnamed

/** The child device's lock: whether it is on, or waiting to come on. */
object ChildLockState {
    @JvmStatic
    @Volatile
    var lockActive = false

    @JvmStatic
    @Volatile
    var lockPending = false
}
