package unnamed

import android.content.Intent
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welleria.app.ui.auth.PortalActivity
import ru.welleria.app.ui.setup.E2ESetupActivity

/**
 * Finishes the paranoid E2E setup in the background: stores the fresh pairing secret, the mode
 * and the device name, then opens the portal on the main thread.
 */
class ApplyParanoidModeBlock(
    private val prefs: SharedPreferences,
    private val mode: String,
    private val activity: E2ESetupActivity,
    private val deviceName: String,
    private val pairingSecret: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        withContext(Dispatchers.IO) {
            SecureStore.savePairingSecret(activity, pairingSecret)
            prefs.edit().putString("e2e_mode", mode).putString("e2e_device_name", deviceName)
                .putBoolean("e2e_setup_complete", true).commit()
        }
        withContext(Dispatchers.Main) {
            activity.startActivity(Intent(activity, PortalActivity::class.java))
            activity.finish()
        }
    }
}
