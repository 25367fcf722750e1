package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** The parent's home content: shows the title it is given. The case number picks this content. */
class HomeContent(val title: String, val case: Int) : (Context) -> View {
    override fun invoke(context: Context): View = TextView(context).apply {
        text = title
        textSize = 24f
        gravity = Gravity.CENTER
    }
}
