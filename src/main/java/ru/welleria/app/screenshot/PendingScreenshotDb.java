/*
 * Declares the database that holds the pending_screenshots table. It has a shared volatile
 * instance slot, a static lock object and an abstract accessor for its DAO.
 */
package ru.welleria.app.screenshot;

import unnamed.DatabaseBase;
import unnamed.DbLock;
import unnamed.PendingScreenshotDao;

/**
 * База данных с таблицей pending_screenshots.
 */
public abstract class PendingScreenshotDb extends DatabaseBase {

    public static volatile PendingScreenshotDb instance;
    public static final DbLock lock = new DbLock(15);

    public abstract PendingScreenshotDao pendingScreenshotDao();
}
