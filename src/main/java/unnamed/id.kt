package unnamed

import android.content.Context
import android.widget.Button
import androidx.appcompat.app.AlertDialog

/** The AlertDialog that [ux4] builds. */
class id(context: Context, themeResId: Int) : AlertDialog(context, themeResId) {
    /** The button for DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2); null before the dialog is shown. */
    fun c(which: Int): Button? = getButton(which)
}
