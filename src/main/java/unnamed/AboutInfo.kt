package unnamed

/** What the About screen shows: the version and the label/value rows. */
data class AboutInfo(val versionName: String, val versionCode: Long, val items: List<InfoItem>)
