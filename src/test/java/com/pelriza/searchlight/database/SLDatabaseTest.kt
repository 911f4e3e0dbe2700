/*
 * Stores a Server and a Session through SLDatabase's server and login DAOs, then reads them back.
 * It checks that getDatabase hands out one shared instance and that getCurrentServer(true) returns
 * the server inserted as selected. Nested Credentials survive the round trip or stay null.
 */
package com.pelriza.searchlight.database

import android.app.Application
import com.pelriza.searchlight.model.user.Credentials
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.user.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SLDatabaseTest {

    @Test
    fun serverAndSessionAreStoredAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        val db = SLDatabase.getDatabase(context)
        assertSame(db, SLDatabase.getDatabase(context))
        // A fresh database has no selected server, so the lookup gives null rather than throwing.
        assertNull(db.serverDao().getCurrentServer(true))

        val id = db.serverDao().insertServer(Server("CES", "ces.example", 8443, true, true,
                Credentials("operator", null), false, "Device"))
        db.serverDao().insertServer(Server("Other", "other.example", isSelected = false, credentials = null))
        val server = db.serverDao().getCurrentServer(true)!!
        // insertServer returns the new row id as a Long, which is compared with the Int id field.
        assertEquals(id.toInt(), server.id)
        // getURL builds an https address from the stored host and port.
        assertEquals("https://ces.example:8443", server.getURL())
        assertEquals("operator", server.credentials!!.userName)
        assertTrue(server.isDirect())
        // A lookup by host also finds the unselected server, with its null credentials kept.
        assertNull(db.serverDao().getServerByAddress("other.example")!!.credentials)

        assertNull(db.loginDao().getSession())
        db.loginDao().insertSession(Session("abc", "hash", true))
        val session = db.loginDao().getSession()!!
        assertEquals("abc", session.sessionId)
        assertEquals("hash", session.challengeHash)
        assertTrue(session.isValid)
    }
}
