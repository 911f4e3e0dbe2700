/*
 * A callable that always yields null; it serves as the no-socket fallback.
 */
package com.pelriza.searchlight.connection.webrtc

import java.util.concurrent.Callable

internal object ConnectFallbackCallable : Callable<Void?> {
    override fun call(): Void? = null
}
