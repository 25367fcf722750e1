package unnamed

import androidx.activity.OnBackPressedCallback
import ru.welleria.app.ui.lock.PolicyLockActivity

/** Back on a screen; case 7 is the lock screen, where back is only logged and the lock stays. */
class LockBackCallback(private val activity: PolicyLockActivity, private val case: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (case) {
            7 -> AppLogSink.log("android_activity", "PolicyLockActivity", "back_blocked", null)
        }
    }
}
