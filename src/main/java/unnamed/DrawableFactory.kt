package unnamed

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import ru.welleria.app.ui.lock.PolicyLockActivity

/** The lock screen's lambdas over an image; case 19 turns the engineering screenshot (JPEG) into a drawable, or null. */
class DrawableFactory(private val bytes: ByteArray, private val case: Int, private val activity: PolicyLockActivity) : () -> Drawable? {
    override fun invoke(): Drawable? = when (case) {
        19 -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(activity.resources, it) }
        else -> null
    }
}
