/*
 * Builds the SQLite side of SLDatabase. createOpenHelper creates the Server and Session tables on
 * first open, checks on every open that their columns still match the entities, and passes opens
 * and destructive migrations on to the callbacks registered with the database. The invalidation
 * tracker watches both tables so observers learn of writes. The two DAOs are created lazily, once
 * each, and share this database. clearAllTables empties both tables in one transaction and then
 * compacts the file.
 */
package com.pelriza.searchlight.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelriza.searchlight.dao.ServerDao;
import com.pelriza.searchlight.dao.ServerDao_Impl;
import com.pelriza.searchlight.dao.SessionDao;
import com.pelriza.searchlight.dao.SessionDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of SLDatabase, found by Room.databaseBuilder through its name; the tables
 * hold the columns that ServerDao_Impl and SessionDao_Impl read and write.
 */
public final class SLDatabase_Impl extends SLDatabase {
    /**
     * Stored in room_master_table by RoomOpenHelper when it creates the tables, and checked on every
     * open.
     */
    private static final String IDENTITY_HASH = "cbaccb8326b8e6b58cde898fde5397c7";

    /**
     * Null until serverDao is first called; volatile so the unlocked read there sees a DAO fully
     * built by another thread.
     */
    private volatile ServerDao _serverDao;

    /**
     * Filled by loginDao on its first call, under the same rule as _serverDao.
     */
    private volatile SessionDao _sessionDao;

    /**
     * Version 1 goes to the delegate, and the identity hash is passed twice, as the current and
     * the legacy hash. A stored hash that differs makes the open fail instead of reading tables of
     * another shape.
     */
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Only is_selected, force_direct, connection_type and id are NOT NULL, so a Server
                // row can lack its name, address, port, security flag and credentials. The id
                // comes from AUTOINCREMENT, which also keeps the ids of deleted rows from being
                // reused.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Server` (`name` TEXT, `ip_address` TEXT, `port` INTEGER, `isSecured` INTEGER, `is_selected` INTEGER NOT NULL, `credentials` TEXT, `force_direct` INTEGER NOT NULL, `connection_type` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // Session.id is the primary key without AUTOINCREMENT; two rows can never share an
                // id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Session` (`session_id` TEXT, `challenge_hash` TEXT, `is_valid` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            }

            // Runs when Room falls back to rebuilding the schema; every registered callback hears
            // of it after both tables are gone.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Server`");
                _db.execSQL("DROP TABLE IF EXISTS `Session`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Called once, after createAllTables has filled a new file; callbacks added on the
            // builder see the fresh tables.
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Keeps the open connection in mDatabase and starts the invalidation tracker on it
            // before any callback runs.
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Before a migration, any FTS sync triggers are dropped; neither table here is an FTS
            // table.
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected TableInfo of each table and compares it with the one read from
            // the file. The first mismatch returns false with both descriptions, so the error
            // names the entity and shows the expected and the found columns side by side.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsServer = new HashMap<String, TableInfo.Column>(9);
                // Each Column gives the name, SQL type, NOT NULL flag, position in the primary key
                // (0 for none) and default value (null for none).
                _columnsServer.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("ip_address", new TableInfo.Column("ip_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("port", new TableInfo.Column("port", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("isSecured", new TableInfo.Column("isSecured", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("is_selected", new TableInfo.Column("is_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("credentials", new TableInfo.Column("credentials", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("force_direct", new TableInfo.Column("force_direct", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsServer.put("connection_type", new TableInfo.Column("connection_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Primary key position 1: id is the only key column.
                _columnsServer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // An empty set of foreign keys and an empty set of indices are expected for both
                // tables.
                final TableInfo _infoServer = new TableInfo("Server", _columnsServer, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingServer = TableInfo.read(_db, "Server");
                if (!_infoServer.equals(_existingServer)) {
                    return new RoomOpenHelper.ValidationResult(false, "Server(com.pelriza.searchlight.model.user.Server).\n"
                            + " Expected:\n" + _infoServer + "\n"
                            + " Found:\n" + _existingServer);
                }
                final HashMap<String, TableInfo.Column> _columnsSession = new HashMap<String, TableInfo.Column>(4);
                _columnsSession.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSession.put("challenge_hash", new TableInfo.Column("challenge_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSession.put("is_valid", new TableInfo.Column("is_valid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSession.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoSession = new TableInfo("Session", _columnsSession, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingSession = TableInfo.read(_db, "Session");
                if (!_infoSession.equals(_existingSession)) {
                    return new RoomOpenHelper.ValidationResult(false, "Session(com.pelriza.searchlight.model.user.Session).\n"
                            + " Expected:\n" + _infoSession + "\n"
                            + " Found:\n" + _existingSession);
                }
                // Reached only when both tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // Opens the file under the name given to the builder, through whatever SQLite helper
        // factory the configuration holds.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * No shadow tables or views exist, so only writes to Server and Session notify observers.
     */
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Server", "Session");
    }

    /**
     * Both DELETEs share one transaction, so the tables are emptied together or not at all.
     */
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Server`");
            _db.execSQL("DELETE FROM `Session`");
            super.setTransactionSuccessful();
        } finally {
            // Cleanup runs in finally, even after a failed DELETE. The WAL checkpoint writes
            // logged pages back to the main file, then VACUUM shrinks it. SQLite refuses VACUUM
            // inside a transaction, so it is skipped while an outer transaction is still open.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Lists, per DAO, the converter classes its implementation needs, so Room can check them
     * against the converters given to the builder.
     */
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ServerDao.class, ServerDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SessionDao.class, SessionDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * Double-checked creation: the unlocked read returns a built DAO at once, and the check under
     * the lock makes racing first calls share one ServerDao_Impl.
     */
    public ServerDao serverDao() {
        if (_serverDao != null) {
            return _serverDao;
        }
        synchronized (this) {
            if (_serverDao == null) {
                _serverDao = new ServerDao_Impl(this);
            }
            return _serverDao;
        }
    }

    /**
     * Same lazy, locked creation as serverDao, here for the SessionDao.
     */
    public SessionDao loginDao() {
        if (_sessionDao != null) {
            return _sessionDao;
        }
        synchronized (this) {
            if (_sessionDao == null) {
                _sessionDao = new SessionDao_Impl(this);
            }
            return _sessionDao;
        }
    }
}
