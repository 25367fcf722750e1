/*
 * Drives PortalActivity under Robolectric against an in-process backend, clicking its buttons and
 * checking the intents they start, the preferences and cookies they change and the text they show.
 * Each test seeds the preferences and builds the activity through open, which waits until the
 * portal's job has no children, so its first sync with the server is over before anything is
 * asserted. After a click that goes to the server, settle is called again before checking. Before
 * every test the server is started, cookies are cleared and an accessibility service of this
 * package is listed as enabled; AppHost.settle runs after every test.
 */
package ru.welleria.app.ui.auth

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import backend.DeviceRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.welleria.app.AppHost
import ru.welleria.app.R
import ru.welleria.app.ui.parent.ParentHomeActivity
import ru.welleria.app.ui.setup.E2ESetupActivity
import unnamed.AppLogSink
import unnamed.CacheService
import unnamed.NetworkClient

@RunWith(RobolectricTestRunner::class)
class PortalButtonsTest {
    /**
     * The preferences file the portal reads; open clears it before each build, so values never
     * carry over from an earlier open.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
    /**
     * Server root that tests append paths to; cookie calls trim a trailing slash from it first.
     */
    private val base = NetworkClient.baseUrl()

    @Before
    fun server() {
        AppHost.startServer()
        CookieManager.getInstance().removeAllCookies(null)
        // Puts an accessibility service entry under this app's package into secure settings, so
        // every test starts with that setting present.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.Svc")
    }

    @After
    fun settle() = AppHost.settle()

    /**
     * Replaces all stored preferences with the given pairs, using commit so they are written
     * before the activity reads them, then builds a fully set-up portal and waits for its first
     * server work.
     */
    private fun open(vararg pairs: Pair<String, String>): PortalActivity {
        val ed = prefs.edit().clear()
        pairs.forEach { (k, v) -> ed.putString(k, v) }
        ed.commit()
        return Robolectric.buildActivity(PortalActivity::class.java).setup().get().also { settle(it) }
    }

    /** Waits for the portal's server work (the first sync, a button's action) to end. */
    private fun settle(portal: PortalActivity) = AppHost.idleUntil { portal.job.children.none() }

    /**
     * Returns the next activity the portal started, or null if the click started none; taking it
     * from the shadow's queue means later clicks see only their own intents.
     */
    private fun PortalActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun PortalActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PortalActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun shortcutsOpenTheirPages() {
        val portal = open()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, portal.click(R.id.openAccessibilityButton)?.action)
        assertEquals("https://families.google.com/familylink/", portal.click(R.id.openFamilyLinkButton)?.dataString)
        assertEquals(base + "setup", portal.click(R.id.openSetupPortalButton)?.dataString)
        // The !! fails the test at once if this click starts nothing.
        val login = portal.click(R.id.portalParentLoginButton)!!
        assertEquals(AuthActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("parent_login_on_child", false))
    }

    @Test
    fun parentButtonsOpenScreensHandleDebugInfoAndEndTheSession() {
        val mom = BackendServer.state.addUser("mom@example.com", "parent", "mom")
        // Opens a fresh server session for mom and stores it as the cookie; it is called again
        // later because ending the session removes the cookie.
        fun session() = CookieManager.getInstance().setCookie(base.trimEnd('/'), "session=" + BackendServer.state.openSession(mom))
        session()
        var portal = open("user_mode" to "parent", "logged_username" to "mom")
        assertEquals(ParentHomeActivity::class.java.name, portal.click(R.id.portalNativeParentButton)?.component?.className)
        val seeds = portal.click(R.id.portalParanoidSeedsButton)!!
        assertEquals(E2ESetupActivity::class.java.name, seeds.component?.className)
        assertTrue(seeds.getBooleanExtra("show_mode_choice", false))

        // A logged event must appear as the last debug line, in the form tag: message, and the
        // copy button must put exactly the shown text on the clipboard.
        AppLogSink.log("test", "Portal", "event", null)
        portal.updateDebugInfo()
        portal.click(R.id.portalDebugCopyAllButton)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(portal.text(R.id.debugInfoText), clip)
        assertTrue(clip.endsWith("Portal: event"))
        // Clearing drops the log lines, leaving the text ending at the log heading.
        portal.click(R.id.portalDebugClearButton)
        assertTrue(portal.text(R.id.debugInfoText).endsWith("Журнал:"))

        // Child login ends the parent session: it opens the auth screen, finishes the portal,
        // removes mode and user name and clears the cookie.
        assertEquals(AuthActivity::class.java.name, portal.click(R.id.childLoginButton)?.component?.className)
        assertTrue(portal.isFinishing)
        assertFalse(prefs.contains("user_mode") || prefs.contains("logged_username"))
        assertEquals(null, CookieManager.getInstance().getCookie(base))

        // With a child session backed up, logout restores the child's user name, mode and cookie
        // and removes the backup keys.
        session()
        portal = open("user_mode" to "parent", "logged_username" to "mom", "child_session_backup_username" to "kid",
            "child_session_backup_mode" to "child", "child_session_backup_cookies" to "session=kid")
        assertEquals(AuthActivity::class.java.name, portal.click(R.id.portalLogoutButton)?.component?.className)
        assertEquals("kid" to "child", prefs.getString("logged_username", null) to prefs.getString("user_mode", null))
        assertFalse(prefs.contains("child_session_backup_username"))
        assertEquals("session=kid", CookieManager.getInstance().getCookie(base))
    }

    @Test
    fun deviceActionsGoToTheServerAndTheirAnswerIsShown() {
        // Binds this device to the child and gives it rules: schedule 00:00 to 00:00, two
        // accumulated unlocks, a daily limit of one and one PIN mapped to 30.
        val kid = BackendServer.state.addUser("kid@example.com", "child")
        val device = NetworkClient.deviceId(app)
        BackendServer.state.devices[device] = kid.id
        BackendServer.portal.rules[device] = DeviceRules(scheduleStart = "00:00", scheduleEnd = "00:00", accumulated = 2,
            dailyLimit = 1, pins = linkedMapOf("1234" to 30))
        val portal = open()
        assertTrue(portal.shown(R.id.portalUnlockPinRow))
        assertEquals(app.getString(R.string.portal_unlock_codes_info, 1, 1), portal.text(R.id.portalUnlockCodesText))
        // The first sync must record a time of last server contact.
        assertTrue(CacheService(app).prefs.getLong("last_server_contact_ms", 0) > 0)

        // Using one of the two accumulated unlocks shows an unlock end and leaves 1 available.
        portal.click(R.id.portalUseAccumulatedBtn)
        settle(portal)
        assertTrue(portal.text(R.id.portalBonusActiveText).startsWith("Разблокировано до"))
        assertEquals(app.getString(R.string.portal_temp_unlock_available_format, 1), portal.text(R.id.portalAccumulatedText))

        // Pausing hides the bonus row and clears the unlock end on the server.
        portal.click(R.id.portalPauseBonusBtn)
        settle(portal)
        assertFalse(portal.shown(R.id.portalBonusRow))
        assertEquals(null, BackendServer.portal.rules[device]!!.unlockUntilMs)

        // A second use hits the daily limit of one, so the refusal is shown as a toast.
        portal.click(R.id.portalUseAccumulatedBtn)
        settle(portal)
        assertEquals("Дневной лимит разблокировок исчерпан", ShadowToast.getTextOfLatestToast())

        portal.click(R.id.portalUnlockPinBtn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth first and returns the first EditText it meets, or
        // null if there is none.
        fun View.edit(): EditText? = this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }
        dialog.window!!.decorView.edit()!!.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(portal)
        assertTrue(portal.shown(R.id.portalBonusRow))
        // The used PIN is removed from the server's rules, so it cannot unlock again.
        assertEquals(emptyMap<String, Int>(), BackendServer.portal.rules[device]!!.pins)
    }

    @Test
    fun parentSeesItsInvites() {
        val mom = BackendServer.state.addUser("mom@example.com", "parent", "mom")
        val kid = BackendServer.state.addUser("kid@example.com", "child", "kid")
        // One pending invite naming the kid, so the button text uses a count of 1 and the dialog
        // lists the kid's name.
        BackendServer.portal.invites[mom.id] = mutableListOf(kid.id)
        CookieManager.getInstance().setCookie(base.trimEnd('/'), "session=" + BackendServer.state.openSession(mom))
        val portal = open("user_mode" to "parent", "logged_username" to "mom")
        assertEquals(app.getString(R.string.portal_parent_invites_count, 1), portal.text(R.id.portalParentInvitesButton))
        portal.click(R.id.portalParentInvitesButton)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("kid", list.adapter.getItem(0))
    }
}
