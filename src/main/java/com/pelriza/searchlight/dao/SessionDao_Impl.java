/*
 * Stores and reads Session records (session id, challenge hash, validity flag) in the `Session`
 * table. The constructor builds reusable insert, delete-by-id and update adapters. Each write runs
 * inside its own transaction, which commits only if no exception escapes. getSession reads back
 * the single row whose id is 1.
 */
package com.pelriza.searchlight.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelriza.searchlight.model.user.Session;

import java.util.Collections;
import java.util.List;

public final class SessionDao_Impl implements SessionDao {

    private final RoomDatabase db;

    private final EntityInsertionAdapter<Session> insertionAdapterOfSession;

    private final EntityDeletionOrUpdateAdapter<Session> deletionAdapterOfSession;

    private final EntityDeletionOrUpdateAdapter<Session> updateAdapterOfSession;

    public SessionDao_Impl(RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
            public String createQuery() {
                // Unlike the Server insert, the id is bound as is, with no nullif. A Session whose
                // id is 0 is stored under key 0, and INSERT OR REPLACE overwrites any row already
                // keyed by that id.
                return "INSERT OR REPLACE INTO `Session` (`session_id`,`challenge_hash`,`is_valid`,`id`) VALUES (?,?,?,?)";
            }


            public void bind(SupportSQLiteStatement stmt, Session value) {
                if (value.getSessionId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSessionId());
                }
                if (value.getChallengeHash() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getChallengeHash());
                }
                // isValid is a primitive, so it is always stored as 1 or 0.
                stmt.bindLong(3, value.isValid() ? 1L : 0L);
                stmt.bindLong(4, value.getId());
            }
        };
        this.deletionAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
            public String createQuery() {
                return "DELETE FROM `Session` WHERE `id` = ?";
            }


            public void bind(SupportSQLiteStatement stmt, Session value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
            public String createQuery() {
                // Placeholder 4 writes the id back unchanged and placeholder 5 selects the row by
                // it. OR ABORT throws on a constraint violation.
                return "UPDATE OR ABORT `Session` SET `session_id` = ?,`challenge_hash` = ?,`is_valid` = ?,`id` = ? WHERE `id` = ?";
            }


            public void bind(SupportSQLiteStatement stmt, Session value) {
                if (value.getSessionId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSessionId());
                }
                if (value.getChallengeHash() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getChallengeHash());
                }
                stmt.bindLong(3, value.isValid() ? 1L : 0L);
                stmt.bindLong(4, value.getId());
                stmt.bindLong(5, value.getId());
            }
        };
    }


    public long insertSession(final Session session) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            long _result = this.insertionAdapterOfSession.insertAndReturnId(session);
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            this.db.endTransaction();
        }
    }


    public void wipeSession(final Session session) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // The deleted-row count is discarded, so a Session with no stored row is deleted
            // silently, with no way for the caller to tell.
            this.deletionAdapterOfSession.handle(session);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }


    public int updateSession(final Session session) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            int _total = 0;
            _total += this.updateAdapterOfSession.handle(session);
            this.db.setTransactionSuccessful();
            // 0 when no stored row has this Session's id.
            return _total;
        } finally {
            this.db.endTransaction();
        }
    }


    public Session getSession() {
        // LIKE compares the text form of id with '1', so only the row keyed 1 matches. Sessions
        // stored under any other id are never returned here.
        String _sql = "SELECT * FROM session WHERE id LIKE 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            int _cursorIndexOfChallengeHash = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_hash");
            int _cursorIndexOfIsValid = CursorUtil.getColumnIndexOrThrow(_cursor, "is_valid");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            Session _result = null;
            if (_cursor.moveToFirst()) {
                String _tmpSession_id = _cursor.isNull(_cursorIndexOfSessionId) ? null : _cursor.getString(_cursorIndexOfSessionId);
                String _tmpChallenge_hash = _cursor.isNull(_cursorIndexOfChallengeHash) ? null : _cursor.getString(_cursorIndexOfChallengeHash);
                // A NULL is_valid is read as 0 and therefore as false.
                boolean _tmpIs_valid = (_cursor.getInt(_cursorIndexOfIsValid) != 0);
                int _tmpId = _cursor.getInt(_cursorIndexOfId);

                // The constructor takes no id; setId on the next line restores it so that later
                // updates and deletes match this row.
                _result = new Session(_tmpSession_id, _tmpChallenge_hash, _tmpIs_valid);
                _result.setId(_tmpId);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }


    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
