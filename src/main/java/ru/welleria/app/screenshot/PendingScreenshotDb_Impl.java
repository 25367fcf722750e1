/*
 * Concrete database for pending_screenshots. It supplies the open-helper delegate, an invalidation
 * tracker over that one table, no auto-migrations and a single DAO that is created lazily.
 */
package ru.welleria.app.screenshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;

import unnamed.OpenHelperDelegate;
import unnamed.OpenHelperDelegateImpl;
import unnamed.PendingScreenshotDao;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingScreenshotDb_Impl extends PendingScreenshotDb {
  public volatile PendingScreenshotDao _pendingScreenshotDao;

  @Override
  public final OpenHelperDelegate createOpenHelperDelegate() {
    return new OpenHelperDelegateImpl(this);
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only pending_screenshots is tracked; the empty maps mean no shadow tables and no views
    // depend on it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_screenshots");
  }

  @Override
  public final List getAutoMigrations(final Map autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is listed with an empty converter list, so it requires no type converters.
    _typeConvertersMap.put(PendingScreenshotDao.class, Collections.EMPTY_LIST);
    return _typeConvertersMap;
  }

  @Override
  public final PendingScreenshotDao pendingScreenshotDao() {
    // Double-checked lazy init: the volatile field lets the unlocked fast path read a fully built
    // DAO, and the second check under the lock stops racing callers from creating two.
    if (_pendingScreenshotDao != null) {
      return _pendingScreenshotDao;
    } else {
      synchronized(this) {
        if(_pendingScreenshotDao == null) {
          _pendingScreenshotDao = new PendingScreenshotDao(this);
        }
        return _pendingScreenshotDao;
      }
    }
  }
}
