/*
 * Keeps the Room database for pending_screenshots; it defines no queries itself.
 */
package unnamed;

import androidx.room.RoomDatabase;

/** Data access for pending_screenshots. */
public class PendingScreenshotDao {

    public final RoomDatabase db;

    public PendingScreenshotDao(RoomDatabase db) {
        this.db = db;
    }
}
