package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import ru.welleria.app.service.DeviceMonitorService

/**
 * The lock screen's shared controller: the overlay now shown, and the monitor that decides the
 * lock again every 30 seconds while it shows, so that the lock lifts when its time is over.
 */
class LockController(private val context: Context) {
    var overlay: PolicyLockOverlay? = null
    val monitor: Monitor? = Monitor()

    fun useOverlay(overlay: PolicyLockOverlay) {
        this.overlay = overlay
        monitor?.start()
    }

    inner class Monitor : Runnable {
        private val handler = Handler(Looper.getMainLooper())
        var running = false
            private set

        fun start() {
            if (running) return
            running = true
            handler.postDelayed(this, 30_000)
        }

        fun stop() {
            running = false
            handler.removeCallbacks(this)
        }

        override fun run() {
            DeviceMonitorService.refreshLock(context, null)
            if (LockScreenState.currentLockPayload == null) stop() else handler.postDelayed(this, 30_000)
        }
    }

    companion object {
        var instance: LockController? = null
    }
}
