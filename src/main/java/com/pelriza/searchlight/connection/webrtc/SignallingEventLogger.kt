/*
 * Logs each emitted signalling JSON message at debug level, null included.
 */
package com.pelriza.searchlight.connection.webrtc

import org.json.JSONObject
import timber.log.Timber

internal object SignallingEventLogger : (JSONObject?) -> Unit {
    override fun invoke(event: JSONObject?) {
        Timber.tag("WEB_RTC").d("Emited: $event")
    }
}
