package unnamed

import android.util.Log

/** The app's debug log. */
object Logger {
    @JvmStatic
    fun debug(message: String) {
        Log.d("Inlo", message)
    }
}
