package unnamed

import android.content.Intent
import android.net.Uri
import ru.welleria.app.ui.lock.PolicyLockActivity

/** The lock screen's actions; case 18 opens the app's page in the app store. */
class LockScreenAction(private val activity: PolicyLockActivity, private val case: Int) : () -> Unit {
    override fun invoke() {
        when (case) {
            18 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        }
    }
}
