/*
 * Exercises the portal screen, which routes by user mode and shows the device's lock and server
 * state. Each test uses open to store a mode, an optional child-session backup and setup-done in
 * inlo_prefs, then builds the activity. It checks which sections and buttons are visible, what the
 * status views say after updateStatusViews reads CacheService, and when the accessibility prompt
 * appears. Before each test the server state is reset and this app's service is listed as enabled
 * for accessibility, so no prompt shows unless a test replaces that setting. After each test,
 * settle drains background work.
 */
package ru.welleria.app.ui.auth

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.welleria.app.AppHost
import ru.welleria.app.R
import ru.welleria.app.service.DeviceMonitorService
import ru.welleria.app.network.models.DeviceStateResponse
import ru.welleria.app.network.models.UnlockPinItem
import ru.welleria.app.ui.main.MainActivity
import ru.welleria.app.ui.setup.E2ESetupActivity
import unnamed.CacheService
import unnamed.DeviceCacheEntry
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class PortalActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)

    @Before
    fun accessibilityOnAndNoServerState() {
        BackendServer.reset()
        // The component is named within this package, which the screen accepts as its own service
        // being enabled. The prompt test overwrites it with another app's service.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.Svc")
    }

    @After
    fun settle() = AppHost.settle()

    private fun open(mode: String?, backup: String? = null): ActivityController<PortalActivity> {
        // clear runs first, so every open starts from exactly these three values. A null mode or
        // backup leaves that key absent.
        prefs.edit().clear().putString("user_mode", mode).putString("child_session_backup_username", backup)
            .putBoolean("e2e_setup_complete", true).commit()
        return Robolectric.buildActivity(PortalActivity::class.java).setup()
    }

    private fun PortalActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PortalActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun childGoesToSetupUntilItIsDoneThenToMain() {
        // Without e2e_setup_complete a child is sent to setup. With it, the child goes to main
        // with single-top and clear-top flags. Either way the portal finishes without inflating
        // its own layout, as the null subtitle view shows.
        prefs.edit().clear().putString("user_mode", "child").commit()
        var portal = Robolectric.buildActivity(PortalActivity::class.java).create().get()
        assertEquals(E2ESetupActivity::class.java.name, shadowOf(portal).nextStartedActivity.component?.className)
        assertTrue(portal.isFinishing)

        prefs.edit().putBoolean("e2e_setup_complete", true).commit()
        portal = Robolectric.buildActivity(PortalActivity::class.java).create().get()
        val next = shadowOf(portal).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
        assertTrue(portal.isFinishing)
        assertNull(portal.findViewById(R.id.portalSubtitleText))
    }

    @Test
    fun parentAndOthersSeeTheirOwnButtons() {
        // An empty mode stands for anyone who is not a parent.
        val other = open("").get()
        assertEquals(app.getString(R.string.portal_title), other.supportActionBar!!.title)
        val otherShown = listOf(R.id.portalSubtitleText, R.id.portalChildShortcutsSection, R.id.portalLockInfoSection,
            R.id.portalParentLoginButton, R.id.portalDebugSection)
        val parentShown = listOf(R.id.childLoginButton, R.id.portalNativeParentButton, R.id.portalLogoutButton,
            R.id.portalParanoidSeedsButton, R.id.portalDebugSection)
        // Every id in the union is checked both ways, so a view shown in the wrong mode fails as
        // well as a missing one. The exit-parent-mode and invites buttons stay hidden in both
        // modes.
        val all = (otherShown + parentShown + R.id.portalExitParentModeButton + R.id.portalParentInvitesButton).toSet()
        for (id in all) assertEquals(id in otherShown, other.shown(id))
        // Anyone but a parent gets the device monitor started from the window.
        assertEquals(DeviceMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        var parent = open("parent").get()
        for (id in all) assertEquals(id in parentShown, parent.shown(id))
        // A parent's portal starts no monitor service.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.sign_out_action), parent.text(R.id.portalLogoutButton))

        // With a child's session backed up, the parent also gets the exit button, and the logout
        // button offers switching back.
        parent = open("parent", backup = "kid").get()
        assertTrue(parent.shown(R.id.portalExitParentModeButton))
        assertEquals(app.getString(R.string.switch_back_login), parent.text(R.id.portalLogoutButton))
    }

    @Test
    fun serverStatusShowsTheAgeAndItsColour() {
        val portal = open("parent").get()
        val cache = CacheService(app)
        fun status(agoMs: Long?): Pair<String, Int?> {
            // The stored value is the contact time, that is now minus the age. A null age stores
            // 0, which the screen shows as no data.
            cache.prefs.edit().putLong("last_server_contact_ms", agoMs?.let { System.currentTimeMillis() - it } ?: 0L).commit()
            portal.updateStatusViews()
            val dot = portal.findViewById<View>(R.id.portalServerStatusDot).background as GradientDrawable
            return portal.text(R.id.portalServerConnectionText) to dot.color?.defaultColor
        }
        fun color(res: Int) = ContextCompat.getColor(app, res)
        assertEquals(app.getString(R.string.portal_server_status_no_data) to color(android.R.color.darker_gray), status(null))
        val ago = app.getString(R.string.portal_server_status_ago)
        fun line(t: String) = app.getString(R.string.portal_server_status_last_sync, t + ago)
        // Worked values: 5 s is green. 120 s shows whole minutes and 270 s shows minutes and
        // seconds, both orange. 7 500 s is 2 h 5 min and red, and 90 061 s is 1 d 1 h 1 min 1 s,
        // also red.
        assertEquals(line("5 сек.") to color(android.R.color.holo_green_dark), status(5_000))
        assertEquals(line("2 мин.") to color(android.R.color.holo_orange_dark), status(120_000))
        assertEquals(line("4 мин. 30 сек.") to color(android.R.color.holo_orange_dark), status(270_000))
        assertEquals(line("2ч 5м") to color(android.R.color.holo_red_dark), status(7_500_000))
        assertEquals(line("1дн 1ч 1м 1с") to color(android.R.color.holo_red_dark), status(90_061_000))
    }

    @Test
    fun lockInfoComesFromTheCachedEntry() {
        val portal = open("").get()
        val lockViews = listOf(R.id.portalUnlockStatusText, R.id.portalScheduleSectionTitle, R.id.portalScheduleContentText,
            R.id.portalSleepInfoText, R.id.portalAccumulatedRow, R.id.portalBonusRow, R.id.portalUnlockPinRow)
        // With nothing cached, only the no-cache text shows and every lock view is hidden.
        assertTrue(portal.shown(R.id.portalLockInfoNoCacheText))
        for (id in lockViews) assertTrue(!portal.shown(id))

        val zone = ZoneId.systemDefault()
        val now = OffsetDateTime.now(zone)
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val today = LocalDate.now(zone).toString()
        // Asleep: the allowed hours start in one hour; no bonus runs.
        CacheService(app).saveDeviceState(DeviceStateResponse(DeviceCacheEntry(zone.id, now.plusHours(1).format(hhmm),
            now.plusHours(3).format(hhmm), null, 4, 3, today, 1), listOf(UnlockPinItem("1111", 10), UnlockPinItem("2222", 20))))
        portal.updateStatusViews()
        assertTrue(!portal.shown(R.id.portalLockInfoNoCacheText))
        assertEquals("Сейчас: время сна", portal.text(R.id.portalUnlockStatusText))
        assertEquals("Ежедневно ${now.plusHours(1).format(hhmm)}–${now.plusHours(3).format(hhmm)}", portal.text(R.id.portalScheduleContentText))
        // Only the start of the minutes is matched, because the exact remaining minutes depend on
        // the time elapsed since now was taken.
        assertTrue(portal.text(R.id.portalSleepInfoText).startsWith("Время сна до ${now.plusHours(1).format(hhmm)} (ещё 0 ч 5"))
        assertEquals(app.getString(R.string.portal_temp_unlock_available_format, 4), portal.text(R.id.portalAccumulatedText))
        assertEquals(app.getString(R.string.portal_temp_daily_info, 3, 1, today, 2), portal.text(R.id.portalAccumulatedDailyInfoText))
        assertEquals(app.getString(R.string.portal_unlock_codes_info, 2, 2), portal.text(R.id.portalUnlockCodesText))
        // While asleep with no bonus, the use-accumulated button and the PIN row show and the
        // bonus row stays hidden. The bonus case below reverses all three.
        assertTrue(portal.shown(R.id.portalUseAccumulatedBtn) && portal.shown(R.id.portalUnlockPinRow) && !portal.shown(R.id.portalBonusRow))

        // Allowed now, with a full bonus running for 30 minutes; the daily count is from another day.
        val until = now.plusMinutes(30)
        CacheService(app).saveDeviceState(DeviceStateResponse(DeviceCacheEntry(zone.id, now.minusHours(1).format(hhmm),
            now.plusHours(1).format(hhmm), listOf("Пн–Пт 08:00–20:00"), 0, 2, "2000-01-01", 5, until.toString(), true, true)))
        portal.updateStatusViews()
        assertEquals("Сейчас: доступ открыт", portal.text(R.id.portalUnlockStatusText))
        assertEquals("Пн–Пт 08:00–20:00", portal.text(R.id.portalScheduleContentText))
        assertTrue(!portal.shown(R.id.portalSleepInfoText))
        // The stored day is in the past, so the used count 5 is shown as 0 and the date is shown
        // as today.
        assertEquals(app.getString(R.string.portal_temp_daily_info, 2, 0, today, 2), portal.text(R.id.portalAccumulatedDailyInfoText))
        // The end is 30 minutes after now, but some time has passed since until was taken, so the
        // whole minutes left come out as 29.
        assertEquals(app.getString(R.string.portal_bonus_active_format_full, until.format(hhmm), 29), portal.text(R.id.portalBonusActiveText))
        assertTrue(portal.shown(R.id.portalBonusRow) && !portal.shown(R.id.portalUseAccumulatedBtn) && !portal.shown(R.id.portalUnlockPinRow))
    }

    @Test
    fun accessibilityPromptShowsOncePerScreen() {
        // Replacing the setting with another app's service makes the screen ask for accessibility.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Svc")
        val controller = open("")
        // Pausing and resuming the same screen must not show the prompt again, so only one dialog
        // exists.
        controller.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
        // A new non-parent screen asks again while a parent screen does not, so the count rises to
        // two and stays there.
        open("")
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        open("parent")
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
