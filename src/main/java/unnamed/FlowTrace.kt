package unnamed

import android.util.Log

/** Trace of the app's start-up flow, and whether the start has already redirected on its own. */
object FlowTrace {
    @JvmStatic
    @Volatile
    var autoRedirectDone = false

    @JvmStatic
    fun trace(message: String) {
        Log.i("Inlo_Flow", message)
    }
}
