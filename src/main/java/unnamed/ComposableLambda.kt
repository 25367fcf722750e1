package unnamed

import android.content.Context
import android.view.View

/**
 * A screen's content, keyed. The block is a content class that makes the screen's views:
 * a (Context) -> View, such as HomeContent.
 */
class ComposableLambda(val key: Int, val block: Any, val tracked: Boolean) {
    @Suppress("UNCHECKED_CAST")
    fun createView(context: Context): View = (block as (Context) -> View)(context)
}
