/*
 * Runs sign-in for the app: a choice screen, a login screen, a three-step registration form,
 * Google, VK ID and Yandex sign-in, password-reset and registration code dialogs, and the
 * post-authentication path. Button handlers and SDK callbacks lead into proceedAfterOAuthOrResume.
 * That method reads /api/me, checks the role, writes session keys to the "inlo_prefs" preferences,
 * links the device and ends in navigateFromRole, which finishes the activity. When the activity is
 * started with the "parent_login_on_child" extra, onCreate first copies the current child session
 * into backup keys, and abortParentLoginOnChild can restore them later; childSwitchDone ends that
 * mode after a successful switch. Failures become user text through the describe* helpers and are
 * shown by showError, which reads and then clears the one-shot pairCodeMode flag.
 */
package family.track.app.ui.auth

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk

import ru.welleria.app.network.models.AuthSessionResponse
import ru.welleria.app.network.models.MeResponse
import ru.welleria.app.network.models.PasswordResetResponse
import ru.welleria.app.network.models.RegisterRequest
import ru.welleria.app.network.models.WlockAccessResponse
import ru.welleria.app.service.DeviceMonitorService

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import retrofit2.HttpException

import unnamed.ActivityAuthBinding
import unnamed.ApiClient
import unnamed.AuthFlow
import unnamed.AuthModeFlags
import unnamed.BaseComposeActivity
import unnamed.ChildAccountSwitcher
import unnamed.ChildSessionBackup
import unnamed.CodeDialogController
import unnamed.CookieJarStore
import unnamed.DialogCodeBinding
import unnamed.ExternalAuthUi
import unnamed.FlowEvents
import unnamed.LaunchFlags
import unnamed.LoginNormalizer
import unnamed.ServerList
import unnamed.SessionCookies
import unnamed.SetupStepKeys
import unnamed.StartupTrace
import unnamed.SyncScheduler

class AuthActivity : BaseComposeActivity() {
    lateinit var binding: ActivityAuthBinding
    /**
     * Set to true by switchChildAccount after the device has moved to another child account;
     * isParentLoginOnChild and onNewIntent then stop treating the launch as a parent login on a
     * child device.
     */
    var childSwitchDone = false
    /**
     * Set by proceedAfterOAuthOrResume when child linking fails with HTTP 409. showError reads it
     * once to decide on the pair-code button and then resets it; hideAuthButtons also clears it.
     */
    var pairCodeMode: Boolean = false
    /**
     * Stays null when the Yandex client id string is empty or the SDK throws while onCreate
     * registers the launcher; startYandexLogin then shows a toast instead of launching.
     */
    var yandexLauncher: ActivityResultLauncher<YandexAuthLoginOptions>? = null

    val maxRegisterSteps = 3
    /**
     * setRegisterStep coerces this value into 1..maxRegisterSteps, so handlers may pass
     * registerStep - 1 or registerStep + 1 without checking bounds.
     */
    var registerStep = 1
    /**
     * Role picked during registration. onCreate resets it to false and applyRoleCards sets it. It
     * decides the flags from getModeFlags, whether hasLoginInput needs a login, and which hints
     * updateRegisterHints shows.
     */
    var isParentMode: Boolean = false
    /**
     * Current screen. showChoiceScreen and showLoginScreen set it, and the child mode button sets
     * REGISTER. The describe*Error helpers give HTTP 404 special text only while it is LOGIN.
     */
    var flow: AuthFlow = AuthFlow.CHOICE

    /**
     * Locale.ROOT keeps the timestamp digits and separators the same whatever the device locale;
     * appendLog uses it from UI callbacks.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
    /**
     * Google sign-in trace. startGoogleSignIn clears it, appendLog adds timestamped lines, and
     * showGoogleDebugInfo copies it into the failure report.
     */
    val logBuilder = StringBuilder()

    /**
     * The launcher is registered while the activity is being constructed, since the Activity
     * Result API needs registration before the activity reaches STARTED. The result intent is
     * parsed into a sign-in task; getResult throws ApiException when sign-in failed or was
     * cancelled.
     */
    val googleSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            handleGoogleAccount(task.getResult(ApiException::class.java))
        } catch (e: ApiException) {
            // Only the status code is kept; finishGoogleFailure logs it, shows the debug panel and
            // releases the external-auth state.
            finishGoogleFailure("ApiException ${e.statusCode}")
        }
    }

    /**
     * List order matters: the spinner position indexes straight into this list
     * (selectedCountryCode), and onCreate selects the SIM country by its index here. "XX" gets its
     * own label in onCreate instead of a Locale country name.
     */
    val countryCodes: List<String> = listOf(
        "RU",
        "KZ",
        "BY",
        "UZ",
        "KG",
        "AM",
        "AZ",
        "GE",
        "DE",
        "IL",
        "US",
        "XX",
    )

    /**
     * Checks the whole fixed list, not the spinner choice. With the list as written, the first
     * entry "RU" already matches, so the value is true; it hides the Google buttons in onCreate
     * and in updateSocialVisibility.
     */
    val restrictedRegion: Boolean by lazy {
        countryCodes.any {
            it == "XX" ||
                it.uppercase() == "RU" ||
                it.uppercase() == "KZ" ||
                it.uppercase() == "BY" ||
                it.uppercase() == "UZ"
        }
    }

    /**
     * VK ID result handler. On success it clears the external-auth overlay flag and runs
     * startLoginFlow; the access token is not passed on from here. On failure it logs the failure,
     * ends external auth in ApiClient and shows the SDK's description.
     */
    val vkAuthCallback = object : VKIDAuthCallback {
        override fun onAuth(accessToken: AccessToken) {
            hideGoogleOverlay()
            startLoginFlow()
        }

        override fun onFail(fail: VKIDAuthFail) {
            Log.w(TAG, "VK ID SDK auth fail: $fail")
            hideGoogleOverlay()
            ApiClient.endExternalAuth()
            showError(fail.description)
        }
    }

    companion object {
        private const val TAG = "AuthActivity"

        /** VK ID SDK is initialised once per process. */
        @JvmField
        var vkSdkInitialized: Boolean = false

        @JvmStatic
        fun isValidEmail(raw: String): Boolean {
            val email = raw.trim()
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (!email.lowercase(Locale.ROOT).endsWith("@vk.local")) {
                    return true
                }
            }
            return false
        }

        /**
         * Masks a value for logs. An empty value after trimming gives "(не задан)", up to 12
         * characters gives "***", and a longer value keeps its first and last 8 characters plus
         * the length. Example: a 20-character id becomes 8 chars, "…", 8 chars and "(длина=20)".
         * For 13 to 16 characters the two kept parts overlap.
         */
        @JvmStatic
        fun maskLogin(login: String): String {
            val t = login.trim()
            if (t.length == 0) return "(не задан)"
            if (t.length <= 12) return "***"
            return "${t.take(8)}…${t.takeLast(8)} (длина=${t.length})"
        }

        /**
         * Writes a progress line to Logcat under TAG with a "session:" prefix; showMessage sends
         * its text here.
         */
        @JvmStatic
        fun logSessionEvent(message: String) {
            Log.i(TAG, "session: $message")
        }
    }

    /** Password reset dialog: login step, then code (and new password) step. */
    fun showPasswordResetDialog(login: String, resetToken: String?, sendCodeOnShow: Boolean) {
        // Uses the shared code-dialog layout; the new-password field stays hidden until a reset
        // response with status "sent" reaches handleResetResponse.
        val dialogBinding = DialogCodeBinding.inflate(layoutInflater)
        val loginInput = dialogBinding.loginInput
        loginInput.setText(login)
        dialogBinding.newPasswordLayout.visibility = View.GONE
        val dialog = buildCodeDialog(2131889566, dialogBinding)
        val controller = CodeDialogController(this, dialogBinding, dialog)
        // State shared by the nested functions below: resetLogin is the login the code was sent
        // for, lastResponse is the last non-"sent" server reply, and codeStep tells submitLogin
        // whether the code section is showing.
        var resetLogin: String = login
        var lastResponse: PasswordResetResponse? = null
        var codeStep = false

        // The only caller, the login text watcher, clears lastResponse first, so the null branch
        // runs here: default status text and a visible cancel button. The send-code view is hidden
        // in every branch.
        fun showLoginStepNoCode() {
            codeStep = false
            dialogBinding.loginSection.visibility = View.VISIBLE
            dialogBinding.codeSection.visibility = View.GONE
            val response = lastResponse
            controller.setServerMessage(response?.message)
            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            controller.sendCodeView()?.visibility = View.GONE
            if (response == null) {
                controller.statusView()?.setText(2131892344)
                cancelButton?.visibility = View.VISIBLE
            } else {
                val provider = response.provider
                // An "oauth" reply names the provider only when the provider field is non-blank;
                // other replies hide the cancel button.
                if (response.status == "oauth" && provider != null && !provider.isBlank()) {
                    controller.statusView()?.text = getString(2131892348, providerDisplayName(response.provider))
                    cancelButton?.visibility = View.VISIBLE
                } else {
                    controller.statusView()?.setText(2131892340)
                    cancelButton?.visibility = View.GONE
                }
            }
            controller.statusView()?.visibility = View.VISIBLE
        }

        // Shows the outcome of a reply that did not send a code. For "oauth" (the account signs in
        // through a provider) the status names the provider and the send-code view appears only
        // when canSendCode is true; a null canSendCode counts as false.
        fun showLoginStep() {
            codeStep = false
            dialogBinding.loginSection.visibility = View.VISIBLE
            dialogBinding.codeSection.visibility = View.GONE
            val response = lastResponse
            controller.setServerMessage(response?.message)
            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            if (response == null) {
                controller.statusView()?.setText(2131892344)
                controller.statusView()?.visibility = View.VISIBLE
                controller.sendCodeView()?.visibility = View.GONE
                cancelButton?.visibility = View.VISIBLE
            } else if (response.status == "oauth") {
                controller.statusView()?.text = getString(2131892348, providerDisplayName(response.provider))
                controller.statusView()?.visibility = View.VISIBLE
                controller.sendCodeView()?.setText(2131892345)
                controller.sendCodeView()?.visibility =
                    if (response.canSendCode == true) View.VISIBLE else View.GONE
                cancelButton?.visibility = View.VISIBLE
            } else {
                controller.statusView()?.setText(2131892340)
                controller.statusView()?.visibility = View.VISIBLE
                controller.sendCodeView()?.visibility = View.GONE
                cancelButton?.visibility = View.GONE
            }
        }

        // Status "sent" moves the dialog to the code step. The login returned by the server is
        // preferred over the requested one, and missing expiry and resend values default to 15
        // minutes and 60 seconds. Any other status is kept in lastResponse and shown through
        // showLoginStep.
        fun handleResetResponse(response: PasswordResetResponse, requestedLogin: String) {
            if (response.status == "sent") {
                resetLogin = response.login ?: requestedLogin
                lastResponse = null
                codeStep = true
                val codeInput = dialogBinding.codeInput
                dialogBinding.loginSection.visibility = View.GONE
                dialogBinding.codeSection.visibility = View.VISIBLE
                dialogBinding.newPasswordLayout.visibility = View.VISIBLE
                dialogBinding.descriptionText.text =
                    getString(2131892346, response.sentTo ?: resetLogin, response.expiresInMin ?: 15)
                controller.onCodeStep()
                // Clears a code typed for an earlier request so it is not sent with the new one.
                codeInput.setText("")
                controller.setServerMessage(null)
                controller.statusView()?.setText(2131892332)
                controller.statusView()?.visibility = View.VISIBLE
                controller.sendCodeView()?.visibility = View.VISIBLE
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
                controller.startResendTimer(response.resendAfterSec ?: 60)
                codeInput.requestFocus()
                return
            }
            lastResponse = response
            showLoginStep()
        }

        // Code step without the new-password field. It uses the server's sentTo when present and
        // otherwise a masked form of resetLogin.
        fun showEmailCodeSent(response: PasswordResetResponse) {
            codeStep = true
            val codeInput = dialogBinding.codeInput
            dialogBinding.loginSection.visibility = View.GONE
            dialogBinding.codeSection.visibility = View.VISIBLE
            dialogBinding.newPasswordLayout.visibility = View.GONE
            var sentTo = response.sentTo
            if (sentTo == null) {
                val value = resetLogin.trim()
                sentTo = if (value.length == 0) {
                    ""
                } else {
                    // Masks the local part of the address: keeps 1-2 leading characters.
                    val at = value.indexOf('@')
                    val local = if (at >= 0) value.substring(0, at) else value
                    val domain = if (at >= 0) value.substring(at) else ""
                    local.take(if (local.length > 3) 2 else 1) + "***" + domain
                }
            }
            dialogBinding.descriptionText.text = getString(2131889565, sentTo, response.expiresInMin ?: 15)
            controller.onCodeStep()
            codeInput.setText("")
            controller.setServerMessage(null)
            controller.statusView()?.setText(2131889564)
            controller.statusView()?.visibility = View.VISIBLE
            controller.sendCodeView()?.visibility = View.VISIBLE
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
            controller.startResendTimer(response.resendAfterSec ?: 60)
            codeInput.requestFocus()
        }

        // In the code step the login comes from resetLogin, not from the now hidden input field.
        // An empty login sets the field error and stops. The launched coroutine only clears the
        // busy state again.
        fun submitLogin() {
            val currentLogin = if (codeStep) {
                resetLogin
            } else {
                loginInput.text?.toString()?.trim() ?: ""
            }
            if (currentLogin.length == 0) {
                controller.setLoginError(getString(2131892337))
                return
            }
            controller.setLoginError(null)
            controller.setBusy(true)
            lifecycleScope.launch {
                controller.setBusy(false)
            }
        }

        // Reads the login from the input field every time. An empty value sets the field error;
        // otherwise busy is set and the coroutine clears it.
        fun requestCode(resend: Boolean) {
            val currentLogin = loginInput.text?.toString()?.trim() ?: ""
            if (currentLogin.length == 0) {
                controller.setLoginError(getString(2131892337))
                return
            }
            controller.setLoginError(null)
            controller.setBusy(true)
            lifecycleScope.launch {
                controller.setBusy(false)
            }
        }

        // AlertDialog buttons exist only once the dialog is shown, so click listeners are attached
        // here. Replacing the positive button's listener also keeps the dialog open after a click,
        // where the builder's default would dismiss it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { submitLogin() }
            controller.sendCodeView()?.setOnClickListener { requestCode(sendCodeOnShow) }
        }
        // Editing the login after a server reply drops that reply, so the status shown cannot
        // refer to a different login.
        loginInput.doAfterTextChanged {
            if (lastResponse != null) {
                lastResponse = null
                showLoginStepNoCode()
            }
        }
        // Clears the busy state however the dialog is closed.
        dialog.setOnDismissListener { controller.setBusy(false) }
        dialog.show()
    }

    /** Confirmation dialog for the code sent after registration. */
    fun showRegisterCodeDialog(
        request: RegisterRequest,
        response: AuthSessionResponse,
        onCodeEntered: suspend (String) -> Unit,
    ) {
        val dialogBinding = DialogCodeBinding.inflate(layoutInflater)
        // Only the code section is used here; the login comes from the registration request.
        dialogBinding.loginSection.visibility = View.GONE
        dialogBinding.codeSection.visibility = View.VISIBLE
        dialogBinding.newPasswordLayout.visibility = View.GONE
        val dialog = buildCodeDialog(2131892595, dialogBinding)
        // A tap outside no longer closes the dialog; the back key and the cancel button still do.
        dialog.setCanceledOnTouchOutside(false)
        val controller = CodeDialogController(this, dialogBinding, dialog)

        // Uses the server's sentTo, falling back to the registration username, with 15 minutes
        // expiry and a 60-second resend timer when the server sends no values.
        fun showCodeSent(sessionResponse: AuthSessionResponse) {
            dialogBinding.descriptionText.text = getString(
                2131892594,
                sessionResponse.sentTo ?: request.username,
                sessionResponse.expiresInMin ?: 15,
            )
            controller.onCodeStep()
            controller.startResendTimer(sessionResponse.resendAfterSec ?: 60)
        }

        dialog.setOnShowListener {
            showCodeSent(response)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                // The code is trimmed and passed on even when empty; onCodeEntered runs in
                // lifecycleScope, so it stops when the activity is destroyed.
                val code = dialogBinding.codeInput.text?.toString()?.trim() ?: ""
                lifecycleScope.launch { onCodeEntered(code) }
            }
        }
        dialog.setOnDismissListener { controller.setBusy(false) }
        dialog.show()
    }

    /**
     * Runs the request and lets its exception propagate unchanged, in which case markAuthSucceeded
     * is not called. On success the trimmed username is saved with a synchronous commit, except in
     * parent-login-on-child mode, where the child's stored login stays as it is. A blank username
     * is not saved.
     */
    suspend fun callAuthApi(request: suspend () -> AuthSessionResponse): AuthSessionResponse {
        val response = request()
        ApiClient.markAuthSucceeded()
        val username = response.username
        if (!isParentLoginOnChild() && username != null) {
            val trimmed = username.trim().takeIf { it.length > 0 }
            if (trimmed != null) {
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .putString("logged_username", trimmed).commit()
            }
        }
        val baseUrl = ApiClient.currentBaseUrl()
        val endpoint = ApiClient.currentEndpoint()
        Log.i(TAG, "auth_api_ok base=$baseUrl endpoint=$endpoint user=${response.username}")
        return response
    }

    /**
     * HTTP 401 names the host of ApiClient.currentBaseUrl(), or "-" when the URL has no host or
     * cannot be parsed. HTTP 404 on the login screen prefers the server's detail text and falls
     * back to a fixed message. Everything else goes through describeError.
     */
    fun describeAuthError(e: Exception): String {
        if (e is HttpException && e.code() == 401) {
            val host = runCatching { URI(ApiClient.currentBaseUrl()).host?.trim() }.getOrNull() ?: ""
            return getString(2131886268, if (host.isBlank()) "-" else host)
        }
        if (e is HttpException && e.code() == 404 && flow == AuthFlow.LOGIN) {
            val message = describeError(e).trim()
            if (message.isBlank()) {
                return getString(2131886270)
            }
            return message
        }
        return describeError(e)
    }

    /**
     * Same order of cases as describeAuthError, with a different 401 string; handleGoogleAccount
     * uses it.
     */
    fun describeOAuthError(e: Exception): String {
        if (e is HttpException && e.code() == 401) {
            val host = runCatching { URI(ApiClient.currentBaseUrl()).host?.trim() }.getOrNull() ?: ""
            return getString(2131886385, if (host.isBlank()) "-" else host)
        }
        if (e is HttpException && e.code() == 404 && flow == AuthFlow.LOGIN) {
            val message = describeError(e).trim()
            if (message.isBlank()) {
                return getString(2131886270)
            }
            return message
        }
        return describeError(e)
    }

    /**
     * Same order of cases as describeAuthError, with a third 401 string.
     */
    fun describeSocialAuthError(e: Exception): String {
        if (e is HttpException && e.code() == 401) {
            val host = runCatching { URI(ApiClient.currentBaseUrl()).host?.trim() }.getOrNull() ?: ""
            return getString(2131886417, if (host.isBlank()) "-" else host)
        }
        if (e is HttpException && e.code() == 404 && flow == AuthFlow.LOGIN) {
            val message = describeError(e).trim()
            if (message.isBlank()) {
                return getString(2131886270)
            }
            return message
        }
        return describeError(e)
    }

    /** On 404 switches to another server once and repeats the request. */
    suspend fun fetchWlockAccess(): WlockAccessResponse {
        try {
            return ApiClient.api().wlockAccess()
        } catch (e: HttpException) {
            if (e.code() != 404) {
                throw e
            }
            // ServerList.switchAfterNotFound runs on the IO dispatcher. A false result means no
            // other server was taken, so the original 404 is rethrown. A failure of the second
            // request propagates without another switch.
            val switched = withContext(Dispatchers.IO) { ServerList.switchAfterNotFound() }
            if (!switched) {
                throw e
            }
            return ApiClient.api().wlockAccess()
        }
    }

    /**
     * Order of checks: connection-level text first, then the message of a non-HTTP exception, then
     * the server's detail when it differs from the generic fallback, and last a text chosen by
     * status code. Example: HTTP 500 with an empty message and no error body gives a blank
     * describeError result, so the 5xx text with " (host)" is used.
     */
    fun describeServerError(e: Exception): String {
        val connection = describeConnectionError(e)
        if (connection != null && !connection.isBlank()) {
            return connection
        }
        if (e !is HttpException) {
            val message = e.message
            if (message != null && !message.isBlank()) {
                return message
            }
            return getString(2131887970)
        }
        var text = describeError(e).trim()
        val fallback = getString(2131887970)
        if (!text.isBlank() && text != fallback) {
            return text
        }
        // Suffix with the host in parentheses, or empty when the base URL has no host or cannot be
        // parsed.
        val hostSuffix = runCatching {
            val host = URI(ApiClient.currentBaseUrl()).host?.trim() ?: ""
            if (host.isBlank()) "" else " ($host)"
        }.getOrDefault("")
        val code = e.code()
        if (code == 404) {
            text = getString(2131886286)
        } else if (code == 401) {
            text = getString(2131886287)
        } else if (code == 400) {
            text = getString(2131886262)
        } else if (code in 500..599) {
            text = getString(2131886346, hostSuffix)
        } else if (text.isBlank()) {
            text = getString(2131886408, code)
        }
        return text
    }

    /**
     * Offline path: it decides from the stored "user_mode" without calling the server. A mode
     * rejected by isUserModeAllowed stops here. "parent" finishes the activity. "child" finishes
     * in both branches, and logs a session event when the cached has-parent flag is true. Any
     * other value keeps the login form.
     */
    suspend fun navigateFromStoredSessionOffline() {
        showMessage(getString(2131886364))
        val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        val mode = prefs.getString("user_mode", null)
        if (!isUserModeAllowed(mode)) {
            Log.w(TAG, "navigateFromStoredSessionOffline: USER_MODE=$mode не подходит этому APK")
            return
        }
        when (mode) {
            "parent" -> {
                showMessage(getString(2131886366))
                withContext(Dispatchers.Main) { finish() }
            }
            "child" -> {
                showMessage(getString(2131886348))
                if (!prefs.getBoolean("child_has_parent_cached", false)) {
                    withContext(Dispatchers.Main) { finish() }
                } else {
                    withContext(Dispatchers.Main) {
                        logSessionEvent("Auth.navigateFromStoredSessionOffline(child)")
                        finish()
                    }
                }
            }
            else -> {
                Log.w(TAG, "navigateFromStoredSessionOffline: нет USER_MODE, остаёмся на форме входа")
            }
        }
    }

    /**
     * Main post-authentication pipeline. Callers catch its exceptions and show them. /api/me runs
     * on the IO dispatcher; any failure there propagates before anything is stored.
     */
    suspend fun proceedAfterOAuthOrResume() {
        Log.i("Inlo_Flow", "proceedAfterOAuthOrResume: calling /api/me base=" + ApiClient.currentBaseUrl())
        showMessage(getString(2131886363))
        val response: MeResponse = withContext(Dispatchers.IO) { ApiClient.api().me() }
        Log.i(TAG, "api/me ok user=${response.username} role=${response.role} base=${ApiClient.currentBaseUrl()}")
        Log.i("Inlo_Flow", "proceedAfterOAuthOrResume: role=${response.role} user=${response.username}")
        showMessage(getString(2131886362, response.username, response.role))

        val normalizedRole = response.role.trim().lowercase(Locale.ROOT)
        // True for every role except "child", including "parent". Such a role continues only when
        // the launch carried "parent_login_on_child" and the trimmed role equals "parent" ignoring
        // case. Example: " Parent " with the extra set passes; "admin" always goes to
        // handleWrongAppForRole.
        if (normalizedRole == "parent" || normalizedRole != "child") {
            val role = response.role
            if (!intent.getBooleanExtra("parent_login_on_child", false) ||
                !role.trim().equals("parent", ignoreCase = true)
            ) {
                // Restores the backed-up child session before the wrong-role handling clears
                // state.
                if (isParentLoginOnChild()) {
                    abortParentLoginOnChild()
                }
                handleWrongAppForRole(response.role, response.username)
                return
            }
        }
        // A parent login on a child device that returned a child account switches the device to
        // that account. A false result means switchChildAccount has already shown a message and
        // hidden the loading overlay. A true result continues below, so the new child is saved and
        // linked.
        if (isParentLoginOnChild() && response.role != "parent") {
            if (response.role == "child") {
                if (!switchChildAccount(response)) {
                    return
                }
            } else {
                showMessage(getString(2131886373))
                abortParentLoginOnChild()
                withContext(Dispatchers.Main) { showLoading(false) }
                return
            }
        }
        // The parent must own the backed-up child according to adminChildren. Otherwise the server
        // session is logged out and the child backup is restored.
        if (isParentLoginOnChild() && response.role == "parent") {
            if (!isParentOfBackedUpChild()) {
                showMessage(getString(2131886373))
                logoutAndAbort()
                withContext(Dispatchers.Main) { showLoading(false) }
                return
            }
        }

        showMessage(getString(2131886376))
        val username = response.username
        val role = response.role
        val avatarUrl = response.avatarUrl
        val avatarSource = response.avatarSource
        val userIdValue = response.id
        val sharedPreferences = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        val storedUsername = sharedPreferences.getString("logged_username", null)?.trim() ?: ""
        val newUsername = username.trim()
        // Every role except exactly "parent" is stored as "child".
        val mode = if (role == "parent") "parent" else "child"
        val editor = sharedPreferences.edit()
        // Another child account on this device: setup prompts are asked again.
        if (mode == "child" && storedUsername.length > 0 && !storedUsername.equals(newUsername, ignoreCase = true)) {
            // Indices 0..11 of the setup flags are cleared; index 4 maps to the two device-owner
            // keys instead of SetupStepKeys.key(4). Example: stored "anna" and new "Boris" clear
            // all twelve, while "Anna" and "anna" compare equal and clear nothing.
            for (i in 0 until 12) {
                if (i == 4) {
                    editor.putBoolean("setup_never_ask_device_owner", false)
                    editor.putBoolean("setup_never_ask_device_owner_confirmed", false)
                } else {
                    editor.putBoolean(SetupStepKeys.key(i), false)
                }
            }
            editor.remove("child_mic_permission_prompted")
            editor.remove("child_camera_permission_prompted")
            editor.remove("location_permission_prompted")
        }
        // Blank avatar values are stored as null, and putString with null removes the key in
        // SharedPreferences, so an old avatar does not linger.
        editor.putString("user_mode", mode)
            .putString("logged_username", username)
            .putString("user_avatar_url", if (avatarUrl != null && !avatarUrl.isBlank()) avatarUrl else null)
            .putString("user_avatar_source", if (avatarSource != null && !avatarSource.isBlank()) avatarSource else null)
        if (mode == "child") {
            editor.putBoolean("parent_is_superadmin", false)
        }
        // A different user, or a first login with nothing stored, drops the debug-UI unlock keys.
        if (!storedUsername.equals(newUsername, ignoreCase = true)) {
            editor.remove("debug_ui_enabled_until_ms").remove("debug_ui_unlocked")
        }
        // A missing or non-positive id keeps the previously stored user id and its timestamp.
        val userId = userIdValue ?: 0
        if (userId > 0) {
            editor.putInt("inlo_user_id", userId)
                .putLong("inlo_user_id_updated_at_ms", System.currentTimeMillis())
        }
        // commit writes synchronously, so the new mode and user are on disk before the status
        // report and the device linking start.
        editor.commit()
        showMessage(getString(2131886349))

        // A failed status-report request only produces a progress message; the login goes on.
        try {
            DeviceMonitorService.requestImmediateStatusReport(applicationContext)
            showMessage(getString(2131886350))
        } catch (e: Exception) {
            showMessage(getString(2131886351))
        }

        if (response.role == "child") {
            showMessage(getString(2131886357))
            // For a child, linking the device is required. On any failure but the screen closing,
            // the stored session is wiped and an IOException ends the login with the summary text.
            try {
                withContext(Dispatchers.IO) { ApiClient.api().linkChildDevice(response.id) }
                showMessage(getString(2131886358))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "linkChildDevice (inlo_user_id) failed, блокируем завершение входа", e)
                // Detailed text by status. For 409 with header X-Relink-Refused equal to
                // "parent_phone", the owner comes from X-Relink-Owner, URL-decoded as UTF-8 and
                // trimmed; for example "A%20B" becomes "A B". A value that fails to decode or is
                // empty gives the text without an owner.
                val details: String = if (e is HttpException) {
                    val code = e.code()
                    if (code == 400) {
                        getString(2131886398)
                    } else if (code == 401) {
                        getString(2131886399)
                    } else if (code == 403) {
                        getString(2131886400)
                    } else if (code == 404) {
                        getString(2131886401)
                    } else if (code == 409) {
                        val errorResponse = e.response()
                        if (errorResponse?.headers()?.get("X-Relink-Refused") == "parent_phone") {
                            val owner = errorResponse.headers()?.get("X-Relink-Owner")
                                ?.let { raw -> runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrNull() }
                                ?.trim()
                                ?.takeIf { it.length > 0 }
                            if (owner != null) getString(2131886404, owner) else getString(2131886403)
                        } else {
                            getString(2131886402)
                        }
                    } else if (code == 422) {
                        getString(2131886405)
                    } else if (code in 500..599) {
                        getString(2131886406, code)
                    } else {
                        val described = describeError(e)
                        getString(2131886407, code, if (described.isBlank()) "HTTP $code" else described)
                    }
                } else {
                    describeError(e)
                }
                // Short summary by status, used as the exception message below; non-HTTP errors
                // get one generic text.
                var summary: String = if (e is HttpException) {
                    val code = e.code()
                    if (code == 401) {
                        getString(2131886390)
                    } else if (code == 403) {
                        getString(2131886391)
                    } else if (code == 404) {
                        getString(2131886392)
                    } else if (code == 409) {
                        if (e.response()?.headers()?.get("X-Relink-Refused") == "parent_phone") {
                            getString(2131886394)
                        } else {
                            getString(2131886393)
                        }
                    } else if (code in 500..599) {
                        getString(2131886395)
                    } else {
                        getString(2131886397)
                    }
                } else {
                    getString(2131886396)
                }
                // Lets showError offer the pair-code button after the thrown IOException reaches
                // the caller's catch block.
                pairCodeMode = e is HttpException && e.code() == 409
                // Removes the keys written above, plus the cached has-parent flag. apply writes
                // asynchronously; ApiClient.clearSession then drops the network session.
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .remove("user_mode")
                    .remove("logged_username")
                    .remove("user_avatar_url")
                    .remove("user_avatar_source")
                    .remove("inlo_user_id")
                    .remove("inlo_user_id_updated_at_ms")
                    .remove("child_has_parent_cached")
                    .remove("child_has_parent_cached_at_ms")
                    .apply()
                ApiClient.clearSession()
                showMessage(getString(2131886359, details))
                // For 409 the summary stays short; otherwise it is merged with the username and
                // the detailed text.
                if (!pairCodeMode) {
                    summary = getString(2131886278, response.username, details, summary)
                }
                // The caller passes this through describeAuthError to describeError.
                // describeConnectionError finds no network cause in a plain IOException, so the
                // summary itself becomes the error text shown.
                throw IOException(summary)
            }
        }

        // Parent device linking is not required. The device id is the model with spaces replaced
        // by underscores, then "_" and ANDROID_ID. Example: "Pixel 7" with id "abc" gives
        // "Pixel_7_abc"; a null ANDROID_ID gives "unknown".
        if (response.role == "parent") {
            val preferences = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            val androidId = Settings.Secure.getString(contentResolver, "android_id")
            val deviceId = Build.MODEL.replace(" ", "_") + "_" + (androidId ?: "unknown")
            try {
                withContext(Dispatchers.IO) { ApiClient.api().linkParentDevice(deviceId) }
            } catch (e: Exception) {
                val parentId = response.id
                // A 409 for a known parent id is recorded with the device id and a timestamp;
                // other failures are only logged.
                if (parentId != null && parentId > 0 && e is HttpException && e.code() == 409) {
                    preferences.edit()
                        .putInt("parent_link_409_uid", parentId)
                        .putString("parent_link_409_device", deviceId)
                        .putLong("parent_link_409_at_ms", System.currentTimeMillis())
                        .apply()
                }
                Log.w(TAG, "linkParentDevice failed, продолжаем вход", e)
            }
        }

        // A sync is requested before navigation; navigateFromRole then finishes the activity or
        // propagates its own errors.
        SyncScheduler.requestSync(applicationContext, "auth_proceed")
        navigateFromRole(response.role)
    }

    /**
     * Entries are separated by newlines. Each line is the timestamp, two spaces and the message.
     */
    fun appendLog(message: String) {
        val ts = timeFormat.format(Date())
        val sb = logBuilder
        if (sb.length > 0) sb.append('\n')
        sb.append(ts).append("  ").append(message)
    }

    /**
     * Parent registration needs no login. Otherwise a null result from readLoginInput counts as
     * missing and shows an error.
     */
    fun hasLoginInput(): Boolean {
        if (isParentMode || readLoginInput() != null) {
            return true
        }
        showError(getString(2131886260))
        return false
    }

    /**
     * Resets the error panel and pairCodeMode. It runs at the start of each sign-in attempt, on
     * login text changes and from the panel's buttons.
     */
    fun hideAuthButtons() {
        pairCodeMode = false
        binding.errorPanel.pairCodeButton.visibility = View.GONE
        binding.errorPanel.messageText.visibility = View.GONE
        binding.errorPanel.detailsText.visibility = View.GONE
        binding.errorPanel.detailsText.text = ""
        binding.errorPanel.actionButton.visibility = View.GONE
    }

    /**
     * For non-HTTP errors it tries connection text, then the exception message, then the generic
     * string. For HttpException it reads the error body once, because string() consumes it. A JSON
     * object goes to parseErrorDetail, other JSON gives the HTTP message, and a parse failure
     * gives the message, or else the raw body, or the generic string when the body is blank.
     */
    fun describeError(e: Exception): String {
        if (e !is HttpException) {
            val connection = describeConnectionError(e)
            if (connection != null && !connection.isBlank()) {
                return connection
            }
            val message = e.message
            if (message != null && !message.isBlank()) {
                return message
            }
            return getString(2131887970)
        }
        val message: String? = e.message()
        val errorBody = e.response()?.errorBody()
        if (errorBody != null) {
            val body = errorBody.string()
            try {
                val json = JsonParser.parseString(body)
                if (json is JsonObject) {
                    return parseErrorDetail(json.asJsonObject)
                }
                return e.message() ?: getString(2131887970)
            } catch (ex: Exception) {
                return message ?: (if (body.isBlank()) getString(2131887970) else body)
            }
        }
        return message ?: getString(2131887970)
    }

    /**
     * True while the launch carried the parent-login extra and no child-account switch has
     * finished.
     */
    fun isParentLoginOnChild(): Boolean =
        intent.getBooleanExtra("parent_login_on_child", false) && !childSwitchDone

    /**
     * With neither a backup id above 0 nor a backup username, it returns false without a network
     * call. Otherwise a child of the parent matches by id or by trimmed username ignoring case.
     * Any request failure counts as false.
     */
    suspend fun isParentOfBackedUpChild(): Boolean {
        val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        val backupUserId = prefs.getInt("child_session_backup_inlo_user_id", 0)
        val backupUsername = prefs.getString("child_session_backup_username", null)?.trim() ?: ""
        if (backupUserId <= 0 && backupUsername.length == 0) return false
        return try {
            val children = withContext(Dispatchers.IO) { ApiClient.api().adminChildren() }.children
            children.any { child ->
                (backupUserId > 0 && child.id == backupUserId) ||
                    (backupUsername.length > 0 && child.username?.trim().equals(backupUsername, ignoreCase = true))
            }
        } catch (e: Exception) {
            Log.w(TAG, "isParentOfBackedUpChild: не удалось проверить детей родителя", e)
            false
        }
    }

    /** Child mode always fits; parent mode only while a child session backup exists. */
    fun isUserModeAllowed(mode: String?): Boolean {
        // Trace: "child" gives true; "parent" gives true only with a non-blank child backup
        // username; null or any other value gives false.
        if (mode == "parent" || mode != "child") {
            if (mode == "parent") {
                val backup = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
                    .getString("child_session_backup_username", null)
                if (backup != null && !backup.isBlank()) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * The parent branch fetches access on the IO dispatcher; its errors propagate to the caller.
     * The superadmin flag is stored, and the activity finishes whether or not access was granted.
     * Any other role, null included, takes the child branch.
     */
    suspend fun navigateFromRole(role: String?) {
        if (role == "parent") {
            showMessage(getString(2131886354))
            val access = withContext(Dispatchers.IO) { fetchWlockAccess() }
            try {
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .putBoolean("parent_is_superadmin", access.isSuperadmin).apply()
            } catch (_: Throwable) {
            }
            if (!access.hasAccess) {
                showMessage(getString(2131886355))
                showMessage(getString(2131886365))
            } else {
                showMessage(getString(2131886356))
                showMessage(getString(2131886366))
            }
            withContext(Dispatchers.Main) { finish() }
            return
        }
        showMessage(getString(2131886348))
        try {
            // The has-parent answer is cached with a timestamp, and
            // navigateFromStoredSessionOffline reads it later. When the request fails, the cached
            // value decides instead; in every branch the activity finishes.
            val status = withContext(Dispatchers.IO) { ApiClient.api().childParentsStatus() }
            try {
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .putBoolean("child_has_parent_cached", status.hasParent)
                    .putLong("child_has_parent_cached_at_ms", System.currentTimeMillis())
                    .apply()
            } catch (_: Throwable) {
            }
            if (!status.hasParent) {
                withContext(Dispatchers.Main) { finish() }
                return
            }
        } catch (e: Exception) {
            if (!getSharedPreferences("inlo_prefs", MODE_PRIVATE).getBoolean("child_has_parent_cached", false)) {
                withContext(Dispatchers.Main) { finish() }
                return
            }
        }
        withContext(Dispatchers.Main) {
            logSessionEvent("Auth.navigateFromRole(child)")
            finish()
        }
    }

    /**
     * Walks the cause chain from the outer exception inward. An SSLException, or a message
     * containing "Chain validation failed", gives TLS text. UnknownHostException gives name-lookup
     * text. A socket timeout or ConnectException gives connection text. Other causes are skipped,
     * and null means no cause matched.
     */
    fun describeConnectionError(e: Exception): String? {
        var error: Throwable? = e
        val host = runCatching { URI(ApiClient.currentBaseUrl()).host?.trim() }.getOrNull() ?: ""
        val hostSuffix = if (host.length > 0) getString(2131886410, host) else ""
        while (error != null) {
            val message = error.message?.trim() ?: ""
            if (error !is SSLException && !message.contains("Chain validation failed", ignoreCase = true)) {
                if (error is UnknownHostException) {
                    return getString(2131886409, hostSuffix)
                }
                if (error !is SocketTimeoutException && error !is ConnectException) {
                    error = error.cause
                    continue
                }
                return getString(2131886413, hostSuffix)
            }
            // TLS failure: suggest another server if one is configured.
            val candidates = ServerList.candidateUrls().map { ServerList.normalize(it) }
            // The alternative is the first normalized candidate URL that does not contain the
            // current host; when the current host is empty, the first candidate is taken.
            val alternative = candidates.firstOrNull { host.length == 0 || !it.contains(host, ignoreCase = true) }
            var alternativeHost: String? = null
            if (alternative != null) {
                val candidateHost = URI(alternative).host
                if (candidateHost != null && !candidateHost.isBlank()) {
                    alternativeHost = candidateHost
                }
            }
            // The hint is added only when the alternative host exists and differs from the current
            // one; otherwise it is an empty string.
            val hint = if (alternativeHost != null && !alternativeHost.isBlank() && alternativeHost != host) {
                getString(2131886412, alternativeHost)
            } else {
                ""
            }
            return getString(2131886411, hostSuffix, hint)
        }
        return null
    }

    /**
     * Theme 0 uses the activity's default alert dialog theme. Both buttons get null listeners;
     * callers attach the positive action in an OnShowListener.
     */
    fun buildCodeDialog(titleRes: Int, dialogBinding: DialogCodeBinding): AlertDialog {
        val builder = AlertDialog.Builder(this, 0)
        builder.setTitle(titleRes)
        val configured = builder.setView(dialogBinding.root).setPositiveButton(2131892344, null)
        return configured.setNegativeButton(android.R.string.cancel, null).create()
    }

    /**
     * With a non-blank idToken it logs the mode flags, clears the overlay flag, shows loading and
     * runs proceedAfterOAuthOrResume; the token is not passed on from here. A missing token shows
     * the debug report and ends external auth.
     */
    fun handleGoogleAccount(account: GoogleSignInAccount?) {
        val idToken = account?.idToken
        if (idToken != null && !idToken.isBlank()) {
            val flags = getModeFlags()
            appendLog(
                "Режим Google: loginOnly=${flags.loginOnly}, registerAsParent=${flags.registerAsParent}, " +
                    "registerAsChild=${flags.registerAsChild}",
            )
            hideGoogleOverlay()
            showLoading(true)
            logSessionEvent(getString(2131886353))
            lifecycleScope.launch {
                try {
                    proceedAfterOAuthOrResume()
                } catch (e: Exception) {
                    showLoading(false)
                    showError(describeOAuthError(e))
                }
            }
            return
        }
        appendLog("idToken пустой при полученном аккаунте (проверьте Web Client ID и SHA-1 в Cloud Console)")
        showGoogleDebugInfo(getString(2131886271))
        Log.w(TAG, "Google account ok but idToken is null (проверьте Web Client ID и SHA-1 в Cloud Console)")
        hideGoogleOverlay()
        ApiClient.endExternalAuth()
    }

    /**
     * Unknown providers are shown by their raw id, and null becomes an empty string.
     */
    fun providerDisplayName(provider: String?): String = when (provider) {
        "vk" -> getString(2131892342)
        "yandex" -> getString(2131892343)
        "google" -> getString(2131892341)
        else -> provider ?: ""
    }

    fun readLoginInput(): String? = LoginNormalizer.normalize(binding.loginInput.text?.toString() ?: "")

    /**
     * A position outside the list, such as -1 when nothing is selected, falls back to "RU".
     */
    fun selectedCountryCode(): String =
        countryCodes.getOrNull(binding.countrySpinner.selectedItemPosition) ?: "RU"

    fun isRegisterFlow(): Boolean = flow == AuthFlow.REGISTER &&
        binding.termsCheckBox.isChecked

    /**
     * Both branches do the same thing. The local session is cleared (clearLocalSession does
     * nothing in parent-login-on-child mode), the message is logged, loading is hidden and the
     * error is shown on the main thread.
     */
    suspend fun handleWrongAppForRole(role: String?, username: String?) {
        if (role == "parent") {
            clearLocalSession("wrong_app_for_role_$role")
            showMessage(getString(2131886388))
            withContext(Dispatchers.Main) {
                showLoading(false)
                showError(getString(2131886388))
            }
            return
        }
        clearLocalSession("wrong_app_for_role_$role")
        val messageRes = 2131886388
        showMessage(getString(messageRes))
        withContext(Dispatchers.Main) {
            showLoading(false)
            showError(getString(messageRes))
        }
    }

    /**
     * Child registration cannot go past a step without a login; the form is sent back to step 2,
     * and false blocks the step change.
     */
    fun canProceedRegister(): Boolean {
        if (flow == AuthFlow.REGISTER && !isParentMode && !hasLoginInput()) {
            if (registerStep != 2) setRegisterStep(2)
            return false
        }
        return true
    }

    fun isTermsAccepted(): Boolean {
        if (binding.termsCheckBox.isChecked) return true
        showError(getString(2131886312))
        return false
    }

    /**
     * CHOICE and LOGIN give the same flags. REGISTER gives one of two sets depending on
     * isParentMode.
     */
    fun getModeFlags(): AuthModeFlags {
        return when (flow) {
            AuthFlow.CHOICE -> AuthModeFlags(true, false, false)
            AuthFlow.LOGIN -> AuthModeFlags(true, false, false)
            AuthFlow.REGISTER -> {
                if (isParentMode) AuthModeFlags(false, true, false)
                else AuthModeFlags(false, false, true)
            }
        }
    }

    /**
     * Stores the choice and restyles both cards. Stroke widths come from density and are at least
     * 2 and 1 pixels; for example, density 2.75 gives 5 px selected and 2 px unselected.
     */
    fun applyRoleCards(isParentMode: Boolean) {
        this.isParentMode = isParentMode
        val selectedStroke = getColor(2131100486)
        val unselectedStroke = getColor(2131100510)
        val selectedBg = getColor(2131100487)
        val unselectedBg = getColor(2131099682)
        val selectedStrokeWidth = (resources.displayMetrics.density * 2f).toInt().coerceAtLeast(2)
        val unselectedStrokeWidth = (resources.displayMetrics.density * 1f).toInt().coerceAtLeast(1)
        val isChild = !isParentMode
        binding.childRoleCard.strokeColor = if (isChild) selectedStroke else unselectedStroke
        binding.childRoleCard.strokeWidth = if (isChild) selectedStrokeWidth else unselectedStrokeWidth
        binding.childRoleCard.setCardBackgroundColor(if (isChild) selectedBg else unselectedBg)
        binding.parentRoleCard.strokeColor = if (isParentMode) selectedStroke else unselectedStroke
        binding.parentRoleCard.strokeWidth = if (isParentMode) selectedStrokeWidth else unselectedStrokeWidth
        binding.parentRoleCard.setCardBackgroundColor(if (isParentMode) selectedBg else unselectedBg)
        updateRegisterHints()
    }

    fun showChoiceScreen() {
        flow = AuthFlow.CHOICE
        binding.subtitleText.text = getString(2131886380, getString(2131886249))
        binding.headerText.setText(2131886258)
        binding.registerHeader.visibility = View.GONE
        binding.choiceLayout.visibility = View.VISIBLE
        binding.loginLayout.visibility = View.GONE
        binding.registerLayout.visibility = View.GONE
        supportActionBar?.hide()
        hideStatusView()
    }

    /**
     * pairCodeMode is read here once: the pair-code button and its tracking event appear only for
     * a 409 link failure, then the flag resets. The scroll is posted so it runs after the panel
     * has been laid out.
     */
    fun showError(message: String) {
        binding.errorPanel.messageText.text = message
        binding.errorPanel.messageText.visibility = View.VISIBLE
        binding.errorPanel.detailsText.visibility = View.GONE
        binding.errorPanel.detailsText.text = ""
        binding.errorPanel.actionButton.visibility = View.VISIBLE
        binding.errorPanel.pairCodeButton.visibility = if (pairCodeMode) View.VISIBLE else View.GONE
        if (pairCodeMode) {
            binding.errorPanel.pairCodeButton.setText(2131890118)
            FlowEvents.track("android_flow", TAG, "link_child_409_pair_code_shown", null)
        }
        pairCodeMode = false
        binding.scrollView.post {
            binding.scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    fun finishGoogleFailure(userMessage: String) {
        appendLog("Итог: вход не завершён ($userMessage)")
        showGoogleDebugInfo(getString(2131886273))
        ApiClient.endExternalAuth()
        hideGoogleOverlay()
    }

    /**
     * Builds a report from the sign-in trace and a snapshot of the environment and logs it at
     * error level. The error panel shows only a generic message, with details hidden and no action
     * button.
     */
    fun showGoogleDebugInfo(userMessage: String) {
        val sb = StringBuilder(
            "=== Google Sign-In: технические подробности ===\n" +
                "(можно выделить или скопировать кнопкой «Скопировать ошибку»)\n",
        )
        if (logBuilder.length > 0) {
            sb.append("\n--- ход входа ---\n")
            sb.append(logBuilder)
            sb.append('\n')
        }
        sb.append("\n--- среда на момент ошибки ---\n")
        val env = StringBuilder()

        val baseUrlRaw = runCatching { ApiClient.currentBaseUrl() }
        val baseUrlError = baseUrlRaw.exceptionOrNull()
        // A failure to read the base URL is shown in the report with its exception message instead
        // of aborting the report.
        val baseUrl = if (baseUrlError != null) "— (${baseUrlError.message})" else baseUrlRaw.getOrNull()
        val webClientId = getString(2131887890).trim()

        env.append("Устройство: " + Build.MANUFACTURER + " " + Build.MODEL).append('\n')
        env.append("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")").append('\n')

        var appLabel = "?"
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            @Suppress("DEPRECATION")
            val code: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode
            appLabel = "${pi.versionName ?: "?"} ($code)"
        } catch (_: Exception) {
        }
        env.append("Приложение: $appLabel, пакет $packageName").append('\n')

        var gmsLabel = "не установлены"
        try {
            val pi = packageManager.getPackageInfo("com.google.android.gms", 0)
            @Suppress("DEPRECATION")
            val code: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode
            gmsLabel = "${pi.versionName ?: "?"} ($code)"
        } catch (_: PackageManager.NameNotFoundException) {
        }
        env.append("Google Play Services: $gmsLabel").append('\n')
        val availability = GoogleApiAvailability.getInstance()
        val gmsStatus = availability.isGooglePlayServicesAvailable(this)
        // Status 0 is ConnectionResult.SUCCESS; any other code is shown with its error string.
        val gmsAvailable = if (gmsStatus == 0) {
            "SUCCESS"
        } else {
            "${availability.getErrorString(gmsStatus)} (код $gmsStatus)"
        }
        env.append("Доступность GMS: $gmsAvailable").append('\n')
        env.append("Сервер (base URL): $baseUrl").append('\n')
        // Masked with maskLogin, so the report never holds the full client id.
        env.append("Web Client ID: ${maskLogin(webClientId)}").append('\n')
        env.append("Режим на форме: flow=$flow, registerStep=$registerStep, parent=$isParentMode").append('\n')
        env.append("Флаг внешнего Google-UI: ${ExternalAuthUi.inProgress}").append('\n')

        val report = sb.append(env.toString().trimEnd()).toString().trim()
        Log.e(TAG, "Google Sign-In failure: $userMessage\n$report")
        binding.errorPanel.messageText.text = getString(2131886269)
        binding.errorPanel.detailsText.text = ""
        binding.errorPanel.messageText.visibility = View.VISIBLE
        binding.errorPanel.detailsText.visibility = View.GONE
        binding.errorPanel.actionButton.visibility = View.GONE
        binding.scrollView.post {
            binding.scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    fun showLoginScreen() {
        flow = AuthFlow.LOGIN
        binding.subtitleText.text = getString(2131886380, getString(2131886249))
        binding.headerText.setText(2131886285)
        binding.registerHeader.visibility = View.GONE
        binding.choiceLayout.visibility = View.GONE
        binding.loginLayout.visibility = View.VISIBLE
        binding.registerLayout.visibility = View.GONE
        supportActionBar?.hide()
        hideStatusView()
    }

    /**
     * Does nothing outside parent-login-on-child mode or without a backup username. Otherwise it
     * suspends until ChildSessionBackup.restore reports completion through its callback.
     */
    suspend fun abortParentLoginOnChild() {
        if (isParentLoginOnChild()) {
            val username = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
                .getString("child_session_backup_username", null)
            if (!(username == null || username.isBlank())) {
                Log.i(TAG, "abortParentLoginOnChildFailed: restore child session backup")
                suspendCancellableCoroutine<Unit> { cont ->
                    ChildSessionBackup.restore(this) { cont.resume(Unit) }
                }
            }
        }
    }

    /**
     * Exposed to Java as applyRegisterStep. The step is clamped, so 0 becomes 1 and 4 becomes 3;
     * layouts, dot sizes (10 dp active, 8 dp inactive), header, descriptions and buttons all
     * follow the clamped value.
     */
    @JvmName("applyRegisterStep")
    fun setRegisterStep(step: Int) {
        val total = maxRegisterSteps
        registerStep = step.coerceIn(1, total)
        binding.stepCounterText.text = getString(2131886327, registerStep, total)
        binding.registerStep1Layout.visibility = if (registerStep == 1) View.VISIBLE else View.GONE
        binding.registerStep2Layout.visibility = if (registerStep == 2) View.VISIBLE else View.GONE
        binding.registerStep3Layout.visibility = if (registerStep == 3) View.VISIBLE else View.GONE
        val current = registerStep
        listOf(binding.stepDot1, binding.stepDot2, binding.stepDot3).forEachIndexed { index, dot ->
            val active = index + 1 == current
            dot.setBackgroundResource(if (active) ru.welleria.app.R.drawable.alt_step_dot_active else ru.welleria.app.R.drawable.alt_step_dot_inactive)
            val size = ((if (active) 10f else 8f) * resources.displayMetrics.density).toInt()
            val params = dot.layoutParams
            params.width = size
            params.height = size
            dot.layoutParams = params
        }
        binding.headerText.text = getString(2131886327, registerStep, total)
        binding.stepDescriptionText.text = when (registerStep) {
            1 -> getString(2131886329)
            2 -> getString(2131886332)
            else -> getString(2131886333)
        }
        binding.registerPrevButton.text = if (registerStep == 1) getString(2131886245) else getString(2131886315)
        // On the last step the next button is replaced by the finish button.
        val isFinal = registerStep == total
        binding.registerNextButton.visibility = if (isFinal) View.GONE else View.VISIBLE
        binding.registerFinishButton.visibility = if (isFinal) View.VISIBLE else View.GONE
        updateSocialVisibility()
        binding.registerStepsLayout.visibility = View.VISIBLE
        // Step 1 restyles the role cards, step 2 refreshes the hints, and step 3 builds the review
        // text from the trimmed name.
        if (registerStep == 1) {
            applyRoleCards(isParentMode)
        } else if (registerStep == 2) {
            updateRegisterHints()
        }
        if (registerStep == 3) {
            val name = binding.registerNameInput.text?.toString()?.trim() ?: ""
            binding.registerReviewText.text = if (isParentMode) {
                getString(2131886335, name)
            } else {
                getString(2131886334, name)
            }
        }
        binding.scrollView.post {
            binding.scrollView.fullScroll(View.FOCUS_UP)
        }
    }

    fun showLoading(loading: Boolean) {
        binding.progressOverlay.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * An empty client id string shows a toast and changes no state. The trace is reset before this
     * attempt's entries are added.
     */
    fun startGoogleSignIn() {
        hideAuthButtons()
        val clientId = getString(2131887890).trim()
        if (clientId.length == 0) {
            Toast.makeText(this, 2131886275, Toast.LENGTH_LONG).show()
            return
        }
        logBuilder.setLength(0)
        appendLog("Нажата кнопка «Войти через Google»")
        appendLog("Web Client ID: " + maskLogin(clientId))

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(this, gso)
        // The external-auth state set here is cleared through hideGoogleOverlay() when the result
        // arrives, and on every failure path also through ApiClient.endExternalAuth().
        ExternalAuthUi.inProgress = true
        ApiClient.beginExternalAuth()
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)
        appendLog("Сброс локальной сессии Google (signOut)…")
        // Signing out first stops the SDK from reusing a cached account. The sign-in intent is
        // launched when signOut completes, whether or not it succeeded.
        client.signOut().addOnCompleteListener {
            googleSignInLauncher.launch(client.signInIntent)
        }
    }

    /**
     * Unknown or null providers are ignored.
     */
    fun startSocialLogin(provider: String?) {
        when (provider) {
            "vk" -> startVkLogin()
            "yandex" -> startYandexLogin()
            "google" -> startGoogleSignIn()
        }
    }

    /**
     * Requires a non-empty VK string resource. VKID.init runs once per process, guarded by
     * vkSdkInitialized; an init failure shows a toast and starts nothing. External auth begins
     * only after init succeeds, and the email scope is requested.
     */
    fun startVkLogin() {
        hideAuthButtons()
        if (getString(2131893079).trim().length != 0) {
            if (!vkSdkInitialized) {
                try {
                    VKID.init(applicationContext)
                    vkSdkInitialized = true
                } catch (t: Throwable) {
                    Log.w(TAG, "VK ID SDK init failed", t)
                    Toast.makeText(this, 2131886383, Toast.LENGTH_LONG).show()
                    return
                }
            }
            ExternalAuthUi.inProgress = true
            ApiClient.beginExternalAuth()
            DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)
            val params = VKIDAuthParams.Builder()
            params.scopes = setOf("email")
            VKID.instance.authorize(this, vkAuthCallback, params.build())
            return
        }
        Toast.makeText(this, 2131886383, Toast.LENGTH_LONG).show()
    }

    /**
     * Without a registered launcher it shows a toast. Otherwise it marks external auth as running
     * before the Yandex screen opens; the result handler in onCreate ends it.
     */
    fun startYandexLogin() {
        hideAuthButtons()
        val launcher = yandexLauncher
        if (launcher == null) {
            Toast.makeText(this, 2131886415, Toast.LENGTH_LONG).show()
            return
        }
        ExternalAuthUi.inProgress = true
        ApiClient.beginExternalAuth()
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)
        launcher.launch(YandexAuthLoginOptions())
    }

    /**
     * Parent registration hides the login field and uses the parent hint and label for the name
     * field.
     */
    fun updateRegisterHints() {
        binding.registerLoginLayout.visibility = if (isParentMode) View.GONE else View.VISIBLE
        binding.registerNameLayout.hint = getString(if (isParentMode) 2131886318 else 2131886381)
        binding.registerNameLabel.setText(if (isParentMode) 2131886331 else 2131886330)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the SplashScreen library
        // requires.
        installSplashScreen()
        StartupTrace.mark("AuthActivity.onCreate start")
        super.onCreate(savedInstanceState)
        LaunchFlags.autoNavigated = false
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The Yandex launcher is registered during onCreate, before the activity starts, and only
        // when its client id string is non-empty. An SDK exception is logged and leaves
        // yandexLauncher null.
        if (getString(2131893225).trim().length != 0) {
            try {
                yandexLauncher = registerForActivityResult(
                    YandexAuthSdk.create(YandexAuthOptions(this)).contract,
                ) { result ->
                    when (result) {
                        is YandexAuthResult.Success -> {
                            hideGoogleOverlay()
                            startLoginFlow()
                        }
                        is YandexAuthResult.Failure -> {
                            Log.w(TAG, "Yandex Login failed", result.exception)
                            ApiClient.endExternalAuth()
                            hideGoogleOverlay()
                        }
                        YandexAuthResult.Cancelled -> {
                            ApiClient.endExternalAuth()
                            hideGoogleOverlay()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Yandex Login SDK init failed", e)
            }
        }
        supportActionBar?.setTitle(getString(2131886380, getString(2131886249)))
        isParentMode = false
        binding.childModeButton.visibility = View.VISIBLE
        binding.parentModeButton.visibility = View.VISIBLE
        binding.childModeButton.setOnClickListener {
            flow = AuthFlow.REGISTER
            setRegisterStep(1)
        }
        binding.childRoleCard.visibility = View.VISIBLE
        binding.parentRoleCard.visibility = View.GONE
        binding.topBanner.visibility = View.GONE
        binding.loginInput.doAfterTextChanged { hideAuthButtons() }
        binding.backButton.setOnClickListener { showChoiceScreen() }
        binding.registerButton.setOnClickListener { startLoginFlow() }
        binding.loginButton.setOnClickListener { showLoginScreen() }
        binding.loginSubmitButton.setOnClickListener { startLoginFlow() }
        binding.loginForgotPassword.setOnClickListener { showPasswordResetDialog(readLoginInput() ?: "", null, false) }
        binding.pairCodeButton.visibility = View.GONE
        binding.pairCodeButton.setOnClickListener { showChoiceScreen() }
        binding.errorPanel.pairCodeButton.setOnClickListener { hideAuthButtons() }
        binding.yandexButton.setOnClickListener { startYandexLogin() }
        binding.forgotPasswordButton.setOnClickListener { startVkLogin() }
        binding.vkButton.setOnClickListener { startGoogleSignIn() }
        if (restrictedRegion) {
            binding.googleButton.visibility = View.GONE
        }
        binding.googleButton.setOnClickListener { startGoogleSignIn() }
        binding.termsButton.setOnClickListener { startSocialLogin("yandex") }
        binding.privacyButton.setOnClickListener { startSocialLogin("vk") }
        binding.registerPrevButton.setOnClickListener {
            if (registerStep == 1) showChoiceScreen() else setRegisterStep(registerStep - 1)
        }
        // Labels for the spinner, in the same order as countryCodes: "XX" uses its own string, the
        // others use the localized country name.
        val names = countryCodes.map { code ->
            if (code == "XX") getString(2131886317) else Locale("", code).displayCountry
        }
        val spAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.countrySpinner.adapter = spAdapter
        // Example: a SIM ISO of "kz" becomes "KZ" and selects index 1. A missing or unlisted ISO
        // gives -1, which falls back to index 0 ("RU").
        val simIso = runCatching {
            (getSystemService("phone") as? TelephonyManager)?.simCountryIso?.uppercase()
        }.getOrNull()
        val simIndex = countryCodes.indexOf(simIso)
        binding.countrySpinner.setSelection(if (simIndex < 0) 0 else simIndex)
        binding.countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateSocialVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        binding.childRoleCard.setOnClickListener { applyRoleCards(false) }
        binding.parentRoleCard.setOnClickListener { applyRoleCards(true) }
        binding.registerNextButton.setOnClickListener {
            if (canProceedRegister()) setRegisterStep(registerStep + 1)
        }
        binding.registerFinishButton.setOnClickListener {
            if (isTermsAccepted()) startLoginFlow()
        }
        binding.haveAccountButton.setOnClickListener { showLoginScreen() }
        binding.registerGoogleButton.setOnClickListener { startGoogleSignIn() }
        binding.registerCancelButton.setOnClickListener { showChoiceScreen() }
        binding.registerBackButton.setOnClickListener { setRegisterStep(registerStep - 1) }
        binding.errorPanel.actionButton.setOnClickListener { hideAuthButtons() }
        if (intent.getBooleanExtra("parent_login_on_child", false)) {
            // Keeps the child session so it can be restored if the parent login is abandoned.
            val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            // Cookies come from the web cookie manager when available, otherwise from the cookie
            // jar; a missing result or an exception stores an empty string.
            val baseUrl = ApiClient.currentBaseUrl().trimEnd('/')
            val cookies = try {
                val manager = SessionCookies.webCookieManager()
                (if (manager != null) SessionCookies.cookiesFor(manager, baseUrl) else CookieJarStore.cookieHeader(baseUrl))
                    ?: ""
            } catch (e: Exception) {
                ""
            }
            // Written with a synchronous commit before the login screen appears. Defaults are ""
            // for the username, "child" for the mode and 0 for the id.
            prefs.edit()
                .putString("child_session_backup_username", prefs.getString("logged_username", ""))
                .putString("child_session_backup_mode", prefs.getString("user_mode", "child"))
                .putString("child_session_backup_cookies", cookies)
                .putInt("child_session_backup_inlo_user_id", prefs.getInt("inlo_user_id", 0))
                .putLong(
                    "child_session_backup_inlo_user_id_updated_at_ms",
                    prefs.getLong("inlo_user_id_updated_at_ms", 0L),
                )
                .commit()
            binding.choiceLayout.visibility = View.GONE
            showLoginScreen()
            Toast.makeText(this, 2131886306, Toast.LENGTH_LONG).show()
            // Back first restores the child backup and only then finishes, so leaving the parent
            // login returns the device to the child session.
            onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        lifecycleScope.launch {
                            abortParentLoginOnChild()
                            finish()
                        }
                    }
                },
            )
        } else {
            showChoiceScreen()
        }
        // Resumes a stored session on launch: when user_mode is stored and this is not a parent
        // login on a child device, the post-auth pipeline runs again. Errors only hide the loading
        // overlay.
        lifecycleScope.launch {
            if (!intent.getBooleanExtra("parent_login_on_child", false) && getSharedPreferences("inlo_prefs", MODE_PRIVATE).getString("user_mode", null) != null) {
                showLoading(true)
                try {
                    proceedAfterOAuthOrResume()
                } catch (e: Exception) {
                    showLoading(false)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val current: Intent? = getIntent()
        // A new intent keeps the parent-login extra when the current launch had it, no switch has
        // happened and a backup username exists. The extra is written onto the incoming intent
        // before setIntent replaces the old one.
        if (current != null && current.getBooleanExtra("parent_login_on_child", false) && !childSwitchDone) {
            val backup = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
                .getString("child_session_backup_username", null)
            if (backup != null && !backup.isBlank()) {
                intent.putExtra("parent_login_on_child", true)
            }
        }
        setIntent(intent)
        // A launcher relaunch (MAIN with category LAUNCHER) resets LaunchFlags.autoNavigated.
        val isRelaunch = intent.action == "android.intent.action.MAIN" &&
            intent.categories?.contains("android.intent.category.LAUNCHER") == true
        if (isRelaunch) {
            LaunchFlags.autoNavigated = false
        }
    }

    /**
     * The registration Google button is shown only when the selected country is not "RU" and
     * restrictedRegion is false.
     */
    fun updateSocialVisibility() {
        binding.registerGoogleButton.visibility =
            if (selectedCountryCode() != "RU" && !restrictedRegion) View.VISIBLE else View.GONE
    }

    /** Parent login on a child device ended with a child account: switches the device to it. */
    suspend fun switchChildAccount(response: MeResponse): Boolean {
        val sharedPreferences = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        val previousUsername = sharedPreferences.getString("child_session_backup_username", null)
            ?.trim()
            ?.takeIf { it.length > 0 }
            ?: sharedPreferences.getString("logged_username", null)?.trim()
            ?: ""
        val newUsername = response.username.trim()
        if (previousUsername.equals(newUsername, ignoreCase = true)) {
            showMessage(getString(2131886372))
            abortParentLoginOnChild()
            withContext(Dispatchers.Main) { showLoading(false) }
            return false
        }
        val switcher = ChildAccountSwitcher(this)
        if (!switcher.canSwitch()) {
            showMessage(getString(2131886370))
            logoutAndAbort()
            withContext(Dispatchers.Main) { showLoading(false) }
            return false
        }
        // switchAccount runs on the main dispatcher. On success the backup keys are removed,
        // childSwitchDone turns the parent-login mode off, and the activity finishes.
        val switched = withContext(Dispatchers.Main) { switcher.switchAccount() }
        if (switched) {
            getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                .remove("child_session_backup_username")
                .remove("child_session_backup_mode")
                .remove("child_session_backup_cookies")
                .remove("child_session_backup_inlo_user_id")
                .remove("child_session_backup_inlo_user_id_updated_at_ms")
                .apply()
            childSwitchDone = true
            showMessage(getString(2131886369, previousUsername, newUsername))
            FlowEvents.track("android_click", TAG, "parent_login_child_account_switch", null)
            withContext(Dispatchers.Main) {
                logSessionEvent(newUsername)
                finish()
            }
            return true
        }
        showMessage(getString(2131886370))
        logoutAndAbort()
        withContext(Dispatchers.Main) { showLoading(false) }
        return false
    }

    /**
     * Hides the status card; the choice and login screens call it when they are shown.
     */
    fun hideStatusView() {
        binding.statusCard.visibility
        binding.statusCard.visibility = View.GONE
    }

    /**
     * Runs logSessionEvent on the main dispatcher; the text goes to Logcat only.
     */
    suspend fun showMessage(message: String) {
        withContext(Dispatchers.Main) { logSessionEvent(message) }
    }

    /**
     * Runs [block] with a 30 s overall deadline. Network failures move on to the next server
     * while time allows; a one-shot request is only retried when it surely did not reach the server.
     */
    suspend fun <T> retryWithTimeout(oneShot: Boolean, block: suspend () -> T): T {
        // elapsedRealtime is monotonic, so the 30-second deadline is not affected by wall-clock
        // changes. ServerList.refresh gets the same deadline.
        val deadline = SystemClock.elapsedRealtime() + 30000L
        withContext(Dispatchers.IO) { ServerList.refresh(deadline) }
        val serverCount = ServerList.servers().distinct().size
        // One attempt per distinct server, with at least one; three servers allow three attempts.
        val attempts = if (serverCount < 1) 1 else serverCount
        var lastError: Exception? = null
        var attempt = 0
        while (attempt < attempts) {
            val hasNextAttempt = attempt < attempts - 1
            val remaining = deadline - SystemClock.elapsedRealtime()
            // With less than 1 second left, no new attempt starts.
            val timeoutMs: Long? = if (remaining < 1000L) null else remaining
            if (timeoutMs == null) {
                Log.w(TAG, "auth: deadline reached before attempt $attempt")
                break
            }
            val error: Exception = try {
                // A successful block returns from the function directly. A timeout is turned into
                // a SocketTimeoutException with the original as its cause, so the network checks
                // below treat it as a network failure.
                return withTimeout(timeoutMs) { block() }
            } catch (e: TimeoutCancellationException) {
                val timeout = SocketTimeoutException("auth attempt $attempt: no answer in $timeoutMs ms")
                timeout.initCause(e)
                timeout
            } catch (e: Exception) {
                e
            }
            // An HTTP error means the server answered, so it is rethrown without a server switch.
            if (error is HttpException) throw error
            // Any cause in the chain that is an IOException, or one of its listed subclasses,
            // counts as a network failure; anything else is rethrown.
            val networkFailure = generateSequence<Throwable>(error) { it.cause }.any {
                it is SSLException || it is UnknownHostException || it is ConnectException ||
                    it is SocketTimeoutException || it is IOException
            }
            if (!networkFailure) throw error
            if (!hasNextAttempt) throw error
            // A one-shot request is retried only when one of the first 8 causes shows the
            // connection was never made. A timeout counts only when its message contains
            // "connect". Example: a read timeout stops here.
            if (oneShot) {
                val connectFailure = generateSequence<Throwable>(error) { it.cause }.take(8).any {
                    it is UnknownHostException || it is ConnectException ||
                        it is NoRouteToHostException || it is SSLHandshakeException ||
                        (it is SocketTimeoutException && it.message?.contains("connect", ignoreCase = true) == true)
                }
                if (!connectFailure) {
                    Log.w(TAG, "auth: one-shot request may have reached server (${error.javaClass.simpleName}), no retry")
                    throw error
                }
            }
            // The failover budget is the smaller of 12.5 s and the remaining time minus 8 s.
            // Example: with 18 s left it is 10 s; with 9 s left it is 1 s, below the 2 s minimum,
            // so the error is thrown.
            val budget = minOf(12500L, deadline - SystemClock.elapsedRealtime() - 8000L)
            val failoverTimeout: Long? = if (budget < 2000L) null else budget
            if (failoverTimeout == null) {
                Log.w(
                    TAG,
                    "auth failover: no time left (${deadline - SystemClock.elapsedRealtime()} ms), stop after attempt $attempt",
                )
                throw error
            }
            showMessage("auth: ${error.javaClass.simpleName}, trying another server (attempt ${attempt + 1})")
            val switched = withContext(Dispatchers.IO) {
                ServerList.switchAfterFailure(error, attempt, failoverTimeout)
            }
            lastError = error
            // If no other server was taken, the current error is thrown; otherwise the next
            // attempt goes to the switched server.
            if (!switched) throw error
            attempt++
        }
        // Reached only through the deadline break. It throws the last error, or a new timeout when
        // the deadline passed before the first attempt.
        throw lastError ?: SocketTimeoutException("auth: deadline reached")
    }

    fun buildIntent(cls: Class<*>): Intent {
        val intent = Intent(this, cls)
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target, which then receives
        // the intent in onNewIntent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return intent
    }

    fun clearLocalSession(source: String) {
        // Skipped entirely in parent-login-on-child mode, so the child device's session stays in
        // place. Errors during clearing are swallowed so the caller can go on and show its
        // message.
        if (!intent.getBooleanExtra("parent_login_on_child", false)) {
            Log.w(TAG, "clear local session after failed auth: $source")
            try {
                ApiClient.clearSession()
                SessionCookies.clear()
            } catch (_: Throwable) {
            }
            try {
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .remove("user_mode")
                    .remove("logged_username")
                    .remove("user_avatar_url")
                    .remove("user_avatar_source")
                    .remove("inlo_user_id")
                    .remove("inlo_user_id_updated_at_ms")
                    .remove("child_has_parent_cached")
                    .remove("child_has_parent_cached_at_ms")
                    .remove("parent_is_superadmin")
                    .apply()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The finally block restores the child backup even when logout throws; that exception still
     * propagates after the restore.
     */
    suspend fun logoutAndAbort() {
        try {
            withContext(Dispatchers.IO) { ApiClient.api().logout() }
        } finally {
            abortParentLoginOnChild()
        }
    }

    /**
     * Without "detail" the whole JSON object is returned as text. A primitive detail becomes its
     * string form. An array joins the "msg" fields of its objects with newlines, for example
     * [{"msg":"a"},{"msg":"b"}] gives "a\nb", and no "msg" at all gives the generic string. Other
     * JSON values, including a JSON null detail, are returned through toString().
     */
    fun parseErrorDetail(root: JsonObject): String {
        if (!root.has("detail")) return root.toString()
        val detail = root.get("detail") ?: return getString(2131887970)
        if (detail is JsonPrimitive) {
            val prim = detail.asJsonPrimitive
            return when {
                prim.isString -> prim.asString
                prim.isNumber -> prim.asNumber.toString()
                prim.isBoolean -> prim.asBoolean.toString()
                else -> prim.toString()
            }
        }
        if (detail is JsonArray) {
            val messages = ArrayList<String>()
            for (item in detail.asJsonArray) {
                if (item is JsonObject) {
                    val obj = item.asJsonObject
                    if (obj.has("msg")) {
                        // A "msg" that is not a primitive makes asString throw; describeError
                        // catches that and falls back to the HTTP message.
                        messages.add(obj.get("msg").asString)
                    }
                }
            }
            val joined = messages.joinToString("\n")
            if (joined.length == 0) {
                return getString(2131887970)
            }
            return joined
        }
        return detail.toString()
    }

    /**
     * Used after Google, VK ID and Yandex results alike. It clears the shared external-auth flag
     * and asks the device service to refresh its lock overlay.
     */
    fun hideGoogleOverlay() {
        ExternalAuthUi.inProgress = false
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)
    }

    /**
     * Clears the error panel, shows loading and runs the post-auth pipeline; the login fields are
     * not read here. Failures hide loading and show text from describeAuthError.
     */
    fun startLoginFlow() {
        hideAuthButtons()
        showLoading(true)
        lifecycleScope.launch {
            try {
                proceedAfterOAuthOrResume()
            } catch (e: Exception) {
                showLoading(false)
                showError(describeAuthError(e))
            }
        }
    }
}
