package unnamed

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import ru.welleria.app.ui.auth.PortalActivity

/** The portal's dialog buttons; case 2 is "open settings" of the accessibility prompt. */
class AccessibilityDialogListener(private val activity: PortalActivity, private val case: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (case) {
            2 -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }
}
