/*
 * Robolectric tests of AuthActivity: the choice, login and register flows, the VK, Yandex and
 * Google sign-ins, parent login on a child's device, error texts and server failover. AppHost
 * starts the backend before each test and settles it after. Helpers create users and sessions
 * directly in the server's shared state under its lock and plant the session cookie in the app's
 * CookieManager. They also pump the main looper until a condition holds. Each test then checks
 * what the activity shows, what it keeps in inlo_prefs and which user the server links this device
 * to.
 */
package family.track.app.ui.auth

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import backend.BackendUser
import backend.OtherAuthRoutes
import com.vk.id.AccessToken
import com.yandex.authsdk.YandexAuthSdk
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import ru.welleria.app.AppHost
import ru.welleria.app.InloApplication
import ru.welleria.app.R
import unnamed.AuthFlow
import unnamed.BaseUrlRegistry
import unnamed.ExternalAuthUi
import unnamed.NetworkClient
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/** The other version's login screen, started by explicit intent, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtherAuthScreenTest {
    private val app = ApplicationProvider.getApplicationContext<InloApplication>()
    /**
     * A getter, so every read sees the store as the activity last committed it.
     */
    private val prefs get() = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
    /**
     * The server's state is shared with its request handling, so every access in these tests holds
     * its lock.
     */
    private val state get() = BackendServer.state
    private val cookies get() = CookieManager.getInstance()

    private val url = NetworkClient.baseUrl()

    @Before
    fun server() = AppHost.startServer()

    @After
    fun settle() = AppHost.settle()

    private fun launch(parentLoginOnChild: Boolean = false): AuthActivity {
        // The extra starts the screen in its parent-on-child-device mode, which the later tests
        // exercise.
        val intent = Intent(app, AuthActivity::class.java).putExtra("parent_login_on_child", parentLoginOnChild)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper one task at a time until [done]. */
    private fun until(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // A 10-second wall-clock bound; a condition never met fails the test with "timed out"
        // instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // An idle looper means work is still running on other threads, so the loop sleeps 5 ms
            // and then polls again. Otherwise it runs one task and tests again, stopping at the
            // first task after which done holds.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    private fun user(name: String, role: String) = synchronized(state) { state.addUser(name, role) }

    /** The cookie that a sign-in of [u] leaves in the app's cookie store. */
    private fun signedIn(u: BackendUser) = cookies.setCookie(url, "session=" + synchronized(state) { state.openSession(u) })

    /**
     * This device's id, the key under which the server's device table records the linked user.
     */
    private fun device() = NetworkClient.deviceId(app)

    private fun text(v: View) = (v as android.widget.TextView).text.toString()

    /**
     * commit writes at once, so an activity launched right after reads the stored child.
     */
    private fun storedChild(u: BackendUser) = prefs.edit().putString("user_mode", "child")
        .putString("logged_username", u.username).putInt("inlo_user_id", u.id).commit()

    private fun sessionLog() = ShadowLog.getLogsForTag("AuthActivity").map { it.msg }

    @Test
    fun opensOnTheChoiceScreenAndSwitchesToTheLoginScreen() {
        val a = launch()
        val b = a.binding
        // A launch without extras opens on the choice flow.
        assertEquals(AuthFlow.CHOICE, a.flow)
        assertEquals(a.getString(R.string.alt_auth_choice_header), text(b.headerText))
        assertEquals(a.getString(R.string.alt_auth_title, a.getString(R.string.app_name)), text(b.subtitleText))
        assertFalse(a.supportActionBar!!.isShowing)
        b.loginButton.performClick()
        assertEquals(AuthFlow.LOGIN, a.flow)
        assertEquals(a.getString(R.string.alt_auth_login_header), text(b.headerText))
        // The login flow shows its layout and hides the choice layout; back reverses both.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(b.choiceLayout.visibility, b.loginLayout.visibility))
        b.backButton.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(b.choiceLayout.visibility, b.loginLayout.visibility))

        b.loginButton.performClick()
        // A child's session cookie is in place before the submit, and the test passes once the
        // activity finishes.
        signedIn(user("kid", "child"))
        b.loginSubmitButton.performClick() // a login attempt
        until { a.isFinishing }
    }

    @Test
    fun registersInThreeClampedStepsWithAChildLoginAndTheTerms() {
        val a = launch()
        val b = a.binding
        b.childModeButton.performClick()
        assertEquals(AuthFlow.REGISTER, a.flow)
        assertEquals(a.getString(R.string.alt_auth_register_step_counter, 1, 3), text(b.stepCounterText))
        val density = a.resources.displayMetrics.density
        // Widths are in pixels, the current dot 10 dp and the next 8 dp, each scaled by density
        // and truncated: at density 1.5 that gives 15 and 12.
        assertEquals(listOf((10 * density).toInt(), (8 * density).toInt()), listOf(b.stepDot1.layoutParams.width, b.stepDot2.layoutParams.width))
        b.parentRoleCard.performClick()
        // Picking a role card gives it the selected stroke and the other card the plain one.
        assertEquals(a.getColor(R.color.alt_role_card_stroke_selected), b.parentRoleCard.strokeColor)
        assertEquals(a.getColor(R.color.alt_role_card_stroke), b.childRoleCard.strokeColor)
        b.childRoleCard.performClick()
        b.registerNextButton.performClick()
        assertEquals(View.VISIBLE, b.registerStep2Layout.visibility)
        b.registerNextButton.performClick() // a child needs a login before step 3
        assertEquals(2, a.registerStep)
        assertEquals(a.getString(R.string.alt_auth_login_required), text(b.errorPanel.messageText))
        // With both a login and a name set, Next reaches step 3, whose review text names the
        // child.
        b.loginInput.setText("Kid1")
        b.registerNameInput.setText("Маша")
        b.registerNextButton.performClick()
        assertEquals(a.getString(R.string.alt_auth_register_review_child, "Маша"), text(b.registerReviewText))
        // On the last step Next is hidden and Finish takes its place.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(b.registerNextButton.visibility, b.registerFinishButton.visibility))
        b.registerFinishButton.performClick()
        // Finish with the terms not accepted stays on the step and shows the terms error.
        assertEquals(a.getString(R.string.alt_auth_terms_required), text(b.errorPanel.messageText))
        // Three backs from step 3 end at step 1, not before it: back is clamped at the first step.
        repeat(3) { b.registerBackButton.performClick() }
        assertEquals(1, a.registerStep)
        // Only the separate prev button on step 1 leaves registration for the choice flow.
        b.registerPrevButton.performClick()
        assertEquals(AuthFlow.CHOICE, a.flow)
    }

    @Test
    fun selectsTheSimCountryAndKeepsGoogleRegistrationHiddenInTheRestrictedRegion() {
        // The SIM country is set before launch, since the preselected country is read from it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("kz")
        val a = launch()
        val b = a.binding
        assertEquals("KZ", a.selectedCountryCode())
        // Index 11 of the spinner is the "other country" entry.
        assertEquals(a.getString(R.string.alt_auth_country_other), b.countrySpinner.adapter.getItem(11))
        b.childModeButton.performClick()
        b.countrySpinner.setSelection(a.countryCodes.indexOf("DE"))
        // Idling delivers the spinner's selection to its listener.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("DE", a.selectedCountryCode())
        // The country list itself holds the restricted regions, so Google stays hidden everywhere.
        assertEquals(listOf(View.GONE, View.GONE), listOf(b.registerGoogleButton.visibility, b.googleButton.visibility))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        // With fr on the SIM the screen preselects RU.
        assertEquals("RU", launch().selectedCountryCode())
    }

    @Test
    fun passwordResetDialogAsksForALoginAndGoesBackToIdle() {
        val a = launch()
        a.binding.loginButton.performClick()
        a.binding.loginForgotPassword.performClick()
        // Idling lets the reset dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val login = dialog.findViewById<android.widget.EditText>(R.id.loginInput)!!
        val confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE)!!
        // Confirm with an empty login sets the field error instead of sending anything.
        confirm.performClick()
        assertEquals(a.getString(R.string.alt_auth_reset_login_required), login.error)
        login.setText("Mom@Mail.ru")
        confirm.performClick()
        // Confirm is disabled while the reset request runs, so its return to enabled marks the end
        // of the request.
        until { confirm.isEnabled }
        assertNull(login.error)
        // The negative button shows again once the dialog is back to idle.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE)!!.visibility)
    }

    @Test
    fun vkSignInSavesTheChildSessionLinksTheDeviceAndSyncs() {
        val kid = user("kid", "child")
        signedIn(kid)
        val a = launch()
        a.binding.forgotPasswordButton.performClick() // wired to the VK sign-in
        // The VK sign-in starts an activity at id.vk.com; the test calls the callback below
        // directly instead of completing that page.
        assertEquals("id.vk.com", shadowOf(a).nextStartedActivity.data!!.host)
        a.vkAuthCallback.onAuth(AccessToken("vk-token"))
        // The link is done once the server maps this device to the child.
        until { synchronized(state) { state.devices[device()] } == kid.id }
        synchronized(state) { kid.avatarUrl = "https://img/kid.png" } // only the sync after the link sees it
        until { a.isFinishing }
        assertFalse(ExternalAuthUi.inProgress)
        // Joins every child job of the app scope, so the sync launched after the link has written
        // its prefs before they are read.
        runBlocking { app.appScope.coroutineContext[Job]!!.children.toList().joinAll() }
        assertEquals(listOf("child", "kid", "https://img/kid.png"), listOf("user_mode", "logged_username", "user_avatar_url").map { prefs.getString(it, null) })
        assertEquals(kid.id, prefs.getInt("inlo_user_id", 0))
    }

    @Test
    fun yandexSignInOfAChildOnAParentsPhoneShowsThe409AndItsOwner() {
        val kid = user("kid", "child")
        val mom = user("mom", "parent")
        // This device is already linked to a parent, so linking the child is refused with 409.
        synchronized(state) { state.devices[device()] = mom.id }
        signedIn(kid)
        val a = launch()
        a.binding.yandexButton.performClick()
        val started = shadowOf(a).nextStartedActivityForResult.intent
        // The Yandex token comes back through the activity-result path, as the SDK's token extra.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(YandexAuthSdk.EXTRA_TOKEN, "ya-token"))
        val panel = a.binding.errorPanel
        until { panel.messageText.visibility == View.VISIBLE }
        assertFalse(ExternalAuthUi.inProgress)
        assertEquals(a.getString(R.string.alt_auth_link_hint_409_parent_phone), text(panel.messageText))
        assertEquals(View.VISIBLE, panel.pairCodeButton.visibility)
        val details = a.getString(R.string.alt_auth_link_err_409_parent_phone_owner, "mom")
        // The status written to the log names the device's owner, mom.
        assertTrue(sessionLog().contains("session: " + a.getString(R.string.alt_auth_status_link_error, details)))
        assertNull(prefs.getString("user_mode", null))
        // After the refused link no user mode is stored and the session cookie is gone.
        assertNull(cookies.getCookie(url))
    }

    @Test
    fun googleSignInOfTheChildsParentLinksTheParentsDevice() {
        val kid = user("kid", "child")
        val mom = user("mom", "parent")
        // mom is registered as kid's parent, which the link of the parent's account on this device
        // depends on.
        synchronized(state) { state.addParent(kid, mom) }
        signedIn(kid)
        storedChild(kid)
        val a = launch(parentLoginOnChild = true) // a parent signs in only on a child's device
        // The parent's session replaces the child's cookie before the Google answer arrives.
        signedIn(mom)
        a.binding.vkButton.performClick() // wired to the Google sign-in
        shadowOf(Looper.getMainLooper()).idle()
        // AppHost answers the pending Google sign-in with the parent's address.
        AppHost.answerGoogleSignIn(a, "mom@mail.ru")
        until { a.isFinishing }
        assertFalse(ExternalAuthUi.inProgress)
        // The device is now linked to the parent and the stored mode follows.
        assertEquals(mom.id, synchronized(state) { state.devices[device()] })
        assertEquals("parent", prefs.getString("user_mode", null))
    }

    @Test
    fun aStoredSessionResumesAndAStaleOneLeavesTheForm() {
        val kid = user("kid", "child")
        synchronized(state) { state.addParent(kid, user("mom", "parent")) }
        signedIn(kid)
        storedChild(kid)
        val a = launch()
        // A stored child with a live session resumes and finishes with no input.
        until { a.isFinishing }
        // The resume also caches that the child has a parent.
        assertTrue(prefs.getBoolean("child_has_parent_cached", false))
        // A session value the server never issued.
        cookies.setCookie(url, "session=stale")
        val b = launch()
        // Once the overlay clears, the screen stays open on its form.
        until { b.binding.progressOverlay.visibility == View.GONE }
        assertFalse(b.isFinishing)
    }

    @Test
    fun parentLoginOnAChildDeviceBacksUpTheChildAndBackRestoresIt() {
        val kid = user("kid", "child")
        signedIn(kid)
        storedChild(kid)
        val childCookie = cookies.getCookie(url)
        val a = launch(parentLoginOnChild = true)
        // Launching in this mode copies the child's cookie string into the backup right away.
        assertEquals(childCookie, prefs.getString("child_session_backup_cookies", null))
        // A toast tells the user about the parent login, and the screen opens on the login flow.
        assertEquals(a.getString(R.string.alt_auth_parent_login_on_child), ShadowToast.getTextOfLatestToast())
        assertEquals(AuthFlow.LOGIN, a.flow)
        signedIn(user("mom", "parent"))
        // Back with a parent's cookie in place puts the child's cookie and username back and
        // clears the backup.
        a.onBackPressedDispatcher.onBackPressed()
        until { a.isFinishing }
        assertEquals(childCookie, cookies.getCookie(url))
        assertEquals("kid", prefs.getString("logged_username", null))
        assertNull(prefs.getString("child_session_backup_username", null))
    }

    @Test
    fun parentLoginOnAChildDeviceWithAChildAccountSwitchesTheDevice() {
        val kid = user("kid", "child")
        val kid2 = user("kid2", "child")
        signedIn(kid)
        storedChild(kid)
        val a = launch(parentLoginOnChild = true)
        signedIn(kid2)
        // A child account signs in where a parent was expected, so the device is switched to kid2.
        a.vkAuthCallback.onAuth(AccessToken("vk-token"))
        until { synchronized(state) { state.devices[device()] } == kid2.id }
        assertTrue(a.childSwitchDone)
        assertTrue(sessionLog().contains("session: " + a.getString(R.string.alt_auth_status_child_switched, "kid", "kid2")))
        // The switch leaves kid2 stored and the backup cleared.
        assertEquals(listOf("kid2", null), listOf("logged_username", "child_session_backup_username").map { prefs.getString(it, null) })
    }

    @Test
    fun parentLoginOnAChildDeviceNeedsTheParentOfTheBackedUpChild() {
        val kid = user("kid", "child")
        synchronized(state) { state.addParent(kid, user("mom", "parent")) }
        signedIn(kid)
        storedChild(kid)
        val childCookie = cookies.getCookie(url)
        val a = launch(parentLoginOnChild = true)
        signedIn(user("dad", "parent"))
        // dad is not kid's parent, so the child's session is restored once the backup is cleared.
        a.vkAuthCallback.onAuth(AccessToken("vk-token"))
        until { prefs.getString("child_session_backup_username", null) == null }
        assertEquals(childCookie, cookies.getCookie(url))
        assertEquals(1, synchronized(state) { state.sessions.size }) // the stranger's session is ended
        assertEquals("child", prefs.getString("user_mode", null))

        // the logout's connection drops: the child session is put back all the same
        BackendServer.route("POST", "/api/auth/logout") { error("connection lost") }
        // The failing logout route applies only inside this block; finally registers the normal
        // routes again for the tests that follow.
        try {
            val b = launch(parentLoginOnChild = true)
            signedIn(user("dad2", "parent"))
            b.vkAuthCallback.onAuth(AccessToken("vk-token"))
            until { prefs.getString("child_session_backup_username", null) == null }
            assertEquals(childCookie, cookies.getCookie(url))
        } finally {
            OtherAuthRoutes.register(BackendServer)
        }
    }

    @Test
    fun errorTextsNameTheHostTheCauseAndTheServersDetail() {
        val a = launch()
        // Two distinct addresses, so the TLS text can name the reserve host as an alternative.
        BaseUrlRegistry.urls = listOf(url, "https://reserve.example/")
        // The base host is localhost here, so each network message ends with this suffix.
        val host = a.getString(R.string.alt_auth_err_host_suffix, "localhost")
        // An IOException is classed by its cause: UnknownHostException gives the DNS text,
        // ConnectException the timeout text.
        assertEquals(a.getString(R.string.alt_auth_err_dns, host), a.describeError(IOException(UnknownHostException("x"))))
        assertEquals(a.getString(R.string.alt_auth_err_timeout, host), a.describeError(IOException("wrapped", ConnectException())))
        assertEquals(
            a.getString(R.string.alt_auth_err_tls, host, a.getString(R.string.alt_auth_err_tls_alternative, "reserve.example")),
            a.describeError(SSLHandshakeException("bad cert")),
        )
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))
        // The msg entries of the detail list are joined with newlines and the entry without one is
        // skipped: "a", then "b".
        assertEquals("a\nb", a.describeError(http(422, """{"detail":[{"msg":"a"},{"loc":1},{"msg":"b"}]}""")))
        // A body that isn't JSON gives the response's status message, which Retrofit's
        // Response.error sets to "Response.error()".
        assertEquals("Response.error()", a.describeError(http(500, "<html>")))
        assertEquals(a.getString(R.string.alt_auth_err_unauthorized_host, "localhost"), a.describeAuthError(http(401, "{}")))
        // An empty detail falls back to the generic 5xx text, with the host in parentheses.
        assertEquals(a.getString(R.string.alt_auth_server_err_5xx, " (localhost)"), a.describeServerError(http(503, """{"detail":""}""")))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun retryWithTimeoutFailsOverOnlyOnNetworkErrorsThatAllowIt() {
        val a = launch()
        // a appears twice, and failover skips the repeat, as the call counts below show.
        BaseUrlRegistry.urls = listOf("http://a/", "http://b/", "http://a/")
        val calls = mutableListOf<String>()
        // run starts retryWithTimeout in the activity's lifecycle scope and records the base URL
        // each attempt saw. It throws whatever fail returns for that URL and pumps the looper
        // until the deferred completes.
        fun run(oneShot: Boolean, fail: (String) -> Exception?): Result<String> {
            calls.clear()
            val d = a.lifecycleScope.async {
                runCatching { a.retryWithTimeout(oneShot) { NetworkClient.baseUrl().also { calls += it; fail(it)?.let { e -> throw e } } } }
            }
            until { d.isCompleted }
            return d.getCompleted()
        }
        // A ConnectException on a moves on to b, whose attempt returns b.
        assertEquals("http://b/", run(false) { if (it == "http://a/") ConnectException() else null }.getOrNull())
        assertEquals(listOf("http://a/", "http://b/"), calls)
        // An IOException on every address ends in that IOException once the addresses run out.
        assertTrue(run(false) { IOException("down") }.exceptionOrNull() is IOException)
        assertEquals(2, calls.size) // one attempt per distinct server
        val http = HttpException(Response.error<Any>(502, "".toResponseBody()))
        for (e in listOf(http, IllegalStateException("bug"))) {
            // An HTTP 502 or a non-network exception is rethrown after the first attempt, with no
            // switch of address.
            assertEquals(e.javaClass, run(false) { e }.exceptionOrNull()!!.javaClass)
            assertEquals(1, calls.size)
        }
        // With oneShot true, a plain IOException fails without trying the next address.
        assertTrue(run(true) { IOException("reset") }.isFailure)
        assertEquals(1, calls.size) // a one-shot request may have reached the server
        // A ConnectException still fails over in one-shot mode, ending on b.
        assertEquals("http://b/", run(true) { if (it == "http://a/") ConnectException() else null }.getOrNull())
    }
}
