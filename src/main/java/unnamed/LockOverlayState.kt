package unnamed

/** Whether the lock overlay is on screen. */
object LockOverlayState {
    @JvmStatic
    @Volatile
    var visible = false
}
