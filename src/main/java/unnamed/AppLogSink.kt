package unnamed

import android.util.Log

/** The app's event log. */
object AppLogSink {
    /** The latest events, oldest first, for the portal's debug info. */
    @JvmField
    val recent = ArrayDeque<String>()

    @JvmStatic
    fun log(category: String, source: String, event: String, details: String?) {
        val line = "$source: $event" + (details?.let { " ($it)" } ?: "")
        Log.i("Inlo_$category", line)
        synchronized(recent) {
            recent.addLast(line)
            if (recent.size > 50) recent.removeFirst()
        }
    }
}
