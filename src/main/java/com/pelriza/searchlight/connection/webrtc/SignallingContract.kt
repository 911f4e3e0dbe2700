/*
 * Supplies signalling code with a context, per-recorder GUIDs, and ICE-failure notices.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context

interface SignallingContract {

    fun context() : Context?
    fun getGuid(recorderId : String) : String
    fun onIceCandidateResultFalse(recorderId : String)
}
