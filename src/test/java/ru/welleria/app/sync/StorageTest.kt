/*
 * Checks two stores under Robolectric. It confirms that the Room database for pending screenshots
 * creates its pending_screenshots table and hands out one DAO instance. It also confirms that a
 * parent unlock-PIN entry survives a Gson round trip and is written under its snake_case JSON
 * names.
 */
package ru.welleria.app.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welleria.app.network.models.AdminDeviceUnlockPinItem
import ru.welleria.app.network.models.UnlockPinItem
import ru.welleria.app.screenshot.PendingScreenshotDb

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @Test
    fun pendingScreenshotDatabaseOpensWithItsTable() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val db = Room.databaseBuilder(app, PendingScreenshotDb::class.java, "pending_screenshots.db")
            .allowMainThreadQueries().build()
        // Getting the writable database makes Room create the schema, so finding the row in
        // sqlite_master proves the table exists.
        db.openHelper.writableDatabase.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("pending_screenshots")
        ).use { assertTrue(it.moveToFirst()) }
        val dao = db.pendingScreenshotDao()
        assertNotNull(dao)
        // Asking twice must return the very same DAO object.
        assertSame(dao, db.pendingScreenshotDao())
        db.close()
    }

    @Test
    fun pinEntryRoundTripsThroughGsonUnderItsJsonNames() {
        val entry = ParentUnlockPinLocalStore.Entry(
            listOf(AdminDeviceUnlockPinItem("dev-1", "1234", 30)), listOf(UnlockPinItem("5678", 15)), 42L
        )
        val json = Gson().toJson(entry)
        // The timestamp is checked together with its key, so a renamed field or a number written
        // in another form fails here.
        for (name in listOf("\"admin_pins\"", "\"on_device_pins\"", "\"updated_at_ms\":42")) assertTrue(json, json.contains(name))
        assertEquals(entry, Gson().fromJson(json, ParentUnlockPinLocalStore.Entry::class.java))
    }
}
