package ru.welleria.app.ui.auth

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import backend.BackendServer
import okhttp3.MediaType.Companion.toMediaType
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
import retrofit2.HttpException
import retrofit2.Response
import ru.welleria.app.AppHost
import ru.welleria.app.AppHost.answerGoogleSignIn
import ru.welleria.app.AppHost.idleUntil
import ru.welleria.app.AppHost.openedScreens
import ru.welleria.app.R
import ru.welleria.app.ui.parent.ParentHomeActivity
import unnamed.BaseUrlRegistry
import unnamed.GoogleUiState
import unnamed.NetworkClient
import unnamed.SessionCookieJar
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private val app = AppHost.app
    private val prefs = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
    /**
     * Read once per instance. The tests use it to add users and to inspect what the app did on the
     * server.
     */
    private val state = BackendServer.state

    @Before
    fun setUp() = AppHost.startServer()

    @After
    fun settle() = AppHost.settle()

    /**
     * setup drives the activity through create, start and resume, so with a stored session it may
     * already be finishing when it returns.
     */
    private fun start(parentLoginOnChild: Boolean = false): AuthActivity {
        val intent = Intent(app, AuthActivity::class.java).putExtra("parent_login_on_child", parentLoginOnChild)
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    /** Signs in with Google's account screen answering for the email, and waits for the outcome. */
    private fun AuthActivity.signIn(email: String?, expiresInSec: Long = 3600): AuthActivity = apply {
        binding.googleSignInButton.performClick()
        answerGoogleSignIn(this, email, expiresInSec = expiresInSec)
        // Waits for either outcome: success finishes the activity, and failure reveals the error
        // summary.
        idleUntil { isFinishing || binding.authErrorSummary.isShown }
    }

    /**
     * Only for runs where the stored session should send the user on, since it waits until the
     * activity finishes.
     */
    private fun startAndWait() = start().also { a -> idleUntil { a.isFinishing } }

    private fun AuthActivity.error() = binding.authErrorSummary.text.toString()

    /**
     * The parent's email is the child's prefixed with p-, so several such pairs can coexist in one
     * state.
     */
    private fun childWithParent(email: String) = state.addUser(email, "child").also {
        state.addParent(it, state.addUser("p-$email", "parent"))
    }

    @Test
    fun savedParentSessionResumesAtOnceAndSyncsInTheBackground() {
        // hasAccess makes this a parent who goes straight to the home screen rather than the lock
        // screen.
        val parent = state.addUser("mama@example.org", "parent").apply { hasAccess = true }
        start().signIn(parent.email)
        assertEquals(listOf("ParentHomeActivity"), openedScreens())
        // Changed after the first sign-in, so the resumed session's background sync shows up as
        // the new avatar URL reaching prefs.
        parent.avatarUrl = "https://example.org/mama.png"

        // With a saved parent session the second start finishes at once. The home intent is taken
        // before the sync completes.
        val resumed = start()
        assertTrue(resumed.isFinishing)
        val home = shadowOf(app).nextStartedActivity
        idleUntil { prefs.getString("user_avatar_url", null) == parent.avatarUrl }
        val homeScreen = Robolectric.buildActivity(ParentHomeActivity::class.java, home).setup().get()
        assertTrue(AppHost.describe(homeScreen).contains(app.getString(R.string.app_name)))
    }

    @Test
    fun storedSessionIsRecheckedAndOfflineTheCachedRoleDecides() {
        childWithParent("kid@example.org")
        start().signIn("kid@example.org")
        assertEquals(listOf("ChildHomeActivity"), openedScreens())
        assertFalse(GoogleUiState.externalUiActive)
        // An activity destroyed right after create has already started the session check. settle
        // lets that check end, and the username must still be stored afterwards.
        Robolectric.buildActivity(AuthActivity::class.java).create().destroy() // closed during the check
        AppHost.settle()
        assertEquals("kid@example.org", prefs.getString("logged_username", null))
        // The cached flag is cleared so the next online start must set it again from the server's
        // answer.
        prefs.edit().putBoolean("child_has_parent_cached", false).commit()
        startAndWait()
        assertEquals(listOf("ChildHomeActivity"), openedScreens())
        assertTrue(prefs.getBoolean("child_has_parent_cached", false))

        // With the server stopped, the cached role decides. A child with the cached parent flag
        // goes home, and one without it waits for a parent.
        BackendServer.stop()
        startAndWait()
        assertEquals(listOf("ChildHomeActivity"), openedScreens())
        prefs.edit().putBoolean("child_has_parent_cached", false).commit()
        startAndWait()
        assertEquals(listOf("ParentWaitActivity"), openedScreens())

        // The restarted server has no state, so it rejects the stored cookie. The app then drops
        // username and mode and keeps the form open.
        AppHost.startServer() // the server no longer knows the session: 401
        val form = start()
        idleUntil { prefs.getString("logged_username", null) == null }
        assertFalse(form.isFinishing)
        assertNull(prefs.getString("user_mode", null))
    }

    @Test
    fun newParentWithoutAccessIsLockedAfterTheSessionIsSaved() {
        val a = start()
        // New account plus the parent check makes the exchange create a parent. That parent has no
        // access yet and so lands on the lock screen.
        a.binding.authNewAccountRadio.isChecked = true
        a.binding.authParentCheck.isChecked = true
        a.signIn("papa@example.org")
        assertEquals(listOf("ParentLockActivity"), openedScreens())
        val parent = state.userByEmail("papa@example.org")!!
        assertEquals("parent", parent.role)
        assertEquals("parent", prefs.getString("user_mode", null))
        assertEquals("papa@example.org", prefs.getString("logged_username", null))
        // By the time the lock screen opens, the session cookie and the server's device link must
        // already exist.
        assertTrue(SessionCookieJar.cookieHeader(NetworkClient.baseUrl())!!.startsWith("session="))
        val device = NetworkClient.deviceId(app)
        assertEquals(parent.id, state.devices[device])
        // The status report is sent in the background, hence the wait.
        idleUntil { state.statusReports[device]?.get("user_mode") == "parent" }
    }

    @Test
    fun childDeviceIsLinkedThenTheChildWaitsForAParent() {
        start().signIn("new-kid@example.org")
        assertEquals(listOf("ParentWaitActivity"), openedScreens())
        val child = state.userByEmail("new-kid@example.org")!!
        assertEquals("child", child.role)
        assertEquals(child.id, state.devices[NetworkClient.deviceId(app)])
        assertEquals(child.id, prefs.getInt("inlo_user_id", 0))
    }

    @Test
    fun tokenExchangeFailsOverToTheNextHostOnNetworkErrorsOnly() {
        val live = BaseUrlRegistry.urls.first()
        // Binding port 0 and closing the socket yields a port nothing listens on, so requests to
        // it fail with a network error.
        val dead = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        BaseUrlRegistry.urls = listOf(dead, live)
        childWithParent("kid@example.org")
        start().signIn("kid@example.org")
        assertEquals(listOf("ChildHomeActivity"), openedScreens())
        assertEquals(live, NetworkClient.baseUrl())
        // The live host is the second entry, which letterOf names B.
        assertEquals("B", BaseUrlRegistry.letterOf(NetworkClient.baseUrl()))

        BaseUrlRegistry.urls = listOf(live, dead)
        // An expired token gets a 401 from the live host. That is a server answer rather than a
        // network error, so the app stays on that host and names it in the error instead of
        // failing over.
        val a = start().signIn("kid@example.org", expiresInSec = -60)
        assertEquals(live, NetworkClient.baseUrl())
        assertEquals(app.getString(R.string.auth_err_unauthorized_host, "localhost"), a.error())
    }

    @Test
    fun failedChildLinkShowsTheMessageOfItsCodeAndLeavesNoHalfSession() {
        start().signIn("first@example.org")
        openedScreens()
        // The server still links the device to the first child, so linking it to a second child
        // fails.
        prefs.edit().clear().commit() // the app's data is cleared; the device stays linked
        val a = start().signIn("second@example.org")
        assertTrue(openedScreens().isEmpty())
        assertTrue(a.error(), a.error().contains("устройство уже привязано к другому аккаунту ребёнка (HTTP 409)"))
        // After the failed link no mode, username or cookie remains, so a half-made session cannot
        // resume on the next start.
        assertNull(prefs.getString("user_mode", null))
        assertNull(prefs.getString("logged_username", null))
        assertNull(SessionCookieJar.cookieHeader(NetworkClient.baseUrl()))
    }

    @Test
    fun parentLoginOnChildDeviceKeepsTheChildAndDropsTheBackupOnClose() {
        childWithParent("kid@example.org")
        start().signIn("kid@example.org")
        openedScreens()
        // parent_login_on_child hides the mode choice and backs up the child's username and
        // cookies before any parent sign-in.
        val controller = Robolectric.buildActivity(AuthActivity::class.java,
            Intent(app, AuthActivity::class.java).putExtra("parent_login_on_child", true)).setup()
        val a = controller.get()
        assertEquals(View.GONE, a.binding.authModeGroup.visibility)
        assertEquals("kid@example.org", prefs.getString("child_session_backup_username", null))
        assertTrue(prefs.getString("child_session_backup_cookies", "")!!.startsWith("session="))

        val childCookie = SessionCookieJar.cookieHeader(NetworkClient.baseUrl())
        childWithParent("other-kid@example.org")
        // In this mode, signing in as another child is refused with the parent-only message. The
        // child's mode, username and cookie stay as they were.
        a.signIn("other-kid@example.org")
        assertEquals(app.getString(R.string.oauth_err_parent_only), a.error())
        assertTrue(openedScreens().isEmpty())
        assertEquals("child", prefs.getString("user_mode", null))
        assertEquals("kid@example.org", prefs.getString("logged_username", null))
        assertEquals(childCookie, SessionCookieJar.cookieHeader(NetworkClient.baseUrl()))

        // Finishing and then destroying the screen must remove both backup entries.
        a.finish()
        controller.pause().stop().destroy()
        assertNull(prefs.getString("child_session_backup_username", null))
        assertNull(prefs.getString("child_session_backup_cookies", null))
    }

    @Test
    fun formShowsItsFieldsByModeClearsTheSessionAndCopiesTheError() {
        val a = start()
        val b = a.binding
        // By default the new-account fields are hidden and the button carries the OAuth text.
        // Choosing a new account shows the fields and switches the button text, and the parent
        // check then hides the child field.
        assertEquals(View.GONE, b.newAccountContainer.visibility)
        assertEquals(app.getString(R.string.auth_primary_btn_oauth), b.googleSignInButton.text)
        b.authNewAccountRadio.isChecked = true
        assertEquals(View.VISIBLE, b.newAccountContainer.visibility)
        assertEquals(View.VISIBLE, b.newChildFieldLayout.visibility)
        assertEquals(app.getString(R.string.auth_primary_btn_exchange), b.googleSignInButton.text)
        b.authParentCheck.isChecked = true
        assertEquals(View.GONE, b.newChildFieldLayout.visibility)

        a.signIn("mama@example.org")
        // user_mode is set by hand so the clear-session button is seen to remove it along with the
        // username and the cookie.
        prefs.edit().putString("user_mode", "parent").commit()
        b.authClearSessionBtn.performClick()
        assertNull(prefs.getString("logged_username", null))
        assertNull(prefs.getString("user_mode", null))
        assertNull(SessionCookieJar.cookieHeader(NetworkClient.baseUrl()))

        // The copy button puts the shown error text on the clipboard as its first item.
        a.showErrorText("Ошибка входа")
        b.authErrorCopyBtn.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Ошибка входа", clip.getItemAt(0).text.toString())
    }

    @Test
    fun serverErrorsShowTheirDetailAndA401NamesTheHost() {
        val a = start()
        a.binding.googleSignInButton.performClick()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        // A token that is not a JWT still goes to the server, whose detail message is shown as is.
        // The external Google UI flag is cleared afterwards.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", Bundle().apply { putString("idToken", "not-a-jwt") }))
        idleUntil { a.binding.authErrorSummary.isShown }
        assertEquals("Некорректный Google ID token", a.error())
        assertFalse(GoogleUiState.externalUiActive)
        a.signIn("mama@example.org", expiresInSec = -60)
        assertEquals(app.getString(R.string.auth_err_unauthorized_host, "localhost"), a.error())
    }

    @Test
    fun describeAuthErrorReadsEveryDetailFormAndNamesNetworkFailures() {
        val a = start()
        fun http(code: Int, body: String) =
            HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // A numeric detail is shown as text. A list yields the msg of each object item, joined by
        // newlines, and skips other items. A list without any msg falls back to the generic error.
        // A body without detail is shown raw, and an HTML body gives the text Response.error().
        assertEquals("42", a.describeAuthError(http(400, """{"detail":42}""")))
        assertEquals("a\nb", a.describeAuthError(http(422, """{"detail":[{"msg":"a"},7,{"x":1},{"msg":"b"}]}""")))
        assertEquals(app.getString(R.string.err_generic), a.describeAuthError(http(422, """{"detail":[1]}""")))
        assertEquals("""{"error":"x"}""", a.describeAuthError(http(500, """{"error":"x"}""")))
        assertEquals("Response.error()", a.describeAuthError(http(502, "<html>")))
        // Network failures are named by kind together with the host. The TLS failure is recognised
        // even when wrapped in another exception.
        val tls = a.describeAuthError(RuntimeException(SSLHandshakeException("Chain validation failed")))
        assertTrue(tls, tls.startsWith("Не удалось установить защищённое соединение с сервером (хост: localhost)."))
        assertEquals("Сервер не найден (DNS) (хост: localhost). Проверьте интернет/VPN и Private DNS.",
            a.describeAuthError(UnknownHostException("x")))
        assertEquals("Сервер временно недоступен (хост: localhost). Попробуйте ещё раз через минуту.",
            a.describeAuthError(SocketTimeoutException()))
    }

    @Test
    fun failedCancelledOrTokenlessGoogleSignInShowsTheDiagnostics() {
        val a = start()
        // A failing status and a success without a token each show their own headline plus a
        // details panel that reports the external Google UI flag. The flag is set while the
        // account screen is open and cleared once it answers.
        for ((status, headline) in listOf(12501 to R.string.debug_google_panel_invoke_failed, 0 to R.string.debug_google_panel_token_failed)) {
            a.binding.googleSignInButton.performClick()
            assertTrue(GoogleUiState.externalUiActive)
            answerGoogleSignIn(a, null, status)
            assertEquals(app.getString(headline), a.error())
            assertTrue(a.binding.authErrorDetails.isShown)
            assertTrue(a.binding.authErrorDetails.text.contains("Флаг внешнего Google-UI"))
            assertFalse(GoogleUiState.externalUiActive)
        }
        // The token-less case runs last and adds the empty-idToken note to the details.
        assertTrue(a.binding.authErrorDetails.text.contains("idToken пустой"))
    }
}
