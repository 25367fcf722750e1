package unnamed

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.welleria.app.InloApplication

/** Asks for a session sync with the server (InloApplication.syncSession), in the app's background scope. */
object SyncScheduler {
    @JvmStatic
    fun requestSync(context: Context, reason: String) {
        val app = context.applicationContext as InloApplication
        Log.i("Inlo_Flow", "sync requested: $reason")
        app.appScope.launch(Dispatchers.IO) { app.syncSession() }
    }
}
