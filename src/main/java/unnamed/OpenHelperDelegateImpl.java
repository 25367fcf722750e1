/*
 * Gives Room the single-table schema of pending_screenshots at version 1: it creates the table and
 * Room's master row with the identity hash, drops the table on a destructive reset, forwards
 * opening to the database, and checks the found table against the expected columns. Creation and
 * validation must describe the same three columns, or an opened database reports a mismatch.
 */
package unnamed;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Creates, opens and validates the pending_screenshots schema. */
public final class OpenHelperDelegateImpl extends OpenHelperDelegate {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `pending_screenshots` ("
            + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `created_at_ms` INTEGER NOT NULL)";

    private final DatabaseBase db;

    public OpenHelperDelegateImpl(DatabaseBase db) {
        super(1, "pending_screenshots_v1");
        this.db = db;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase sql) {
        sql.execSQL(CREATE_TABLE);
        sql.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 of room_master_table holds the identity hash that Room compares on later
        // opens; INSERT OR REPLACE keeps a single row if this runs again.
        sql.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{identityHash});
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase sql) {
        // Only the data table is dropped; room_master_table stays.
        sql.execSQL("DROP TABLE IF EXISTS `pending_screenshots`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase sql) {
    }

    @Override
    public void onOpen(SupportSQLiteDatabase sql) {
        db.onOpened(sql);
    }

    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase sql) {
        Map<String, TableInfo.Column> columns = new HashMap<>();
        // Only id is part of the primary key (position 1); the other columns use 0, and all three
        // are not null, matching CREATE_TABLE.
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("created_at_ms", new TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        TableInfo expected = new TableInfo("pending_screenshots", columns, new HashSet<>(), new HashSet<>());
        TableInfo found = TableInfo.read(sql, "pending_screenshots");
        if (!expected.equals(found)) {
            return new RoomOpenHelper.ValidationResult(false, "pending_screenshots\n Expected:\n" + expected + "\n Found:\n" + found);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
