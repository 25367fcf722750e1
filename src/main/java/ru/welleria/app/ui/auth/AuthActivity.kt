/*
 * Runs the sign-in screen. A Google account chosen in the Play Services sign-in UI gives an ID
 * token, the server exchanges that token for a session, and /api/me then picks the parent or child
 * destination. On start the activity re-checks a stored session, and a cached parent skips the
 * layout entirely. State is shared through the "inlo_prefs" SharedPreferences and the WebView
 * cookie store: the stored username and user_mode choose the start path, and clearLocalSession
 * wipes them after hard failures. In "parent_login_on_child" mode the child session is backed up
 * before sign-in and is later restored or dropped. Server calls can retry on other addresses
 * through runWithHostFailover.
 */
package ru.welleria.app.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.welleria.app.InloApplication
import ru.welleria.app.R
import ru.welleria.app.network.models.AuthSessionResponse
import ru.welleria.app.network.models.ChildParentsStatusResponse
import ru.welleria.app.network.models.MeResponse
import ru.welleria.app.network.models.WlockAccessResponse
import ru.welleria.app.service.DeviceMonitorService
import ru.welleria.app.ui.child.ChildHomeActivity
import ru.welleria.app.ui.child.ParentWaitActivity
import ru.welleria.app.ui.parent.ParentHomeActivity
import ru.welleria.app.ui.parent.ParentLockActivity
import unnamed.AuthBinding
import unnamed.BaseActivity
import unnamed.BaseUrlRegistry
import unnamed.ChildLockState
import unnamed.ChildSessionBackup
import unnamed.FlowTrace
import unnamed.GoogleUiState
import unnamed.LockOverlayState
import unnamed.NetworkClient
import unnamed.PermissionPrefs
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Every server call here runs in lifecycleScope and switches to Dispatchers.IO only around the
 * call itself. All view updates go through the Main dispatcher, and every successful route ends
 * with startActivity followed by finish.
 */
class AuthActivity : BaseActivity() {

    companion object {
        const val INITIAL_STEP = 0

        @JvmStatic
        fun maskSecretForDisplay(secret: String): String {
            val trimmed = secret.trim()
            if (trimmed.isEmpty()) return "(не задан)"
            if (trimmed.length <= 12) return "***"
            val start = trimmed.take(8)
            val end = trimmed.takeLast(8)
            return "$start…$end (длина=${trimmed.length})"
        }
    }

    lateinit var binding: AuthBinding
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
    /**
     * Holds the Google sign-in trace written by appendLogLine. Each button press clears it, so
     * showDiagnostics reports only the current attempt.
     */
    val logBuffer = StringBuilder()

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. Every outcome reaches refreshLockOverlay, either through
     * handleSignInAccount or through onSignInFailed, which clears GoogleUiState.externalUiActive
     * again.
     */
    val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException for any failed or cancelled sign-in, so the catch
            // below handles every non-success result.
            val account = task.getResult(ApiException::class.java)
            appendLogLine("Учётная запись Google получена")
            handleSignInAccount(account)
        } catch (e: ApiException) {
            // Known status codes are turned into a short reason. Any other code is passed through
            // by number, for example "код 7", and the full details appear in the diagnostics
            // panel.
            val reason = when (e.statusCode) {
                CommonStatusCodes.SIGN_IN_REQUIRED ->
                    "Нужно войти в аккаунт Google на телефоне"
                CommonStatusCodes.NETWORK_ERROR ->
                    "Недоступна сеть при входе Google"
                CommonStatusCodes.INTERNAL_ERROR ->
                    "Внутренняя ошибка Google Sign-In"
                GoogleSignInStatusCodes.SIGN_IN_FAILED ->
                    "Вход Google не выполнен (код 12500)"
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
                    "Вход отменён"
                else ->
                    "Ошибка входа Google (код ${e.statusCode}). См. подробности ниже."
            }
            onSignInFailed(reason)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FlowTrace.trace("AuthActivity.onCreate start")
        // The fast-resume check runs before setContentView, so on that path binding is never
        // initialized. Nothing after the return may touch the views.
        super.onCreate(savedInstanceState)

        // Fast-resume: если в prefs уже есть сохранённый родитель — сразу открываем его домашнюю страницу,
        // не показывая экран авторизации.
        if (!intent.getBooleanExtra("parent_login_on_child", false)) {
            val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            val cachedUser = prefs.getString("logged_username", null)
            // Only a cached parent with a non-blank username skips the screen. A cached child
            // always falls through to the /api/me check below.
            if (!cachedUser.isNullOrBlank() && prefs.getString("user_mode", null) == "parent") {
                Log.i("Inlo_Flow", "Auth: fast resume → ParentHomeActivity (parent, pre-layout)")
                FlowTrace.trace("Auth fast resume → ParentHome (pre-layout)")
                startActivity(createIntent(ParentHomeActivity::class.java))
                // Фоновая синхронизация сессии после быстрого возобновления.
                val app = application as InloApplication
                FlowTrace.trace("scheduleSessionSyncAfterFastResume")
                // The sync runs in the application's scope, so it continues after finish()
                // destroys this activity.
                app.appScope.launch(Dispatchers.IO) { app.syncSession() }
                finish()
                return
            }
        }

        FlowTrace.autoRedirectDone = false

        binding = AuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setTitle(R.string.auth_toolbar_title)
        // Switching between the mode radios re-renders the whole form. The parent checkbox only
        // changes whether the child-name field is shown.
        binding.authModeGroup.setOnCheckedChangeListener { _, _ -> refreshModeUi() }
        binding.authParentCheck.setOnCheckedChangeListener { _, _ -> refreshDetailsVisibility() }
        binding.googleSignInButton.setOnClickListener {
            // Clears the previous error panel and the trace log, so diagnostics describe only this
            // attempt.
            resetErrorViews()
            logBuffer.setLength(0)
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_web_client_id).trim())
                .requestEmail()
                .build()
            // Set before the Google UI opens. Every result clears it again through
            // refreshLockOverlay.
            GoogleUiState.externalUiActive = true
            signInLauncher.launch(GoogleSignIn.getClient(this, options).signInIntent)
        }
        binding.authClearSessionBtn.setOnClickListener {
            // In parent_login_on_child mode clearLocalSession returns immediately, so there this
            // button only hides the error views.
            clearLocalSession("manual")
            resetErrorViews()
        }
        binding.authErrorCopyBtn.setOnClickListener {
            // trim drops the trailing blank lines when the details view is empty, as happens after
            // showErrorText.
            val text = "${binding.authErrorSummary.text}\n\n${binding.authErrorDetails.text}".trim()
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("auth_error", text))
        }
        // Applies the initial radio state to the form, because the listeners fire only on later
        // changes.
        refreshModeUi()

        // Если режим «Вход под родителем» — сохраняем текущую сессию ребёнка для восстановления
        if (intent.getBooleanExtra("parent_login_on_child", false)) {
            val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            // Cookies are read for the base URL without a trailing slash. Any exception from
            // CookieManager leaves the backup cookie string empty.
            val cookieUrl = NetworkClient.baseUrl().trimEnd('/')
            val childCookies = try {
                CookieManager.getInstance().getCookie(cookieUrl) ?: ""
            } catch (e: Exception) {
                ""
            }

            // commit writes synchronously, so the backup is on disk before a sign-in can overwrite
            // logged_username, user_mode and the cookies. Missing values are stored as "",
            // "child", 0 and 0L.
            prefs.edit()
                .putString("child_session_backup_username", prefs.getString("logged_username", ""))
                .putString("child_session_backup_mode", prefs.getString("user_mode", "child"))
                .putString("child_session_backup_cookies", childCookies)
                .putInt("child_session_backup_inlo_user_id", prefs.getInt("inlo_user_id", 0))
                .putLong(
                    "child_session_backup_inlo_user_id_updated_at_ms",
                    prefs.getLong("inlo_user_id_updated_at_ms", 0L)
                )
                .commit()
            // Скрываем выбор режима входа, оставляем вход в существующий аккаунт
            binding.authModeGroup.visibility = View.GONE
            binding.newAccountContainer.visibility = View.GONE
            // Checking this radio fires the mode listener, which runs refreshModeUi with "new
            // account" off.
            binding.authHaveAccountRadio.isChecked = true
            Toast.makeText(this, R.string.parent_login_non_parent, Toast.LENGTH_LONG).show()
        }

        // Re-validates a stored session through /api/me. Network-type failures fall back to the
        // cached role so the user can go on offline. Any other failure, but the screen closing,
        // clears the local session and the form stays visible.
        lifecycleScope.launch {
            val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            // Runs only on a normal start with a stored username. The parent-login-on-child flow
            // must never re-validate or clear the child's session here.
            if (intent.getBooleanExtra("parent_login_on_child", false) ||
                prefs.getString("logged_username", null).isNullOrBlank()
            ) return@launch
            try {
                // Repeats the full post-login flow. That includes rewriting the prefs, linking the
                // device and navigating away.
                proceedAfterOAuth()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen is not treated as an auth
                // failure and does not clear the session.
                throw e
            } catch (e: Exception) {
                // Any IOException anywhere in the cause chain counts as transient. HTTP errors and
                // everything else clear the stored session.
                if (isTransient(e)) navigateFromStoredSessionOffline() else clearLocalSession(describeAuthError(e))
            }
        }
    }

    override fun onDestroy() {
        // isFinishing excludes configuration-change restarts. The backup is dropped only when the
        // screen really closes while the stored mode is still "child". If a parent signed in
        // successfully and user_mode became "parent", the backup stays.
        if (isFinishing && intent.getBooleanExtra("parent_login_on_child", false)) {
            val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
            if (prefs.getString("user_mode", "") == "child") {
                prefs.edit()
                    .remove("child_session_backup_username")
                    .remove("child_session_backup_mode")
                    .remove("child_session_backup_cookies")
                    .remove("child_session_backup_inlo_user_id")
                    .remove("child_session_backup_inlo_user_id_updated_at_ms")
                    .apply()
            }
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a launcher start resets the auto-redirect flag. Other new intents delivered to this
        // instance leave it unchanged.
        val isLauncherStart = intent.action == Intent.ACTION_MAIN && intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
        if (isLauncherStart) {
            FlowTrace.autoRedirectDone = false
        }
    }

    fun refreshDetailsVisibility() {
        // The child-name field appears only when creating a new account that is not a parent
        // account.
        val shouldShow = binding.authNewAccountRadio.isChecked && !binding.authParentCheck.isChecked
        binding.newChildFieldLayout.isVisible = shouldShow
    }

    fun refreshModeUi() {
        val isNewAccount = binding.authNewAccountRadio.isChecked
        binding.newAccountContainer.visibility = if (isNewAccount) View.VISIBLE else View.GONE
        binding.googleSignInButton.setText(
            if (isNewAccount) R.string.auth_primary_btn_exchange else R.string.auth_primary_btn_oauth
        )
        binding.authClearSessionBtn.setText(R.string.auth_btn_clear_session)
        refreshDetailsVisibility()
    }

    fun createIntent(cls: Class<*>): Intent =
        Intent(this, cls).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity and
            // removes the activities above it in the task, instead of stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

    suspend fun performAuthRequest(call: suspend () -> AuthSessionResponse): AuthSessionResponse {
        // Runs the request first. If it throws, nothing below runs, so no URL is pinned and no
        // username is saved.
        val response = call()
        // Закрепляем адрес сервера, на котором создана сессия
        val app = NetworkClient.app
        if (app != null) {
            val url = BaseUrlRegistry.normalize(NetworkClient.currentBaseUrl)
            // The current URL, the failover flag and the persisted working/pinned URL change under
            // NetworkClient.lock, so other users of that lock see them change together. This step
            // is skipped while NetworkClient.app is null.
            synchronized(NetworkClient.lock) {
                NetworkClient.currentBaseUrl = url
                NetworkClient.failoverActive = false
                BaseUrlRegistry.rememberWorkingUrl(app, url)
                BaseUrlRegistry.persistPinnedUrl(app, url)
                Log.i("NetworkClient", "session_pinned url=$url letter=${BaseUrlRegistry.letterOf(url)}")
            }
        }
        // A null or blank username from the server leaves the stored one untouched. Otherwise
        // commit stores it synchronously, before /api/me runs.
        val username = response.username?.trim()?.takeIf { it.isNotEmpty() }
        if (username != null) {
            getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit().putString("logged_username", username).commit()
        }
        Log.i(
            "AuthActivity",
            "auth_api_ok base=${NetworkClient.baseUrl()} endpoint=${NetworkClient.currentEndpoint()} user=${response.username}"
        )
        return response
    }

    fun describeAuthError(e: Exception): String {
        if (e is HttpException && e.code() == 401) {
            // A 401 names the current server host, or "-" when the base URL cannot be parsed or
            // has no host. All other errors go to describeException.
            val host = runCatching { URI(NetworkClient.baseUrl()).host?.trim() }.getOrNull().orEmpty()
            return getString(R.string.auth_err_unauthorized_host, if (host.isBlank()) "-" else host)
        }
        return describeException(e)
    }

    suspend fun fetchWlockAccess(): WlockAccessResponse {
        try {
            return NetworkClient.api().wlockAccess()
        } catch (err: HttpException) {
            // Only a 404 triggers a retry, and it does so once. Example: a 404, a switch to the
            // next address, then another 404 propagates the second HttpException. If switching
            // fails, the original error is thrown.
            if (err.code() != 404) throw err
            // Сервер не знает /api/wlock/access на текущем адресе — пробуем другой адрес
            val switched = withContext(Dispatchers.IO) { NetworkClient.switchToNextBaseUrl() }
            if (!switched) throw err
            return NetworkClient.api().wlockAccess()
        }
    }

    suspend fun <T> runWithHostFailover(block: suspend () -> T): T {
        // Resolves the base URL once before the first attempt. Later attempts rely on
        // failoverAfterError to move to the next address.
        withContext(Dispatchers.IO) { NetworkClient.resolveBaseUrl() }
        // One attempt per distinct known URL, and at least one. With three distinct addresses the
        // block runs at most three times.
        val attempts = BaseUrlRegistry.urls.distinct().size.coerceAtLeast(1)
        var attempt = 0
        var lastError: Exception? = null
        while (attempt < attempts) {
            try {
                return block()
            } catch (e: Exception) {
                lastError = e
                // HTTP responses and non-network errors are thrown at once. Only transport
                // failures such as DNS, connect, timeout and TLS can move to another host.
                if (e is HttpException || !isTransient(e)) throw e
                // Сетевая ошибка: переключаемся на следующий адрес сервера, если он есть
                if (attempt < attempts - 1 &&
                    withContext(Dispatchers.IO) { NetworkClient.failoverAfterError(e, attempt) }
                ) {
                    attempt++
                    continue
                }
                throw e
            }
        }
        throw lastError ?: IOException(getString(R.string.err_generic))
    }

    fun clearLocalSession(reason: String) {
        // The parent-login-on-child screen never wipes the device's child session. The backup keys
        // are not touched either.
        if (intent.getBooleanExtra("parent_login_on_child", false)) return
        Log.w("AuthActivity", "clear local session after failed auth: $reason")
        try {
            // The two try blocks are separate, so the prefs are still cleared when clearing the
            // network session or cookies throws. removeAllCookies runs asynchronously, and flush
            // persists the store.
            NetworkClient.clearSession()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        } catch (_: Throwable) {}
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
        } catch (_: Throwable) {}
    }

    suspend fun navigateFromRole(role: String?) {
        // Only the exact role "parent" takes this branch. null and any other value are handled as
        // a child below.
        if (role == "parent") {
            showStatusMessage(getString(R.string.status_checking_subscription))
            // Errors from the access check are not caught here. They propagate to the caller,
            // which decides between the offline fallback and clearing the session.
            val access = withContext(Dispatchers.IO) { fetchWlockAccess() }
            // Кэшируем статус superadmin
            try {
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .putBoolean("parent_is_superadmin", access.isSuperadmin)
                    .apply()
            } catch (_: Throwable) {}
            if (!access.hasAccess) {
                showStatusMessage(getString(R.string.status_access_denied))
                showStatusMessage(getString(R.string.status_open_dashboard_connect))
            } else {
                showStatusMessage(getString(R.string.status_access_ok))
                showStatusMessage(getString(R.string.status_opening_parent_page))
            }
            withContext(Dispatchers.Main) {
                // A parent without access goes to ParentLockActivity. A parent with access goes to
                // ParentHomeActivity.
                startActivity(createIntent(
                    if (access.hasAccess) ParentHomeActivity::class.java
                    else ParentLockActivity::class.java
                ))
                finish()
            }
            return
        }

        // Дочерний аккаунт: проверяем наличие родителя на сервере, при ошибке решаем по кэшу.
        showStatusMessage(getString(R.string.status_loading_child))
        try {
            val resp: ChildParentsStatusResponse = withContext(Dispatchers.IO) { NetworkClient.api().childParentsStatus() }
            try {
                // The result and its time are cached for the offline path in
                // navigateFromStoredSessionOffline.
                getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
                    .putBoolean("child_has_parent_cached", resp.hasParent)
                    .putLong("child_has_parent_cached_at_ms", System.currentTimeMillis())
                    .apply()
            } catch (_: Throwable) {}
            if (!resp.hasParent) {
                withContext(Dispatchers.Main) {
                    startActivity(createIntent(ParentWaitActivity::class.java))
                    finish()
                }
                return
            }
        } catch (_: Exception) {
            // When the status call fails, the cached flag decides. With nothing cached the default
            // is false, so the child goes to the waiting screen.
            if (!getSharedPreferences("inlo_prefs", MODE_PRIVATE).getBoolean("child_has_parent_cached", false)) {
                withContext(Dispatchers.Main) {
                    startActivity(createIntent(ParentWaitActivity::class.java))
                    finish()
                }
                return
            }
        }
        withContext(Dispatchers.Main) {
            Log.i("Inlo_Flow", "Auth.navigateFromRole(child)")
            startActivity(createIntent(ChildHomeActivity::class.java))
            finish()
        }
    }

    suspend fun proceedAfterOAuth() {
        Log.i("Inlo_Flow", "proceedAfterOAuthOrResume: calling /api/me base=${NetworkClient.baseUrl()}")
        showStatusMessage(getString(R.string.status_oauth_success))
        // A failure here, such as HTTP 401 for an expired session, propagates to the caller before
        // anything is saved.
        val me: MeResponse = withContext(Dispatchers.IO) { NetworkClient.api().me() }
        val u = me.username
        val r = me.role
        Log.i("AuthActivity", "api/me ok user=${u} role=${r} base=${NetworkClient.baseUrl()}")
        Log.i("Inlo_Flow", "proceedAfterOAuthOrResume: role=${me.role} user=${me.username}")
        showStatusMessage(getString(R.string.status_hello_user_role, me.username, me.role))
        val parentLoginOnChild = intent.getBooleanExtra("parent_login_on_child", false)
        // The sign-in has already replaced the stored user and the session cookie, so the child
        // session is put back from its backup, which stays for the next attempt.
        if (parentLoginOnChild && me.role != "parent") {
            // The restore callback does nothing, and the flow stops with a visible error while the
            // form stays open.
            ChildSessionBackup.restore(this, keepBackup = true) {}
            showStatusMessage(getString(R.string.oauth_err_parent_only))
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                showErrorText(getString(R.string.oauth_err_parent_only))
            }
            return
        }
        showStatusMessage(getString(R.string.status_session_saving))
        val username = me.username
        val role = me.role
        val avatarUrl = me.avatarUrl
        val avatarSrc = me.avatarSource
        // Any role other than "parent", including null or an unknown value, is saved as "child".
        val mode = if (role == "parent") "parent" else "child"
        // Сбрасываем lock-состояние ребёнка до сохранения сессии.
        if (mode == "child") {
            // These lock flags are reset before the prefs are written, so screens opened
            // afterwards do not see a stale lock from an earlier session.
            ChildLockState.lockActive = false
            ChildLockState.lockPending = false
            LockOverlayState.visible = false
        }
        val ed = getSharedPreferences("inlo_prefs", MODE_PRIVATE).edit()
        if (mode == "child") {
            // Сбрасываем флаги «не спрашивать» и «уже просили» — разрешения запросятся заново.
            for (i in 0 until 5) {
                ed.putBoolean(PermissionPrefs.neverAskKey(i), false)
            }
            ed.putBoolean("setup_never_ask_device_owner_confirmed", false)
            ed.putBoolean("location_permission_never_ask", false)
            ed.putBoolean("nearby_wifi_permission_never_ask", false)
            ed.putBoolean("child_mic_permission_never_ask", false)
            ed.putBoolean("child_camera_permission_never_ask", false)
            ed.remove("child_mic_permission_prompted")
            ed.remove("child_camera_permission_prompted")
            ed.remove("location_permission_prompted")
        }
        ed.putString("user_mode", mode)
            .putString("logged_username", username)
            .putString("user_avatar_url", avatarUrl?.takeIf { it.isNotBlank() })
            .putString("user_avatar_source", avatarSrc?.takeIf { it.isNotBlank() })
        // Для детского аккаунта сбрасываем superadmin-флаг.
        if (mode == "child") {
            ed.putBoolean("parent_is_superadmin", false)
        }
        // commit writes synchronously, so user_mode and the username are on disk before the status
        // report and the navigation start.
        ed.commit()
        showStatusMessage(getString(R.string.status_session_saved))

        // Немедленно отправляем отчёт о статусе устройства на сервер.
        try {
            // A failing status report is ignored, and only the success status line is skipped.
            DeviceMonitorService.requestImmediateStatusReport(applicationContext)
            showStatusMessage(getString(R.string.status_device_report_started))
        } catch (e: Exception) {}
        showStatusMessage(getString(R.string.status_device_connecting))
        // Only the exact role "child" links the device. A role saved as child mode under another
        // name skips linking and goes straight to navigation.
        if (me.role == "child") {
            showStatusMessage(getString(R.string.status_device_linking_child))
            try {
                withContext(Dispatchers.IO) { NetworkClient.linkChildDevice(applicationContext) }

                showStatusMessage(getString(R.string.status_device_linked))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Без привязки устройства вход не завершаем: показываем понятную причину.
                Log.e("AuthActivity", "linkChildDevice (inlo_user_id) failed, блокируем завершение входа", e)

                val httpEx = e as? HttpException
                val userMessageRu: String
                val hintRu: String
                // HTTP failures get a message and a hint per status code, for example 409 for a
                // device already bound to another child. Other failures, such as network errors,
                // use describeException with a connectivity hint.
                if (httpEx != null) {
                    val statusCode = httpEx.code()
                    userMessageRu = when (statusCode) {
                        400 -> "сервер отклонил запрос привязки (HTTP 400). Проверьте корректность данных устройства."
                        401 -> "сессия входа недействительна (HTTP 401). Войдите заново."
                        403 -> "у этой учётной записи нет прав на привязку устройства (HTTP 403)."
                        404 -> "сервер не поддерживает API привязки устройства (`/api/wlock/link-child-device`) (HTTP 404)."
                        409 -> "устройство уже привязано к другому аккаунту ребёнка (HTTP 409)."
                        422 -> "сервер не принял параметры привязки устройства (HTTP 422)."
                        in 500..599 -> "внутренняя ошибка сервера при привязке устройства (HTTP $statusCode)."
                        else -> "ошибка сервера при привязке устройства (HTTP $statusCode): ${describeException(e).ifBlank { "HTTP $statusCode" }}"
                    }
                    hintRu = when (statusCode) {
                        401 -> "Войдите снова и повторите попытку."
                        403 -> "Проверьте, что вход выполнен под детской учётной записью и у неё есть доступ к привязке устройства."
                        404 -> "На сервере отсутствует endpoint привязки устройства. Проверьте backend-роут `/api/wlock/link-child-device`."
                        409 -> "Отвяжите устройство от другого аккаунта ребёнка в админке, затем повторите вход."
                        in 500..599 -> "Подождите 1-2 минуты и повторите вход. Если ошибка повторяется, проверьте логи сервера."
                        else -> "Повторите вход. Если ошибка остаётся, обратитесь к администратору сервера."
                    }
                } else {
                    userMessageRu = describeException(e)
                    hintRu = "Проверьте интернет на телефоне и доступность сервера, затем повторите вход."
                }

                // Сбрасываем частичную сессию, чтобы не осталась "половинчатая" авторизация.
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
                NetworkClient.clearSession()
                showStatusMessage(getString(R.string.status_child_link_user_id_error, userMessageRu))
                // error() throws IllegalStateException carrying the dialog text. In
                // handleSignInAccount, describeException finds no network cause and returns that
                // text, so it becomes the visible error. In onCreate it is not transient, so the
                // session is cleared.
                error(
                    getString(R.string.auth_child_link_user_id_dialog,
                        me.username,
                        userMessageRu,
                        hintRu)
                )
            }
        } else if (me.role == "parent") {
            // Регистрация родительского устройства — best-effort: при ошибке вход продолжается.
            try {
                // Any failure is only logged. Parent navigation continues without the device link.
                withContext(Dispatchers.IO) { NetworkClient.linkParentDevice(applicationContext) }
            } catch (e: Exception) {
                Log.w("AuthActivity", "linkParentDevice failed, продолжаем вход", e)
            }
        }

        navigateFromRole(me.role)
    }

    suspend fun showStatusMessage(text: String) {
        // Moves to Main, so background coroutines can post status lines.
        withContext(Dispatchers.Main) {
            appendStatusLine(text)
        }
    }

    fun appendStatusLine(text: String) {
        val prefix = timeFormat.format(Date())
        // Rebuilds the whole text each time and adds one line per call. For example, "14:03:07.125
        // text" is appended on a new line after any earlier lines.
        binding.authStatusLog.text = buildString {
            val prev = binding.authStatusLog.text?.toString().orEmpty()
            if (prev.isEmpty()) append("$prefix  $text") else append("$prev\n$prefix  $text")
        }
        // Posting waits until the new text has been laid out, so the scroll reaches the real
        // bottom.
        binding.authMessageScroll.post { binding.authMessageScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Определяет, является ли ошибка транзиентной (сетевой).
     * Проверяет всю цепочку cause.
     */
    fun isTransient(t: Throwable): Boolean {
        // Walks the cause chain until null. A wrapper exception whose cause is a network error is
        // still transient. IOException already covers the four more specific types.
        var cur: Throwable? = t
        while (cur != null) {
            when (cur) {
                is SSLException, is UnknownHostException, is ConnectException,
                is SocketTimeoutException, is IOException -> return true
            }
            cur = cur.cause
        }
        return false
    }

    fun appendLogLine(message: String) {
        // Writes only to the in-memory trace, not to the screen. showDiagnostics displays it.
        val ts = timeFormat.format(Date())
        logBuffer.apply {
            if (isNotEmpty()) append('\n')
            append(ts)
            append("  ")
            append(message)
        }
    }

    fun resetErrorViews() {
        binding.authErrorSummary.isVisible = false
        binding.authErrorDetails.isVisible = false
        binding.authErrorDetails.text = ""
        binding.authErrorCopyBtn.isVisible = false
    }

    fun describeException(e: Exception): String {
        if (e is HttpException) {
            // The error body is read once here. The JSON and the fallback text both come from that
            // single string.
            val message: String? = e.message()
            val errorBody = e.response()?.errorBody()
            if (errorBody != null) {
                val body = errorBody.string()
                return try {
                    val element = JsonParser.parseString(body)
                    // For a JSON object the server detail is used. For an array or a primitive the
                    // HTTP message is used. For unparseable text the HTTP message is used, or else
                    // the raw body, or a generic text for an empty body.
                    if (element is JsonObject) {
                        // Пытаемся достать сообщение из detail
                        extractErrorDetail(element.asJsonObject)
                    } else {
                        e.message() ?: getString(R.string.err_generic)
                    }
                } catch (ex: Exception) {
                    message ?: if (body.isBlank()) getString(R.string.err_generic) else body
                }
            }
            return message ?: getString(R.string.err_generic)
        }

        // Non-HTTP errors are explained by their cause chain, with the current host added, for
        // example " (хост: …)". The first TLS, DNS or connection cause found decides the message.
        val host = runCatching { URI(NetworkClient.baseUrl()).host?.trim() }.getOrNull().orEmpty()
        val hostPart = if (host.isNotEmpty()) " (хост: $host)" else ""

        // Разбираем причину сетевой ошибки по цепочке cause
        var cur: Throwable? = e
        while (cur != null) {
            val msg = cur.message?.trim().orEmpty()
            when {
                cur is SSLException || msg.contains("Chain validation failed", ignoreCase = true) -> {
                    // Подсказываем запасной адрес сервера, отличный от текущего хоста
                    val alternative = BaseUrlRegistry.urls
                        .map { BaseUrlRegistry.normalize(it) }
                        .firstOrNull { candidate -> host.isEmpty() || !candidate.contains(host, ignoreCase = true) }
                    val altHost = alternative?.let { URI(it).host }?.takeIf { it.isNotBlank() }
                    val fallbackHint = if (altHost != null && altHost != host) " Приложение также пробует $altHost." else ""
                    return "Не удалось установить защищённое соединение с сервером$hostPart." +
                        fallbackHint +
                        " Проверьте дату и время, отключите VPN/фильтры, а в Android выставьте Private DNS: Авто или Выкл."
                }
                cur is UnknownHostException -> {
                    return "Сервер не найден (DNS)$hostPart. Проверьте интернет/VPN и Private DNS."
                }
                cur is SocketTimeoutException || cur is ConnectException -> {
                    return "Сервер временно недоступен$hostPart. Попробуйте ещё раз через минуту."
                }
            }
            cur = cur.cause
        }

        // No recognized network cause: the exception's own message is used, or a generic text when
        // it is blank.
        return e.message?.takeIf { it.isNotBlank() } ?: getString(R.string.err_generic)
    }

    fun extractErrorDetail(errorObject: JsonObject): String {
        // An object without "detail" is shown as its full JSON text.
        if (!errorObject.has("detail")) return errorObject.toString()
        val detailElement = errorObject.get("detail") ?: return getString(R.string.err_generic)
        return when (detailElement) {
            is JsonPrimitive -> {
                // detail: строка, число или логическое значение
                val primitive = detailElement.asJsonPrimitive
                // For example, {"detail":"Not found"} gives "Not found" and {"detail":42} gives
                // "42".
                when {
                    primitive.isString -> primitive.asString
                    primitive.isNumber -> primitive.asNumber.toString()
                    primitive.isBoolean -> primitive.asBoolean.toString()
                    else -> primitive.toString()
                }
            }
            is JsonArray -> {
                // detail: [ { "loc":[...], "msg":"...", "type":"..." }, ... ]
                val messages = ArrayList<String>()
                // For example, [{"msg":"a"},{"msg":"b"}] gives "a" and "b" on separate lines.
                // Items without "msg" are skipped. If none have it, the generic error text is
                // used.
                for (element in detailElement) {
                    if (element is JsonObject) {
                        val item = element.asJsonObject
                        if (item.has("msg")) {
                            messages.add(item.get("msg").asString)
                        }
                    }
                }
                messages.joinToString("\n").ifEmpty { getString(R.string.err_generic) }
            }
            else -> detailElement.toString()
        }
    }

    fun showErrorText(summary: String) {
        // Shows only the summary and hides and clears the details. The copy button then copies
        // just the summary.
        binding.authErrorSummary.text = summary
        binding.authErrorSummary.isVisible = true
        binding.authErrorDetails.isVisible = false
        binding.authErrorDetails.text = ""
        binding.authErrorCopyBtn.isVisible = true
    }

    fun handleSignInAccount(account: GoogleSignInAccount?) {
        // A null account and a blank token both take the diagnostics branch.
        val idToken = account?.idToken
        if (!idToken.isNullOrBlank()) {
            refreshLockOverlay()
            // A parent login is requested only for a new account with the parent box checked. The
            // existing-account path always sends false.
            val isParentLogin = binding.authNewAccountRadio.isChecked && binding.authParentCheck.isChecked
            // Showing the progress also clears the status log, so the new attempt's lines start
            // from an empty log.
            setProgressVisible(true)
            appendStatusLine(getString(R.string.status_oauth_start))
            lifecycleScope.launch {
                try {
                    // Only the token exchange retries on other hosts. proceedAfterOAuth runs once,
                    // against the host that was pinned.
                    runWithHostFailover {
                        performAuthRequest { NetworkClient.api().googleAuth(idToken, isParentLogin) }
                    }
                    proceedAfterOAuth()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val message = describeAuthError(e)
                    // Any failure, including the child device-link error, clears the local
                    // session. In parent_login_on_child mode that call does nothing.
                    clearLocalSession(message)
                    setProgressVisible(false)
                    showErrorText(message)
                }
            }
        } else {
            appendLogLine("idToken пустой при полученном аккаунте (проверьте Web Client ID и SHA-1 в Cloud Console)")
            showDiagnostics(getString(R.string.debug_google_panel_token_failed))
            Log.w("AuthActivity", "Google account ok but idToken is null (проверьте Web Client ID и SHA-1 в Cloud Console)")
            refreshLockOverlay()
            NetworkClient.resetAuthState()
        }
    }

    fun onSignInFailed(reason: String) {
        // Logs the final result before building the report, so the diagnostics include this last
        // line.
        appendLogLine("Итог: вход не завершён ($reason)")
        showDiagnostics(getString(R.string.debug_google_panel_invoke_failed))
        NetworkClient.resetAuthState()
        refreshLockOverlay()
    }

    fun refreshLockOverlay() {
        // Clearing the flag before the refresh request means the overlay check sees the Google UI
        // as closed.
        GoogleUiState.externalUiActive = false
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)
    }

    fun setProgressVisible(visible: Boolean) {
        binding.progress.isVisible = visible
        if (visible) binding.authStatusLog.text = ""
    }

    /**
     * Combines the header, the trace log and the environment into the copyable details view. The
     * log section is left out when the log is empty.
     */
    fun showDiagnostics(headline: String) {
        // Полный лог + среда, чтобы «Выделить всё» захватило всё, что на экране.
        val report = StringBuilder(
            "=== Google Sign-In: технические подробности ===\n(можно выделить или скопировать кнопкой «Скопировать ошибку»)\n"
        )
        if (logBuffer.isNotEmpty()) {
            report.append("\n--- ход входа ---\n")
            report.append(logBuffer)
            report.append('\n')
        }
        report.append("\n--- среда на момент ошибки ---\n")
        val details = report.append(describeEnvironmentForLog().trimEnd()).toString().trim()
        Log.w("AuthActivity", "Google Sign-In failure: $headline\n$details")
        binding.authErrorSummary.text = headline
        binding.authErrorDetails.text = details
        binding.authErrorSummary.isVisible = true
        binding.authErrorDetails.isVisible = true
        binding.authErrorCopyBtn.isVisible = true
        // Scrolling is posted, so the summary's top position is read after the newly visible views
        // are laid out.
        binding.authScroll.post {
            binding.authScroll.smoothScrollTo(0, binding.authErrorSummary.top)
        }
    }

    fun describeEnvironmentForLog(): String {
        // A failing base-URL lookup is reported inline with its message instead of aborting the
        // report.
        val baseUrl = runCatching { NetworkClient.baseUrl() }.getOrElse { "— (${it.message})" }
        val webId = getString(R.string.google_web_client_id).trim()
        return buildString {
            appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

            var appVersion = "?"
            try {
                val info = packageManager.getPackageInfo(packageName, 0)
                appVersion = "${info.versionName ?: "?"} (${info.longVersionCode})"
            } catch (_: Exception) {}
            appendLine("Приложение: $appVersion, пакет $packageName")

            // Stays "не установлены" when the Play Services package is not found.
            var gmsVersion = "не установлены"
            try {
                val info = packageManager.getPackageInfo("com.google.android.gms", 0)
                gmsVersion = "${info.versionName ?: "?"} (${info.longVersionCode})"
            } catch (_: PackageManager.NameNotFoundException) {}
            appendLine("Google Play Services: $gmsVersion")

            val gmsAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this@AuthActivity)
            // SUCCESS is printed as is. Any other availability code is shown with its library
            // error string and number.
            val gmsText = if (gmsAvailability == ConnectionResult.SUCCESS) "SUCCESS" else "${GoogleApiAvailability.getInstance().getErrorString(gmsAvailability)} (код $gmsAvailability)"
            appendLine("Доступность GMS: $gmsText")

            appendLine("Сервер (base URL): $baseUrl")
            // The client id is masked, so only its ends and length appear in logs and on screen.
            appendLine("Web Client ID: ${maskSecretForDisplay(webId)}")

            // Текущий режим формы для отладки
            appendLine("Режим на форме: есть аккаунт=${binding.authHaveAccountRadio.isChecked}, новый=${binding.authNewAccountRadio.isChecked}, родитель=${binding.authParentCheck.isChecked}")
            appendLine("Флаг внешнего Google-UI: ${GoogleUiState.externalUiActive}")
        }
    }

    /**
     * Offline counterpart of navigateFromRole that uses only cached prefs. A parent goes to
     * ParentHomeActivity without the access check. With no stored mode the form stays open and the
     * session is kept.
     */
    suspend fun navigateFromStoredSessionOffline() {
        showStatusMessage(getString(R.string.status_using_saved_session))
        val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        val role = prefs.getString("user_mode", null)
        when (role) {
            "parent" -> {
                showStatusMessage(getString(R.string.status_opening_parent_page))
                withContext(Dispatchers.Main) {
                    startActivity(createIntent(ParentHomeActivity::class.java))
                    finish()
                }
                return
            }
            "child" -> showStatusMessage(getString(R.string.status_loading_child))
            else -> {
                Log.w("AuthActivity", "navigateFromStoredSessionOffline: нет USER_MODE, остаёмся на форме входа")
                return
            }
        }

        // Дочерний аккаунт: решаем по закэшированному статусу привязки к родителю.
        val hasParentCached = prefs.getBoolean("child_has_parent_cached", false)
        if (!hasParentCached) {
            withContext(Dispatchers.Main) {
                startActivity(createIntent(ParentWaitActivity::class.java))
                finish()
            }
            return
        }
        withContext(Dispatchers.Main) {
            Log.i("Inlo_Flow", "Auth.navigateFromStoredSessionOffline(child)")
            startActivity(createIntent(ChildHomeActivity::class.java))
            finish()
        }
    }
}
