package unnamed

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Drives the code dialog's status, server message, login error, busy state and resend wait. */
class CodeDialogController(
    context: Context,
    private val binding: DialogCodeBinding,
    private val dialog: AlertDialog,
) {
    private var busy = false
    private var resendWaiting = false
    private val resendReady = Runnable {
        resendWaiting = false
        binding.sendCodeButton.isEnabled = !busy
    }

    /** Shows the server's message under the status, or hides it when there is none. */
    fun setServerMessage(message: String?) {
        binding.serverMessageText.text = message ?: ""
        binding.serverMessageText.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun sendCodeView(): TextView? = binding.sendCodeButton

    fun statusView(): TextView? = binding.statusText

    /** The dialog has moved to its code step: an earlier resend wait and login error no longer apply. */
    fun onCodeStep() {
        binding.sendCodeButton.removeCallbacks(resendReady)
        resendReady.run()
        setLoginError(null)
    }

    /** A new code may be asked for only after [seconds]. */
    fun startResendTimer(seconds: Int) {
        binding.sendCodeButton.removeCallbacks(resendReady)
        resendWaiting = true
        binding.sendCodeButton.isEnabled = false
        binding.sendCodeButton.postDelayed(resendReady, seconds * 1000L)
    }

    fun setLoginError(message: String?) {
        binding.loginInput.error = message
    }

    /** While a request runs, the inputs and the confirm and send-code buttons take no input. */
    fun setBusy(busy: Boolean) {
        this.busy = busy
        binding.loginInput.isEnabled = !busy
        binding.codeInput.isEnabled = !busy
        binding.sendCodeButton.isEnabled = !busy && !resendWaiting
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !busy
    }
}
