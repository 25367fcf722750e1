package unnamed

import android.view.View
import ru.welleria.app.ui.auth.PortalActivity

/** The portal's buttons, one case each. */
class PortalClickListener(private val activity: PortalActivity, private val case: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
