package unnamed

import ru.welleria.app.ui.auth.PortalActivity

/** Work the portal posts to its window; case 20 starts the device monitor for a non-parent user. */
class ViewPostRunnable(private val activity: PortalActivity, private val case: Int) : Runnable {
    override fun run() {
        when (case) {
            20 -> PortalActivity.startDeviceMonitor(activity)
        }
    }
}
