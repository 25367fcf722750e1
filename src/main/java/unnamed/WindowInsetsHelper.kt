/*
 * Lets an activity draw behind the status and navigation bars while keeping its content out from
 * under them. The content root is padded by the bar sizes each time insets are dispatched, and
 * setup is the same call as apply.
 */
package unnamed

import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Edge-to-edge: the screen draws behind the system bars, and its content is padded clear of them. */
object WindowInsetsHelper {
    @JvmStatic
    fun apply(activity: ComponentActivity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        ViewCompat.setOnApplyWindowInsetsListener(ActivityCompat.requireViewById<View>(activity, android.R.id.content)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The padding is set outright from the bars' insets, so any padding the content root
            // had before is replaced on every dispatch.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }

    @JvmStatic
    fun setup(activity: ComponentActivity) = apply(activity)
}
