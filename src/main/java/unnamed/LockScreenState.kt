package unnamed

import ru.welleria.app.network.models.CheckResponse
import ru.welleria.app.ui.lock.PolicyLockActivity
import java.lang.ref.WeakReference

/**
 * The lock screen's shared state: the screen now registered and whether it is in front, the
 * lock payload (the check that said "locked"; null means no lock), the server's message, the
 * screen preview, and the engineering work's progress, screenshot and feedback.
 */
object LockScreenState {
    @Volatile var currentLockActivity: WeakReference<PolicyLockActivity>? = null
    @Volatile var isLockActivityVisible = false
    @Volatile var currentLockPayload: CheckResponse? = null
    @Volatile var serverMessageVisible = false
    @Volatile var serverMessageText: String? = null
    @Volatile var lockPreviewJpeg: ByteArray? = null
    @Volatile var lockPreviewSetByPackage: String? = null
    @Volatile var lockEngPending = false
    @Volatile var lockEngStatusKey: String? = null
    @Volatile var lockEngScreenshot: ByteArray? = null
    @Volatile var lockEngFeedback: String? = null
}
