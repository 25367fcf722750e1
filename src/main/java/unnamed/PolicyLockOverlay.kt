/*
 * Holds the lock screen's views and fills them from lock state passed in by callers. Each apply
 * method sets content and visibility together, so passing null or false hides that part; the init
 * block runs each once with empty values, so the screen starts with every optional part hidden.
 * The marketplace button calls whatever onOpenMarketplace holds at click time.
 */
package unnamed

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.welleria.app.R
import ru.welleria.app.network.models.CheckResponse

/**
 * Binds the lock screen's layout: the lock itself (the payload), the server's message, the screen
 * preview, and the engineering progress, screenshot and feedback. Each part shows only while set.
 */
class PolicyLockOverlay(private val activity: Activity, val root: View) {
    var logTag = "PolicyLockOverlay"
    /**
     * Read on each click, so it can be set after construction; while null, the click does nothing.
     */
    var onOpenMarketplace: (() -> Unit)? = null

    var engineeringFeedbackPending = false
    var engineeringFeedbackLastScreenshotBytes: ByteArray? = null
    var engineeringFeedbackLastAtMs = 0L
    var engineeringFeedbackAfterLastNav = false

    private val payloadText: TextView = root.findViewById(R.id.lockPayloadText)
    private val serverMessageText: TextView = root.findViewById(R.id.lockServerMessageText)
    private val previewImage: ImageView = root.findViewById(R.id.lockPreviewImage)
    private val previewSourceText: TextView = root.findViewById(R.id.lockPreviewSourceText)
    private val engProgressText: TextView = root.findViewById(R.id.lockEngProgressText)
    private val engScreenshotImage: ImageView = root.findViewById(R.id.lockEngScreenshotImage)
    private val engFeedbackText: TextView = root.findViewById(R.id.lockEngFeedbackText)

    init {
        root.findViewById<View>(R.id.lockMarketplaceButton).setOnClickListener { onOpenMarketplace?.invoke() }
        applyServerMessageFromLock(false, null)
        applyPreviewFromLock(null, null)
        applyEngineeringProgress(false, null)
        applyEngineeringScreenshot(null)
        applyEngineeringFeedback(null)
    }

    fun applyPolicyPayload(payload: CheckResponse) {
        Log.i(logTag, "payload locked=${payload.locked} unlockAt=${payload.unlockAt}")
        val title = activity.getString(R.string.lock_title)
        // Without an unlock time only the title shows; with one, the title is followed by a
        // newline and the lock_unlock_at string filled with that time.
        payloadText.text = payload.unlockAt?.let { title + "\n" + activity.getString(R.string.lock_unlock_at, it) } ?: title
    }

    fun applyServerMessageFromLock(visible: Boolean, text: String?) {
        serverMessageText.text = text
        // A visible flag with a null or blank text still hides the view, so an empty message never
        // leaves a blank box.
        serverMessageText.visibility = if (visible && !text.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /** The screen preview (JPEG) and the app whose screen it is. */
    fun applyPreviewFromLock(jpeg: ByteArray?, setByPackage: String?) {
        // decodeByteArray gives null for bytes that are not a decodable image, which then hides
        // the preview just like a missing one.
        val bitmap = jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        previewImage.setImageBitmap(bitmap)
        previewImage.visibility = if (bitmap != null) View.VISIBLE else View.GONE
        previewSourceText.text = setByPackage?.let { activity.getString(R.string.lock_preview_by, it) }
        // The source line shows only beside an image; a package name without a decodable picture
        // stays hidden.
        previewSourceText.visibility = if (bitmap != null && setByPackage != null) View.VISIBLE else View.GONE
    }

    fun applyEngineeringProgress(pending: Boolean, statusKey: String?) {
        // The text is set even while hidden; a null status key shows an ellipsis in its place.
        engProgressText.text = activity.getString(R.string.lock_eng_progress, statusKey ?: "…")
        engProgressText.visibility = if (pending) View.VISIBLE else View.GONE
    }

    fun applyEngineeringScreenshot(screenshot: DrawableFactory?) {
        // The factory is invoked here, on each call, and a null drawable from it hides the image.
        val drawable = screenshot?.invoke()
        engScreenshotImage.setImageDrawable(drawable)
        engScreenshotImage.visibility = if (drawable != null) View.VISIBLE else View.GONE
    }

    fun applyEngineeringFeedback(feedback: String?) {
        engFeedbackText.text = feedback
        engFeedbackText.visibility = if (feedback.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
