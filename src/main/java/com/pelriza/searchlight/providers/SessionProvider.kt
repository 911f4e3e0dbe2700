package com.pelriza.searchlight.providers

import android.content.Context

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.webservice.WebserviceBuilder

import io.reactivex.Observable

/**
 * The SessionProvider class provides methods to insert, update and retrieve the [Session] from the database
 *
 * @property context Context of the application
 */

class SessionProvider(val context: Context?) {
    private val builder = WebserviceBuilder(context)

    /**
     * Method to insert the [Session] in the database as an [Observable] of type [Long]
     *
     * @param session [Session]
     * @return [Observable] of [Long] as the session ID
     */
    fun insertSession(session: Session, db: SLDatabase): Observable<Long> {
        return Observable.fromCallable { db.loginDao().insertSession(session) }
    }

    /**
     * Method to update the [Session]
     *
     * @param session [Session]
     * @return [Observable] of [Int] indicates the number of updated session. If one, the update worked as expected.
     */
    fun updateSession(session: Session, db: SLDatabase): Observable<Int> {
        return Observable.fromCallable { db.loginDao().updateSession(session) }
    }

    /**
     * Method to get the [Session] in the database as an [Observable] of type [Session]
     *
     * @return [Observable] of [Session]
     */
    fun getSession(db: SLDatabase): Observable<Session> {
        // An empty Session(null, null, false) replaces a missing row so the stream emits instead
        // of erroring on null.
        return Observable.fromCallable { db.loginDao().getSession() ?: Session(null, null, false) }
    }

    /**
     * Method to get the latest [Session] in the database synchronously
     *
     * @return The current [Session] or an empty [Session] (if no session)
     */
    fun getSessionSimple(db: SLDatabase): Session {
        // Synchronous variant: runs on the caller's thread and never returns null.
        return db.loginDao().getSession() ?: Session(null, null, false)
    }

    /**
     * Method to remove the latest [Session] from the database
     *
     * @param db [SLDatabase]
     */
    fun wipeSession(db: SLDatabase?) {
        // A null database or DAO makes this a silent no-op instead of throwing.
        if (db != null) {
            val dao = db.loginDao()
            if (dao != null) {
                // Reads the stored session first, since the wipe call needs the session object
                // itself.
                val session = dao.getSession()

                if (session != null) {
                    // Nothing is removed when no session is stored.
                    db.loginDao().wipeSession(session)
                }
            }
        }
    }
}
