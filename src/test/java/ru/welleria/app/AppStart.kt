package ru.welleria.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's start (README): starts the server stand-in, then the launcher activity under
 * Robolectric as the device's launcher would, opens each screen the app asks for, and prints what
 * each screen shows. Run with `mvn -B -o test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost.startServer()
        val app = AppHost.app
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            val settled = System.currentTimeMillis() + 2000
            AppHost.idleUntil { activity.isFinishing || System.currentTimeMillis() > settled }
            println(AppHost.describe(activity))
            intent = shadowOf(app).nextStartedActivity
        }
    }
}
