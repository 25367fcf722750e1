package unnamed

/** One label/value row of the About screen. */
data class InfoItem(val label: String, val value: String)
