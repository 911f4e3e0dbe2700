/*
 * Stores and reads Server records in the `Server` table, turning each Server object into SQL
 * bindings and each cursor row back into a Server. The constructor builds one reusable statement
 * adapter each for insert, delete-by-id and update, plus one delete-all statement. Every write
 * method runs its adapter inside a database transaction, which commits only if no exception
 * escapes. The three query methods resolve column positions by name and rebuild each Server
 * through the same steps: nullable columns become null, 0/1 integers become booleans, and
 * credentials pass through the shared TypeConverter. The id is set on each Server after it is
 * built.
 */
package com.pelriza.searchlight.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelriza.searchlight.model.user.Credentials;
import com.pelriza.searchlight.model.user.Server;
import com.pelriza.searchlight.type_converters.TypeConverter;

import java.util.Collections;
import java.util.List;

public final class ServerDao_Impl implements ServerDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Server> insertionAdapterOfServer;

    /**
     * Deletes by id only, so every other field of the Server passed in is ignored when the row is
     * matched.
     */
    private final EntityDeletionOrUpdateAdapter<Server> deletionAdapterOfServer;

    private final EntityDeletionOrUpdateAdapter<Server> updateAdapterOfServer;

    /**
     * Holds one compiled "delete all" statement that is acquired and released on each call rather
     * than rebuilt.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteALl;

    /**
     * Shared by the insert and update bindings (Credentials to JSON text) and by all three queries
     * (JSON text back to Credentials), so both directions go through one converter.
     */
    private final TypeConverter typeConverter = new TypeConverter();

    public ServerDao_Impl(RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapterOfServer = new EntityInsertionAdapter<Server>(__db) {
            public String createQuery() {
                // INSERT OR REPLACE removes any row that conflicts on a key or unique column and
                // writes this one in its place. nullif turns a bound id of 0 into NULL, so a
                // Server whose id is still 0 is inserted without an explicit key value.
                return "INSERT OR REPLACE INTO `Server` (`name`,`ip_address`,`port`,`isSecured`,`is_selected`,`credentials`,`force_direct`,`connection_type`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }


            // Placeholder indexes 1 to 9 follow the column order of the statement above;
            // reordering either side without the other writes values into the wrong columns.
            public void bind(SupportSQLiteStatement stmt, Server value) {
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
                if (value.getIpAddress() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIpAddress());
                }
                if (value.getPort() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getPort().intValue());
                }
                // isSecured has three states: null is stored as SQL NULL, true as 1 and false as
                // 0.
                Integer _tmp = value.isSecured() == null ? null : Integer.valueOf(value.isSecured().booleanValue() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp.intValue());
                }
                // isSelected and forceDirect are primitives, so they are always bound as 1 or 0
                // and never as NULL.
                stmt.bindLong(5, value.isSelected() ? 1L : 0L);
                // If the converter returns null for these credentials, the column is written as
                // NULL rather than as text.
                String _tmp_1 = ServerDao_Impl.this.typeConverter.credentialsToJsonString(value.getCredentials());
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_1);
                }
                stmt.bindLong(7, value.getForceDirect() ? 1L : 0L);
                if (value.getConnectionType() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getConnectionType());
                }
                stmt.bindLong(9, value.getId());
            }
        };
        this.deletionAdapterOfServer = new EntityDeletionOrUpdateAdapter<Server>(__db) {
            public String createQuery() {
                return "DELETE FROM `Server` WHERE `id` = ?";
            }


            public void bind(SupportSQLiteStatement stmt, Server value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapterOfServer = new EntityDeletionOrUpdateAdapter<Server>(__db) {
            public String createQuery() {
                // Placeholders 1 to 9 set every column, including id, and placeholder 10 selects
                // the row. OR ABORT makes a constraint violation throw and undo this statement.
                return "UPDATE OR ABORT `Server` SET `name` = ?,`ip_address` = ?,`port` = ?,`isSecured` = ?,`is_selected` = ?,`credentials` = ?,`force_direct` = ?,`connection_type` = ?,`id` = ? WHERE `id` = ?";
            }


            public void bind(SupportSQLiteStatement stmt, Server value) {
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
                if (value.getIpAddress() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIpAddress());
                }
                if (value.getPort() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getPort().intValue());
                }
                Integer _tmp = value.isSecured() == null ? null : Integer.valueOf(value.isSecured().booleanValue() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp.intValue());
                }
                stmt.bindLong(5, value.isSelected() ? 1L : 0L);
                String _tmp_1 = ServerDao_Impl.this.typeConverter.credentialsToJsonString(value.getCredentials());
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_1);
                }
                stmt.bindLong(7, value.getForceDirect() ? 1L : 0L);
                if (value.getConnectionType() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getConnectionType());
                }
                stmt.bindLong(9, value.getId());
                // Binding the same id to both the SET and the WHERE placeholders leaves the key
                // unchanged while the row is found by it; a Server whose id matches no row updates
                // nothing.
                stmt.bindLong(10, value.getId());
            }
        };
        this.preparedStmtOfDeleteALl = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE FROM server";
            }
        };
    }


    public long insertServer(final Server server) {
        // Throws if this blocking call is made while a suspending transaction is in progress on
        // the database.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Returns the row id SQLite assigned to the written row, which is also the new id when
            // nullif turned a 0 id into NULL.
            long _result = this.insertionAdapterOfServer.insertAndReturnId(server);
            // Marking success before the return lets the endTransaction in finally commit. If the
            // insert throws, this line is skipped and the transaction is rolled back.
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            this.db.endTransaction();
        }
    }


    public Long[] insertServers(final Server... server) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // One id per Server argument, in argument order; all of them are written in the same
            // transaction, so a failure on any one rolls back the whole batch.
            Long[] _result = this.insertionAdapterOfServer.insertAndReturnIdsArrayBox(server);
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            this.db.endTransaction();
        }
    }


    public int deleteServer(final Server server) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            int _total = 0;
            // handle returns the number of rows deleted: 1 when a row has this Server's id, 0 when
            // none does.
            _total += this.deletionAdapterOfServer.handle(server);
            this.db.setTransactionSuccessful();
            return _total;
        } finally {
            this.db.endTransaction();
        }
    }


    public int updateServer(final Server server) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            int _total = 0;
            // The count is 0 when no row has this Server's id, so callers can tell a missed update
            // from a successful one.
            _total += this.updateAdapterOfServer.handle(server);
            this.db.setTransactionSuccessful();
            return _total;
        } finally {
            this.db.endTransaction();
        }
    }


    public int updateServers(final Server... server) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            int _total = 0;
            // handleMultiple runs the update once per Server and adds up the affected rows; for
            // example, three Servers of which one has no stored row give 2.
            _total += this.updateAdapterOfServer.handleMultiple(server);
            this.db.setTransactionSuccessful();
            return _total;
        } finally {
            this.db.endTransaction();
        }
    }


    public int deleteALl() {
        this.db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts and released only after it ends,
        // in finally, so it returns to the shared pool even when the delete throws.
        SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteALl.acquire();
        this.db.beginTransaction();
        try {
            // Returns how many rows were removed; 0 on an already empty table.
            int _result = _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteALl.release(_stmt);
        }
    }


    public Server[] getAllServers() {
        String _sql = "SELECT * FROM server";
        // Zero placeholders; the acquired query object is pooled and must be released once the
        // cursor is closed, which the finally block does.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Column positions are looked up by name once before the row loop. A missing column
            // throws instead of reading the wrong field.
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ip_address");
            int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
            int _cursorIndexOfIsSecured = CursorUtil.getColumnIndexOrThrow(_cursor, "isSecured");
            int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
            int _cursorIndexOfCredentials = CursorUtil.getColumnIndexOrThrow(_cursor, "credentials");
            int _cursorIndexOfForceDirect = CursorUtil.getColumnIndexOrThrow(_cursor, "force_direct");
            int _cursorIndexOfConnectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_type");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // The array is sized from the row count up front and filled in cursor order. The query
            // has no ORDER BY, so callers get SQLite's row order. An empty table yields an empty
            // array, not null.
            Server[] _result = new Server[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                Boolean _tmpIsSecured;
                Server _item;
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                String _tmpIpAddress = _cursor.isNull(_cursorIndexOfIpAddress) ? null : _cursor.getString(_cursorIndexOfIpAddress);
                Integer _tmpPort = _cursor.isNull(_cursorIndexOfPort) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfPort));
                // Example: a stored isSecured of NULL gives null, 0 gives false, and any other
                // integer such as 1 or 2 gives true.
                Integer _tmp = _cursor.isNull(_cursorIndexOfIsSecured) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfIsSecured));

                if (_tmp == null) {
                    _tmpIsSecured = null;
                } else {
                    _tmpIsSecured = Boolean.valueOf((_tmp.intValue() != 0));
                }
                // is_selected and force_direct are read with getInt without a NULL check, so a
                // NULL cell is read as 0 and becomes false.
                boolean _tmpIsSelected = (_cursor.getInt(_cursorIndexOfIsSelected) != 0);
                String _tmp_1 = _cursor.isNull(_cursorIndexOfCredentials) ? null : _cursor.getString(_cursorIndexOfCredentials);
                Credentials _tmpCredentials = this.typeConverter.jsonStringToCredentials(_tmp_1);
                boolean _tmpForceDirect = (_cursor.getInt(_cursorIndexOfForceDirect) != 0);
                String _tmpConnectionType = _cursor.isNull(_cursorIndexOfConnectionType) ? null : _cursor.getString(_cursorIndexOfConnectionType);
                int _tmpId = _cursor.getInt(_cursorIndexOfId);

                // The constructor takes no id, so setId must follow; without it every returned
                // Server would keep its default id, and updates or deletes built from it would
                // miss their rows.
                _item = new Server(_tmpName, _tmpIpAddress, _tmpPort, _tmpIsSecured, _tmpIsSelected, _tmpCredentials, _tmpForceDirect, _tmpConnectionType);
                _item.setId(_tmpId);
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }


    public Server getCurrentServer(final boolean isSelected) {
        // IS compares like = but also treats two NULLs as equal. With true bound as 1, only rows
        // whose is_selected is 1 match.
        String _sql = "SELECT * FROM server WHERE is_selected is ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, isSelected ? 1L : 0L);
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ip_address");
            int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
            int _cursorIndexOfIsSecured = CursorUtil.getColumnIndexOrThrow(_cursor, "isSecured");
            int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
            int _cursorIndexOfCredentials = CursorUtil.getColumnIndexOrThrow(_cursor, "credentials");
            int _cursorIndexOfForceDirect = CursorUtil.getColumnIndexOrThrow(_cursor, "force_direct");
            int _cursorIndexOfConnectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_type");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            Server _result = null;
            // Only the first matching row is read; if several rows are selected, the rest are
            // ignored. No match returns null.
            if (_cursor.moveToFirst()) {
                Boolean _tmpIsSecured;
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                String _tmpIpAddress = _cursor.isNull(_cursorIndexOfIpAddress) ? null : _cursor.getString(_cursorIndexOfIpAddress);
                Integer _tmpPort = _cursor.isNull(_cursorIndexOfPort) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfPort));
                Integer _tmp = _cursor.isNull(_cursorIndexOfIsSecured) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfIsSecured));

                if (_tmp == null) {
                    _tmpIsSecured = null;
                } else {
                    _tmpIsSecured = Boolean.valueOf((_tmp.intValue() != 0));
                }
                boolean _tmpIsSelected = (_cursor.getInt(_cursorIndexOfIsSelected) != 0);
                String _tmp_1 = _cursor.isNull(_cursorIndexOfCredentials) ? null : _cursor.getString(_cursorIndexOfCredentials);
                Credentials _tmpCredentials = this.typeConverter.jsonStringToCredentials(_tmp_1);
                boolean _tmpForceDirect = (_cursor.getInt(_cursorIndexOfForceDirect) != 0);
                String _tmpConnectionType = _cursor.isNull(_cursorIndexOfConnectionType) ? null : _cursor.getString(_cursorIndexOfConnectionType);
                int _tmpId = _cursor.getInt(_cursorIndexOfId);

                _result = new Server(_tmpName, _tmpIpAddress, _tmpPort, _tmpIsSecured, _tmpIsSelected, _tmpCredentials, _tmpForceDirect, _tmpConnectionType);
                _result.setId(_tmpId);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }


    public Server getServerByAddress(final String ipAddress) {
        // LIKE matches ASCII letters without regard to case and treats % and _ in the argument as
        // wildcards. Only the first matching row is returned, or null if none match.
        String _sql = "SELECT * FROM server WHERE ip_address LIKE ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (ipAddress == null) {
            // Comparing with NULL by LIKE yields NULL, so a null address matches no row and the
            // method returns null.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, ipAddress);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ip_address");
            int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
            int _cursorIndexOfIsSecured = CursorUtil.getColumnIndexOrThrow(_cursor, "isSecured");
            int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
            int _cursorIndexOfCredentials = CursorUtil.getColumnIndexOrThrow(_cursor, "credentials");
            int _cursorIndexOfForceDirect = CursorUtil.getColumnIndexOrThrow(_cursor, "force_direct");
            int _cursorIndexOfConnectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_type");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            Server _result = null;
            if (_cursor.moveToFirst()) {
                Boolean _tmpIsSecured;
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                String _tmpIpAddress = _cursor.isNull(_cursorIndexOfIpAddress) ? null : _cursor.getString(_cursorIndexOfIpAddress);
                Integer _tmpPort = _cursor.isNull(_cursorIndexOfPort) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfPort));
                Integer _tmp = _cursor.isNull(_cursorIndexOfIsSecured) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfIsSecured));

                if (_tmp == null) {
                    _tmpIsSecured = null;
                } else {
                    _tmpIsSecured = Boolean.valueOf((_tmp.intValue() != 0));
                }
                boolean _tmpIsSelected = (_cursor.getInt(_cursorIndexOfIsSelected) != 0);
                String _tmp_1 = _cursor.isNull(_cursorIndexOfCredentials) ? null : _cursor.getString(_cursorIndexOfCredentials);
                Credentials _tmpCredentials = this.typeConverter.jsonStringToCredentials(_tmp_1);
                boolean _tmpForceDirect = (_cursor.getInt(_cursorIndexOfForceDirect) != 0);
                String _tmpConnectionType = _cursor.isNull(_cursorIndexOfConnectionType) ? null : _cursor.getString(_cursorIndexOfConnectionType);
                int _tmpId = _cursor.getInt(_cursorIndexOfId);

                _result = new Server(_tmpName, _tmpIpAddress, _tmpPort, _tmpIsSecured, _tmpIsSelected, _tmpCredentials, _tmpForceDirect, _tmpConnectionType);
                _result.setId(_tmpId);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }


    public static List<Class<?>> getRequiredConverters() {
        // The list is empty because the TypeConverter is created directly in this class rather
        // than supplied from outside.
        return Collections.emptyList();
    }
}
