package unnamed

import androidx.activity.ComponentActivity

/** Shows a ComposableLambda's content as the activity's views. */
object ComposeHost {
    @JvmStatic
    fun setContent(activity: ComponentActivity, content: ComposableLambda) {
        activity.setContentView(content.createView(activity))
    }
}
