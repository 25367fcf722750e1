package unnamed

import android.content.Intent
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welleria.app.ui.auth.PortalActivity
import ru.welleria.app.ui.setup.E2ESetupActivity

/**
 * Finishes the default E2E setup in the background: stores the mode and the device name (the
 * caller has stored the pairing secret already), then opens the portal on the main thread.
 */
class ApplyDefaultModeBlock(
    private val baseName: String,
    private val pairingSecret: String,
    private val activity: E2ESetupActivity,
    private val prefs: SharedPreferences,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        withContext(Dispatchers.IO) {
            prefs.edit().putString("e2e_mode", "default").putString("e2e_device_name", baseName)
                .putBoolean("e2e_setup_complete", true).commit()
        }
        withContext(Dispatchers.Main) {
            activity.startActivity(Intent(activity, PortalActivity::class.java))
            activity.finish()
        }
    }
}
