/*
 * Holds one global threshold and one optional sink; the level helpers all funnel into a private
 * log that filters by level before handing the line to the sink.
 */
package com.pelriza.searchlight.util.log

/**
 * The app's log front: messages below [level] are dropped, the rest go to [logger].
 */
object Log {
    enum class Level { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }

    interface Logger {
        fun log(level: Level, tag: String, message: String?, t: Throwable?)
    }

    var logger: Logger? = null
    var level: Level = Level.VERBOSE

    fun v(tag: String, message: String, t: Throwable? = null) = log(Level.VERBOSE, tag, message, t)
    fun d(tag: String, message: String, t: Throwable? = null) = log(Level.DEBUG, tag, message, t)
    fun i(tag: String, message: String, t: Throwable? = null) = log(Level.INFO, tag, message, t)
    fun w(tag: String, message: String, t: Throwable? = null) = log(Level.WARN, tag, message, t)
    fun w(tag: String, t: Throwable?) = log(Level.WARN, tag, null, t)
    fun e(tag: String, message: String, t: Throwable? = null) = log(Level.ERROR, tag, message, t)

    private fun log(level: Level, tag: String, message: String?, t: Throwable?) {
        // The threshold follows enum order: with level = WARN, d() is dropped because DEBUG comes
        // before WARN. Setting level to NONE silences everything, and a null logger drops every
        // line.
        if (level >= this.level && level != Level.NONE) logger?.log(level, tag, message, t)
    }
}
