package unnamed

import android.content.Context
import android.content.DialogInterface
import android.view.View

/** An AlertDialog builder: title, content view, positive and negative buttons. */
class ux4(private val context: Context, private val themeResId: Int) {
    private var titleRes = 0
    private var view: View? = null
    private var positive: Pair<Int, DialogInterface.OnClickListener?>? = null
    private var negative: Pair<Int, DialogInterface.OnClickListener?>? = null

    /** Sets the title. */
    fun n(titleRes: Int): ux4 = apply { this.titleRes = titleRes }

    /** Sets the content view. */
    fun o(view: View): ux4 = apply { this.view = view }

    /** Sets the positive button. */
    fun l(textRes: Int, listener: DialogInterface.OnClickListener?): ux4 = apply { positive = textRes to listener }

    /** Its call site implies nothing; it leaves the builder as it is. */
    fun k(): ux4 = this

    /** Sets the negative button. */
    fun j(textRes: Int, listener: DialogInterface.OnClickListener?): ux4 = apply { negative = textRes to listener }

    fun create(): id {
        val dialog = id(context, themeResId)
        if (titleRes != 0) dialog.setTitle(titleRes)
        view?.let { dialog.setView(it) }
        positive?.let { (text, listener) -> dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(text), listener) }
        negative?.let { (text, listener) -> dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(text), listener) }
        return dialog
    }
}
