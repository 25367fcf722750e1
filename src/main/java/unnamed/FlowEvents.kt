package unnamed

/** Flow and click events of the other version's login screen, written to the app's log. */
object FlowEvents {
    @JvmStatic
    fun track(category: String, source: String, event: String, details: String?) {
        AppLogSink.log(category, source, event, details)
    }
}
