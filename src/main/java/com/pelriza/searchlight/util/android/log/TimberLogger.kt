/*
 * Adapts Log.Logger to Timber: each call maps the app's Level to an android.util.Log priority,
 * then logs the message and throwable under the given tag.
 */
package com.pelriza.searchlight.util.android.log

import android.util.Log as AndroidLog
import com.pelriza.searchlight.util.log.Log
import timber.log.Timber

/**
 * Hands the app's log lines on to Timber under their tag.
 */
class TimberLogger : Log.Logger {
    override fun log(level: Log.Level, tag: String, message: String?, t: Throwable?) {
        // ERROR and NONE both fall to the else branch and are logged at ERROR priority.
        val priority = when (level) {
            Log.Level.VERBOSE -> AndroidLog.VERBOSE
            Log.Level.DEBUG -> AndroidLog.DEBUG
            Log.Level.INFO -> AndroidLog.INFO
            Log.Level.WARN -> AndroidLog.WARN
            else -> AndroidLog.ERROR
        }
        Timber.tag(tag).log(priority, t, message)
    }
}
