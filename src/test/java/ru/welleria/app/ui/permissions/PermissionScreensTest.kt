/*
 * Exercises the three child permission screens: camera, microphone, and location with nearby
 * Wi-Fi. A screen closes at once when its permissions are already granted or its never-ask flag is
 * stored; otherwise it shows a title and text, asks the system on request and closes once the
 * grant arrives, while skip and back close it too. Completion is read from SecureStore's three
 * done flags and never-ask choices from the inlo_prefs file. Grants are made on the application's
 * shadow, and answer feeds the last request's result back into the activity.
 */
package ru.welleria.app.ui.permissions

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ServiceInfo
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.welleria.app.R
import ru.welleria.app.service.DeviceMonitorService
import unnamed.SecureStore

@RunWith(RobolectricTestRunner::class)
class PermissionScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read directly to check which never-ask keys the screens write.
     */
    private val prefs = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)

    @Before
    fun reset() {
        // These flags are shared singletons, so each test starts with all three steps undone.
        SecureStore.cameraDone = false
        SecureStore.micDone = false
        SecureStore.locationDone = false
    }

    /**
     * Order is camera, microphone, location, matching the lists the tests compare against.
     */
    private fun done() = listOf(SecureStore.cameraDone, SecureStore.micDone, SecureStore.locationDone)
    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    private fun <T : Activity> open(c: Class<T>): ActivityController<T> = Robolectric.buildActivity(c).setup()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()

    /** Answers the screen's pending system request, as the system's dialog would. */
    private fun Activity.answer(vararg granted: String): Array<String> {
        // Must only be called after the screen has asked the system for something.
        val request = shadowOf(this).lastRequestedPermission
        grant(*granted)
        // Each requested permission is reported as granted only if it is in granted, otherwise -1
        // (denied); answering the location request with coarse and Wi-Fi reports fine as denied.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in granted) PERMISSION_GRANTED else -1 }.toIntArray())
        return request.requestedPermissions
    }

    @Test
    fun alreadyGrantedMarksTheStepDoneRefreshesTheMonitorAndCloses() {
        // A running monitor is needed to see the screens update its foreground service types.
        val monitor = Robolectric.buildService(DeviceMonitorService::class.java).create().startCommand(0, 1).get()
        grant(CAMERA, RECORD_AUDIO)
        assertTrue(open(ChildCameraPermissionActivity::class.java).get().isFinishing)
        assertTrue(open(ChildMicrophonePermissionActivity::class.java).get().isFinishing)
        // Closing the camera and microphone screens with their grants present must add both
        // foreground types to the monitor.
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        assertEquals(types, monitor.foregroundServiceType and types)
        // Coarse location is enough for the location part once nearby Wi-Fi is granted as well.
        grant(ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES)
        assertTrue(open(ChildLocationPermissionActivity::class.java).get().isFinishing)
        assertEquals(listOf(true, true, true), done())
    }

    @Test
    fun aStoredNeverAskClosesWithoutMarkingTheStepDone() {
        // One never-ask key per screen; the location screen's key concerns nearby Wi-Fi.
        prefs.edit().putBoolean("child_camera_permission_never_ask", true)
            .putBoolean("child_mic_permission_never_ask", true)
            .putBoolean("nearby_wifi_permission_never_ask", true).commit()
        assertTrue(open(ChildCameraPermissionActivity::class.java).get().isFinishing)
        assertTrue(open(ChildMicrophonePermissionActivity::class.java).get().isFinishing)
        // Only Wi-Fi is blocked, yet it is still missing: the screen closes.
        grant(ACCESS_FINE_LOCATION)
        assertTrue(open(ChildLocationPermissionActivity::class.java).get().isFinishing)
        // A never-ask close leaves every step undone, unlike an earlier grant.
        assertEquals(listOf(false, false, false), done())
    }

    @Test
    fun otherwiseEachScreenShowsItsTitleAndText() {
        for ((c, title, message) in listOf(
            Triple(ChildCameraPermissionActivity::class.java, R.string.perm_camera_title, R.string.perm_camera_message),
            Triple(ChildMicrophonePermissionActivity::class.java, R.string.perm_mic_title, R.string.perm_mic_message),
            Triple(ChildLocationPermissionActivity::class.java, R.string.perm_location_title, R.string.perm_location_message),
        )) {
            val a = open(c).get()
            assertFalse(a.isFinishing)
            // Title and message views are looked up by raw resource ids.
            assertEquals(app.getString(title), a.text(2131231371))
            assertEquals(app.getString(message), a.text(2131231365))
        }
        // With location granted, only the nearby Wi-Fi part is asked about.
        grant(ACCESS_COARSE_LOCATION)
        val a = open(ChildLocationPermissionActivity::class.java).get()
        assertEquals(app.getString(R.string.perm_nearby_wifi_title), a.text(2131231371))
        assertEquals(app.getString(R.string.perm_nearby_wifi_message), a.text(2131231365))
    }

    @Test
    fun continueAsksTheSystemAndAGrantCompletesTheStep() {
        // The click asks for camera alone, and a grant completes the step and closes the screen.
        val camera = open(ChildCameraPermissionActivity::class.java).get()
        camera.click(2131230771)
        assertArrayEquals(arrayOf(CAMERA), camera.answer(CAMERA))
        assertTrue(camera.isFinishing)

        val mic = open(ChildMicrophonePermissionActivity::class.java).get()
        mic.click(2131230771)
        mic.answer() // refused: the screen stays
        assertFalse(mic.isFinishing)
        // After a refusal the user can ask again from the same screen.
        mic.click(2131230771)
        assertArrayEquals(arrayOf(RECORD_AUDIO), mic.answer(RECORD_AUDIO))
        assertTrue(mic.isFinishing)

        val location = open(ChildLocationPermissionActivity::class.java).get()
        location.click(2131230771)
        location.answer(ACCESS_COARSE_LOCATION)
        assertFalse(location.isFinishing) // Wi-Fi still missing
        location.click(2131230771)
        // The second request still asks for fine, coarse and Wi-Fi together; granting coarse and
        // Wi-Fi with fine denied is enough.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES),
            location.answer(ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES))
        assertTrue(location.isFinishing)
        assertEquals(listOf(true, true, true), done())
    }

    @Test
    fun skipAndBackMarkTheStepDoneAndStoreNeverAskOnlyWhenTicked() {
        // Skipping with the tick box left clear stores no never-ask key for the camera.
        open(ChildCameraPermissionActivity::class.java).get().click(2131231333)
        val mic = open(ChildMicrophonePermissionActivity::class.java).get()
        mic.findViewById<CheckBox>(2131231146).isChecked = true
        mic.onBackPressedDispatcher.onBackPressed()
        assertTrue(mic.isFinishing)
        // With fine location granted only Wi-Fi is pending, so the ticked box stores the Wi-Fi
        // never-ask key.
        grant(ACCESS_FINE_LOCATION)
        val location = open(ChildLocationPermissionActivity::class.java).get()
        location.findViewById<CheckBox>(2131231146).isChecked = true
        location.click(2131231333)
        assertTrue(location.isFinishing)
        assertEquals(listOf(true, true, true), done())
        // The whole file holds exactly these two keys: only ticked screens write one, and they
        // write true.
        assertEquals(mapOf("child_mic_permission_never_ask" to true, "nearby_wifi_permission_never_ask" to true), prefs.all)

        // Back with the box unticked closes the screen but writes no key.
        val camera = open(ChildCameraPermissionActivity::class.java).get()
        camera.onBackPressedDispatcher.onBackPressed()
        assertTrue(camera.isFinishing)
        assertFalse(prefs.contains("child_camera_permission_never_ask"))
    }

    @Test
    fun aGrantMadeOutsideTheScreenClosesItOnResume() {
        // Each screen is opened, then paused and stopped, so it is in the background while the
        // grants change.
        val screens = listOf(ChildCameraPermissionActivity::class.java, ChildMicrophonePermissionActivity::class.java,
            ChildLocationPermissionActivity::class.java).map { open(it).pause().stop() }
        grant(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES)
        // Resuming rechecks the grants, so each screen closes and marks its step done.
        for (s in screens) assertTrue(s.restart().resume().get().isFinishing)
        assertEquals(listOf(true, true, true), done())
    }
}
