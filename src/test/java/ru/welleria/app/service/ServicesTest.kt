/*
 * Checks under Robolectric how the service layer reacts to the user stored in inlo_prefs. It
 * covers which services the boot broadcasts start, whether the watchdog goes foreground and
 * restarts the device monitor, and that the uninstall-result receiver changes nothing. Each test
 * writes the user with setUser, then sends a broadcast or builds a service. It drains the main
 * looper and reads the started services back from the application shadow. Reading consumes them,
 * so each check sees only what was started since the previous one.
 */
package ru.welleria.app.service

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clears every key first, so values from an earlier call or test never leak in. A null mode
     * leaves user_mode absent rather than stored.
     */
    private fun setUser(mode: String?, setupDone: Boolean) {
        val ed = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).edit().clear()
        if (mode != null) ed.putString("user_mode", mode)
        ed.putBoolean("e2e_setup_complete", setupDone).commit()
    }

    /**
     * Drains the shadow's queue of started services in start order. Each call returns only those
     * started since the previous drain, so an empty list means nothing new was started.
     */
    private fun startedServices(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()

    /**
     * The broadcast is limited to the app's package. The main looper is idled before reading so
     * that the receivers have run and any services they start are queued.
     */
    private fun broadcast(action: String): List<String?> {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        return startedServices()
    }

    @Test
    fun bootStartsMonitorThenWatchdogOnlyForAChildWhoseSetupIsComplete() {
        val both = listOf(DeviceMonitorService::class.java.name, WatchdogService::class.java.name)
        setUser("child", true)
        // Both boot actions start the same two services in this order, while a package-replaced
        // broadcast starts none.
        assertEquals(both, broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(both, broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(emptyList<String>(), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
        setUser(null, true) // a missing mode counts as child
        assertEquals(both, broadcast(Intent.ACTION_BOOT_COMPLETED))
        setUser("parent", true)
        assertEquals(emptyList<String>(), broadcast(Intent.ACTION_BOOT_COMPLETED))
        setUser("child", false)
        assertEquals(emptyList<String>(), broadcast(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun watchdogKeepsTheMonitorRunningForAChild() {
        setUser("child", true)
        // create then startCommand(0, 1) runs onStartCommand with no flags and start id 1, as a
        // started service would receive it.
        val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(DeviceMonitorService::class.java.name), startedServices())

        // Once the monitor is listed as running, whatever the watchdog runs within the next ten
        // seconds of looper time starts no service.
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, DeviceMonitorService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), startedServices())
    }

    @Test
    fun watchdogStopsItselfForAnyoneElse() {
        setUser("parent", true)
        val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()
        // For a parent the service stops itself and never posts a foreground notification.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun remoteUninstallResultChangesNothing() {
        setUser("child", true)
        val before = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).all
        // The receiver must leave every pref as it was and start no service.
        RemoteUninstallResultReceiver().onReceive(app, Intent("any").putExtra("status", 1))
        assertEquals(before, app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).all)
        assertEquals(emptyList<String>(), startedServices())
    }
}
