/*
 * Checks PolicyLockActivity and how DeviceMonitorService raises and drops it from cached device
 * rules. Cached rules whose allowed window starts an hour from now make the device locked, and
 * rules from 00:00 to 00:00 leave it unlocked. Tests reach the screen as the monitor starts it:
 * they create the service, take the intent it started and build the activity from that intent.
 * Lock state lives in shared singletons (LockScreenState, LockController, GoogleUiState) and in
 * the inlo_prefs file, so the setup resets all of them and the backend before each test.
 */
package ru.welleria.app.ui.lock

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.welleria.app.R
import ru.welleria.app.network.models.DeviceStateResponse
import ru.welleria.app.service.DeviceMonitorService
import unnamed.CacheService
import unnamed.LockScreenState
import unnamed.DeviceCacheEntry
import unnamed.GoogleUiState
import unnamed.LockController
import java.io.ByteArrayOutputStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class PolicyLockActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Computed once per test instance; the lock text is expected to show this time as the unlock
     * time.
     */
    private val opens = ZonedDateTime.now().plusHours(1).format(hhmm)

    @Before
    fun noLock() {
        BackendServer.reset()
        app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        LockScreenState.currentLockActivity = null
        LockScreenState.currentLockPayload = null
        LockController.instance = null
        GoogleUiState.externalUiActive = false
    }

    /** Caches rules whose allowed hours start in an hour (locked now), or allow the whole day. */
    private fun cache(locked: Boolean) = CacheService(app).saveDeviceState(DeviceStateResponse(DeviceCacheEntry(
        ZoneId.systemDefault().id, if (locked) opens else "00:00", if (locked) ZonedDateTime.now().plusHours(2).format(hhmm) else "00:00")))

    /** The lock screen as the monitor brings it up at its start. */
    private fun lockFromMonitor(): ActivityController<PolicyLockActivity> {
        // Starting the service makes it read the cached rules; when they lock, it starts the lock
        // screen, which the next line takes from the app's started-activity queue.
        Robolectric.buildService(DeviceMonitorService::class.java).create().startCommand(0, 1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PolicyLockActivity::class.java.name, intent.component?.className)
        // setup runs the lifecycle through resume, so the screen is up as a shown lock would be.
        return Robolectric.buildActivity(PolicyLockActivity::class.java, intent).setup()
    }

    private fun PolicyLockActivity.view(id: Int) = findViewById<View>(id)
    private fun PolicyLockActivity.text(id: Int) = (view(id) as TextView).text.toString()

    @Test
    fun cachedLockBringsTheScreenUpThroughTheMonitorAndItsEndClosesIt() {
        cache(locked = true)
        // While an external UI is marked active, the monitor starts no lock screen even though the
        // rules lock; clearing the flag lets the next start bring it up.
        GoogleUiState.externalUiActive = true
        Robolectric.buildService(DeviceMonitorService::class.java).create().startCommand(0, 1)
        assertNull(shadowOf(app).nextStartedActivity)
        GoogleUiState.externalUiActive = false

        val lock = lockFromMonitor().get()
        // The payload text is the lock title and, on a second line, the unlock time, here the
        // window start an hour from now.
        assertEquals(app.getString(R.string.lock_title) + "\n" + app.getString(R.string.lock_unlock_at, opens),
            lock.text(R.id.lockPayloadText))
        // Once the cache no longer locks, a refresh requested from the window clears the payload
        // and finishes the screen.
        cache(locked = false)
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(lock)
        assertNull(LockScreenState.currentLockPayload)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun showsWhatIsSetRedrawsOnANewIntentAndKeepsTheLockOnBack() {
        cache(locked = true)
        val controller = lockFromMonitor()
        val lock = controller.get()
        // Optional parts, each hidden until LockScreenState holds its data.
        val parts = listOf(R.id.lockServerMessageText, R.id.lockPreviewImage, R.id.lockPreviewSourceText,
            R.id.lockEngProgressText, R.id.lockEngScreenshotImage, R.id.lockEngFeedbackText)
        for (id in parts) assertEquals(View.GONE, lock.view(id).visibility)

        // A real 4x4 JPEG, so the image views get a decodable picture.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        LockScreenState.serverMessageVisible = true
        LockScreenState.serverMessageText = "Сделай уроки"
        LockScreenState.lockPreviewJpeg = jpeg
        LockScreenState.lockPreviewSetByPackage = "com.game"
        LockScreenState.lockEngPending = true
        LockScreenState.lockEngStatusKey = "upload"
        LockScreenState.lockEngScreenshot = jpeg
        LockScreenState.lockEngFeedback = "Принято"
        // A new intent makes the open screen redraw from LockScreenState, now showing every part.
        controller.newIntent(Intent())
        for (id in parts) assertEquals(View.VISIBLE, lock.view(id).visibility)
        assertEquals(listOf("Сделай уроки", app.getString(R.string.lock_preview_by, "com.game"),
            app.getString(R.string.lock_eng_progress, "upload"), "Принято"),
            listOf(R.id.lockServerMessageText, R.id.lockPreviewSourceText, R.id.lockEngProgressText, R.id.lockEngFeedbackText)
                .map { lock.text(it) })

        lock.findViewById<View>(R.id.lockMarketplaceButton).performClick()
        // The marketplace button opens this app's own market page.
        assertEquals("market://details?id=" + app.packageName, shadowOf(lock).nextStartedActivity.dataString)
        // Back must not close the lock.
        lock.onBackPressedDispatcher.onBackPressed()
        assertFalse(lock.isFinishing)
    }

    @Test
    fun closesAtOnceWithoutAPayload() {
        // Built without the monitor's intent and with nothing cached, the screen finishes during
        // create.
        val lock = Robolectric.buildActivity(PolicyLockActivity::class.java).create().get()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun onlyTheRegisteredScreenClosingClearsTheLockStateAndARotationKeepsIt() {
        cache(locked = true)
        // A refresh with a locking cache sets the payload and starts the controller's monitor
        // before any screen exists.
        DeviceMonitorService.refreshLock(app, null)
        // Of two screens, the newer one is the one the lock state points to.
        val older = Robolectric.buildActivity(PolicyLockActivity::class.java).setup()
        val newer = Robolectric.buildActivity(PolicyLockActivity::class.java).setup()
        val monitor = LockController.instance!!.monitor!!
        val payload = LockScreenState.currentLockPayload
        LockScreenState.lockPreviewJpeg = ByteArray(1)
        assertTrue(monitor.running)

        // Destroying the older, unregistered screen changes neither the registration, the payload
        // nor the monitor.
        older.destroy()
        assertSame(newer.get(), LockScreenState.currentLockActivity?.get())
        assertEquals(payload, LockScreenState.currentLockPayload)
        assertTrue(monitor.running)

        // A recreate rebuilds the activity without finishing it, and the rebuilt one takes the
        // registration, so the payload stays.
        newer.recreate()
        assertFalse(newer.get().isFinishing)
        assertSame(newer.get(), LockScreenState.currentLockActivity?.get())
        assertEquals(payload, LockScreenState.currentLockPayload)

        // Only the registered screen being finished and destroyed clears all state, including the
        // preview bytes set above, and stops the monitor.
        newer.get().finish()
        newer.pause().stop().destroy()
        assertNull(LockScreenState.currentLockActivity)
        assertFalse(LockScreenState.isLockActivityVisible)
        assertNull(LockScreenState.currentLockPayload)
        assertNull(LockScreenState.lockPreviewJpeg)
        assertFalse(monitor.running)

        // Without a payload the monitor is left alone.
        monitor.start()
        Robolectric.buildActivity(PolicyLockActivity::class.java).setup().destroy()
        assertTrue(monitor.running)
        monitor.stop()
    }
}
