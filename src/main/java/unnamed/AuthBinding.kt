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
import ru.welleria.app.R

/** The login screen's views (layout auth). */
class AuthBinding(val root: View) {
    val authScroll: ScrollView = root.findViewById(R.id.authScroll)
    val authModeGroup: RadioGroup = root.findViewById(R.id.authModeGroup)
    val authHaveAccountRadio: RadioButton = root.findViewById(R.id.authHaveAccountRadio)
    val authNewAccountRadio: RadioButton = root.findViewById(R.id.authNewAccountRadio)
    val newAccountContainer: View = root.findViewById(R.id.newAccountContainer)
    val authParentCheck: CheckBox = root.findViewById(R.id.authParentCheck)
    val newChildFieldLayout: View = root.findViewById(R.id.newChildFieldLayout)
    val googleSignInButton: Button = root.findViewById(R.id.googleSignInButton)
    val authClearSessionBtn: Button = root.findViewById(R.id.authClearSessionBtn)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val authErrorSummary: TextView = root.findViewById(R.id.authErrorSummary)
    val authErrorDetails: TextView = root.findViewById(R.id.authErrorDetails)
    val authErrorCopyBtn: Button = root.findViewById(R.id.authErrorCopyBtn)
    val authMessageScroll: ScrollView = root.findViewById(R.id.authMessageScroll)
    val authStatusLog: TextView = root.findViewById(R.id.authStatusLog)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AuthBinding = AuthBinding(inflater.inflate(R.layout.auth, null, false))
    }
}
