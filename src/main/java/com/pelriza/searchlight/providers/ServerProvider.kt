package com.pelriza.searchlight.providers

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.user.Server

import io.reactivex.Observable

/**
 * The ServerProvider class provides functions to access the database to retrieve the [Server]s the user has logged into
 */

class ServerProvider {
    /**
     * Method to retrieve all servers that were logged into.
     *
     * @return Array of [Server]
     */
    fun getAllServers(db: SLDatabase): Array<Server> {
        // Runs the query on the calling thread, so callers must stay off the main thread if the
        // database forbids main-thread queries.
        return db.serverDao().getAllServers()
    }

    /**
     * Method to retrieve all servers that were logged into of type [Observable].
     *
     * @return [Observable] of array of [Server]
     */
    fun getAll(db: SLDatabase): Observable<Array<Server>?> {
        // fromCallable defers the query until subscription, so the subscriber's scheduler decides
        // which thread touches the database.
        return Observable.fromCallable { db.serverDao().getAllServers() }
    }

    /**
     * Method to retrieve the server that was selected.
     *
     * @return [Observable] of the selected [Server]
     */
    fun getSelectedServer(db: SLDatabase): Observable<Server> {
        // Falls back to Server(null) rather than null, because RxJava 2 rejects a null from
        // fromCallable with an error; callers must treat that empty server as "none selected".
        return Observable.fromCallable { db.serverDao().getCurrentServer(true) ?: Server(null) }
    }

    /**
     * Method to retrieve the server that was selected.
     *
     * @return Selected [Server] (non-observable)
     */
    fun getSelectedServerSimple(db: SLDatabase): Server {
        // Same empty-server fallback as the observable version, so both paths return a non-null
        // result for "nothing selected".
        return db.serverDao().getCurrentServer(true) ?: Server(null)
    }

    /**
     * Method to retrieve a specific server based on an IP address.
     *
     * @param ipAddress IP address of server
     * @return [Observable] of the [Server]
     */
    fun getServerByAddress(ipAddress: String, db: SLDatabase): Observable<Server> {
        // The placeholder Server(null, null) stands in for "not found", since a null emission
        // would end the stream with an error.
        return Observable.fromCallable {
            db.serverDao().getServerByAddress(ipAddress) ?: Server(null, null)
        }
    }

    /**
     * Method to save a server.
     *
     * @param server The [Server] to save
     * @return [Observable] of [Long]
     */
    fun insertServer(server: Server, db: SLDatabase): Observable<Long?> {
        // A null result here would fail the stream in RxJava 2 despite the nullable type.
        return Observable.fromCallable { db.serverDao().insertServer(server) }
    }

    /**
     * Method to save all the provided servers.
     *
     * @param servers The [Server]s to save
     * @return [Observable] of an [Array]
     */
    fun insertServers(servers: Array<Server>, db: SLDatabase): Observable<Array<Long>> {
        // The spread operator passes the array as varargs; an empty array still makes the DAO
        // call.
        return Observable.fromCallable { db.serverDao().insertServers(*servers) }
    }

    /**
     * Method to update a server.
     */
    fun updateServer(server: Server, db: SLDatabase): Observable<Int> {
        return Observable.fromCallable { db.serverDao().updateServer(server) }
    }

    /**
     * Emits the count the DAO returns for the update, one call for the whole array.
     */
    fun updateServers(servers: Array<Server>, db: SLDatabase): Observable<Int> {
        return Observable.fromCallable { db.serverDao().updateServers(*servers) }
    }

    fun deleteALl(db: SLDatabase): Observable<Int> {
        return Observable.fromCallable { db.serverDao().deleteALl() }
    }
}
