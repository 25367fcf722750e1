package unnamed

/** The other version's name for [FlowTrace.trace]. */
object StartupTrace {
    @JvmStatic
    fun mark(message: String) = FlowTrace.trace(message)
}
