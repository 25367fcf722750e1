/*
 * Looks up the login screen's views once, while the binding is built, so callers reach each one as
 * a field. inflate makes the view tree and wraps it. Every lookup uses requireViewById, so a
 * layout that lacks any of these ids throws at construction instead of leaving a null field
 * behind.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import ru.welleria.app.R

/** The login screen's views (layout auth). */
class AuthBinding(val root: View) {
    /**
     * The initializers run in declaration order inside the constructor, so every view is resolved
     * before inflate returns, and none is looked up again later.
     */
    val authScroll: ScrollView = ViewCompat.requireViewById(root, R.id.authScroll)
    val authModeGroup: RadioGroup = ViewCompat.requireViewById(root, R.id.authModeGroup)
    val authHaveAccountRadio: RadioButton = ViewCompat.requireViewById(root, R.id.authHaveAccountRadio)
    val authNewAccountRadio: RadioButton = ViewCompat.requireViewById(root, R.id.authNewAccountRadio)
    val newAccountContainer: View = ViewCompat.requireViewById(root, R.id.newAccountContainer)
    val authParentCheck: CheckBox = ViewCompat.requireViewById(root, R.id.authParentCheck)
    val newChildFieldLayout: View = ViewCompat.requireViewById(root, R.id.newChildFieldLayout)
    val googleSignInButton: Button = ViewCompat.requireViewById(root, R.id.googleSignInButton)
    val authClearSessionBtn: Button = ViewCompat.requireViewById(root, R.id.authClearSessionBtn)
    val progress: ProgressBar = ViewCompat.requireViewById(root, R.id.progress)
    val authErrorSummary: TextView = ViewCompat.requireViewById(root, R.id.authErrorSummary)
    val authErrorDetails: TextView = ViewCompat.requireViewById(root, R.id.authErrorDetails)
    val authErrorCopyBtn: Button = ViewCompat.requireViewById(root, R.id.authErrorCopyBtn)
    val authMessageScroll: ScrollView = ViewCompat.requireViewById(root, R.id.authMessageScroll)
    val authStatusLog: TextView = ViewCompat.requireViewById(root, R.id.authStatusLog)

    companion object {
        // JvmStatic lets Java call AuthBinding.inflate(inflater) directly. Inflation uses a null
        // parent and no attach, so the root gets no container layout params, and the caller must
        // add it itself, for example with setContentView.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AuthBinding = AuthBinding(inflater.inflate(R.layout.auth, null, false))
    }
}
