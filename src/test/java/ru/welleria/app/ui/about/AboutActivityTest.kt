/*
 * Launches the about screen with and without child extras and compares the lines it shows with
 * expected rows. Those rows are built from inlo_prefs, the package name and the server address.
 * shown reduces the screen description to the version line and the key-value rows. The test
 * changes prefs between the two launches, so the second launch shows a stored parent mode and user
 * id.
 */
package ru.welleria.app.ui.about

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welleria.app.AppHost

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Keeps only the version line and rows containing a colon and space. The lines are copied out
     * before use closes the scenario.
     */
    private fun shown(intent: Intent): List<String> = ActivityScenario.launch<AboutActivity>(intent).use { scenario ->
        var lines = emptyList<String>()
        scenario.onActivity { lines = AppHost.describe(it).lines().filter { l -> l.startsWith("Версия") || ": " in l } }
        lines
    }

    @Test
    fun listsTheRowsWithADashForEachMissingValueAndTheChildRowsOnlyWhenGiven() {
        val app = AppHost.app
        // Stored with spaces around it, while the expected row shows it trimmed.
        app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).edit().putString("logged_username", " anna ").commit()
        val rows = listOf(
            "Логин: anna", "Режим: —", "inlo_user_id: —", "device_id: robolectric_—", "android_id: —",
            "package: ru.welleria.app", "server: http://localhost:18080/api/"
        )
        assertEquals(listOf("Версия 1.0") + rows, shown(Intent(app, AboutActivity::class.java)))

        app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).edit().putString("user_mode", "parent").putInt("inlo_user_id", 7).commit()
        val child = Intent(app, AboutActivity::class.java).putExtra("extra_child_device_id", " kid-phone ")
            .putExtra("extra_child_inlo_user_id", 9).putExtra("extra_child_about", true)
        // With the child extras, the version line gains a suffix and the mode and user id rows
        // take the stored values. Two child rows follow the common ones, with the child device id
        // trimmed.
        assertEquals(
            listOf("Версия 1.0 (1)", "Логин: anna", "Режим: parent", "inlo_user_id: 7") + rows.drop(3) +
                listOf("ребёнок: device_id: kid-phone", "ребёнок: inlo_user_id: 9"),
            shown(child)
        )
    }
}
