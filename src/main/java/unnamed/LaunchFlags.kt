package unnamed

/** The other version's name for [FlowTrace.autoRedirectDone]. */
object LaunchFlags {
    @JvmStatic
    var autoNavigated: Boolean
        get() = FlowTrace.autoRedirectDone
        set(value) {
            FlowTrace.autoRedirectDone = value
        }
}
