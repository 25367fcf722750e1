/*
 * Builds the SQLite open helper from the delegate that a subclass supplies, records the database
 * once it is open, and empties the data tables. createOpenHelper runs when Room first needs the
 * helper, and onOpened sets mDatabase and the invalidation tracking that Room uses before queries
 * run.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Room's RoomDatabase, whose open helper the generated database's open delegate makes. */
public abstract class DatabaseBase extends RoomDatabase {

    public abstract OpenHelperDelegate createOpenHelperDelegate();

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        OpenHelperDelegate delegate = createOpenHelperDelegate();
        // The same hash is passed as both the identity hash and the legacy hash, so a stored
        // schema counts as matching only if it carries exactly this hash.
        RoomOpenHelper callback = new RoomOpenHelper(config, delegate, delegate.identityHash, delegate.identityHash);
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    /** Called by the open delegate once the database is open. */
    public void onOpened(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // Every table is selected except Android's locale table and Room's bookkeeping tables.
        // Room's stored schema hash survives this, and sqlite_sequence is kept, so autoincrement
        // counters are not reset.
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'room_master_table', 'sqlite_sequence')")) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // Table names are collected first and deleted only after the cursor closes. Each name is
        // quoted with backticks.
        for (String table : tables) db.execSQL("DELETE FROM `" + table + "`");
    }
}
