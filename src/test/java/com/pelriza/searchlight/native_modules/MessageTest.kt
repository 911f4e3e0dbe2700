/*
 * Drives Message.reactMessage with the JSON type header and the payload that React sends. It
 * observes what the module publishes on NativeMessageEventBus's shared buses through Rx test
 * observers, and which page it stores in user preferences. Playback turns each channel's
 * dateUTCMsecs into millisecond text, page texts map to NativePageNames, and unknown or textless
 * messages publish nothing.
 */
package com.pelriza.searchlight.native_modules

import com.facebook.react.bridge.ReactApplicationContext
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class MessageTest {

    private val context = RuntimeEnvironment.getApplication()
    private val message = Message(ReactApplicationContext(context))

    @Test
    fun playbackTimestampsBecomeMilliseconds() {
        val published = NativeMessageEventBus.BUS.test()
        // A value in seconds gains three zeros, and a fraction of a second becomes its
        // milliseconds. A value already in milliseconds stays as it is, and a fraction on it is
        // dropped. So 1600000000.25 gives 1600000000250 and 1600000000123.9 gives 1600000000123.
        val channels = listOf("1600000000", "1600000000.25", "1600000000123", "1600000000123.9")
            .joinToString(",") { """{"recorderId":"7","dateUTCMsecs":"$it","localCameraId":"3"}""" }
        message.reactMessage("""{"type":"SLPlayback"}""", """{"channelsInfo":[$channels],"fullScreenMode":true}""")

        // single() fails unless the four channels arrive as exactly one published list.
        val sent = published.values().single()
        assertEquals(listOf("1600000000000", "1600000000250", "1600000000123", "1600000000123"), sent.map { it.timestamp })
        assertTrue(sent.all { it.recorderId == "7" && it.localCameraId == "3" && it.fullScreen })
    }

    @Test
    fun pageNamesAreParsedFromTheLastSeparator() {
        val pages = NativeMessageEventBus.PAGE_CHANGE_BUS.test()
        // Only the text after the last separator is the page name, here Security Audit, and the
        // module stores it as the last requested page.
        message.reactMessage("""{"type":"PageTitle"}""", """{"a":1} {"b":2} Security Audit""")
        assertEquals("Security Audit", UserPreferencesHelper.retrieveLastRequestedSLPage(context))
        // NavigateToPage finds a known page name inside longer text; text that names no known page
        // publishes NONE_MSG.
        message.reactMessage("""{"type":"NavigateToPage"}""", "Open Video Access now")
        message.reactMessage("""{"type":"NavigateToPage"}""", "Somewhere else")

        assertEquals(
            listOf(NativePageNames.SECURITY_AUDIT_MSG, NativePageNames.COMMAND_VIDEO_ACCESS_MSG, NativePageNames.NONE_MSG),
            pages.values()
        )
    }

    @Test
    fun unknownTypeAndPageWithoutTextPublishNothing() {
        val pages = NativeMessageEventBus.PAGE_CHANGE_BUS.test()
        val playback = NativeMessageEventBus.BUS.test()
        message.reactMessage("""{"type":"SomethingNew"}""", "Home")
        message.reactMessage("""{"type":"PageTitle"}""", null)

        // Both observers were subscribed before the two calls, so assertNoValues covers anything
        // those messages could have published.
        pages.assertNoValues()
        playback.assertNoValues()
    }
}
