package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welleria.app.InloApplication
import ru.welleria.app.service.DeviceMonitorService
import ru.welleria.app.ui.auth.PortalActivity

/**
 * The portal's two tickers: case 0 syncs the session and the device's rules with the server every
 * 30 seconds, has the lock decided again and refreshes the debug info; case 1 refreshes the status
 * views every second.
 */
class TickerRunnable(private val activity: PortalActivity, private val case: Int) : Runnable {
    override fun run() {
        when (case) {
            0 -> {
                val app = activity.application as InloApplication
                activity.scope.launch {
                    withContext(Dispatchers.IO) { app.syncSession() }
                    DeviceMonitorService.requestLockOverlayRefreshFromWindow(activity)
                    activity.updateDebugInfo()
                    activity.updateStatusViews()
                }
                activity.mainHandler.postDelayed(this, 30_000)
            }
            1 -> {
                activity.updateStatusViews()
                activity.mainHandler.postDelayed(this, 1_000)
            }
        }
    }
}
