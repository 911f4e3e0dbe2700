/*
 * Shared helpers for tests that talk to servers started by StandIns: selectCes writes the server
 * row and session into the Room database as a login would, dvr and signalledMethods read the
 * running servers, and idleUntil drives the main looper while background work finishes. Call
 * selectCes before any code that reads the current server or session.
 */
package com.pelriza.searchlight

import android.content.Context
import android.os.Looper
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.model.video.DVR
import java.io.File
import java.time.Duration
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import servers.StandInConfig
import servers.StandIns

/** The stand-ins' example configuration. */
internal fun exampleConfig() = StandInConfig.load(File("stubs/servers/example-config.json"))

/** Selects the stand-in CES as the current server of [type] and stores a session of [user], as a login does. */
internal fun selectCes(context: Context, running: StandIns.Running, user: String, type: String = "CesClassic") {
    val url = running.cesUrl.toHttpUrl()
    val db = SLDatabase.getDatabase(context)
    // All server rows are cleared first, so the inserted CES is the only one.
    db.serverDao().deleteALl()
    db.serverDao().insertServer(Server("CES", url.host, url.port, true, true, null, false, type))
    // Any existing session is wiped before the new one is inserted.
    db.loginDao().getSession()?.let { db.loginDao().wipeSession(it) }
    db.loginDao().insertSession(Session(running.ces.openSession(user), null, true))
}

/** The stand-in recorder as the CES lists it. */
internal fun dvr(running: StandIns.Running, id: String) =
    running.recorderUrls.getValue(id).toHttpUrl().let { DVR(id, setOf(it.host to it.port), zoneBias = 0, name = id) }

/** The JSON-RPC method of each message the app signalled through the stand-in CES ("" for a reply). */
internal fun signalledMethods(running: StandIns.Running) = running.ces.signals.map { JSONObject(it).getString("content") }
    .map { JSONObject(String(Base64.getMimeDecoder().decode(it))).optString("method") }

/** Runs the main looper, moving its clock on, until [condition] holds; fails after 20 s. */
internal fun idleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // check throws IllegalStateException naming what was awaited once 20 seconds pass without
        // the condition holding.
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The looper clock moves 20 ms per pass, while the real sleep gives background threads
        // time to deliver.
        Thread.sleep(20)
    }
}
