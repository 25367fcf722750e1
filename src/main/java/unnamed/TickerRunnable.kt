package unnamed

import ru.welleria.app.ui.auth.PortalActivity

/** The portal's two tickers: case 0 refreshes the debug info, case 1 the status views every second. */
class TickerRunnable(private val activity: PortalActivity, private val case: Int) : Runnable {
    override fun run() {
        when (case) {
            0 -> {
                activity.updateDebugInfo()
                activity.mainHandler.postDelayed(this, 30_000)
            }
            1 -> {
                activity.updateStatusViews()
                activity.mainHandler.postDelayed(this, 1_000)
            }
        }
    }
}
