/*
 * Callbacks a connection reports to; implementers need only handle onNullPacket.
 */
package com.pelriza.searchlight.connection

interface ConnectionHelperContract {
    fun onNullPacket()
    fun directStreamReached() {

    }
}
