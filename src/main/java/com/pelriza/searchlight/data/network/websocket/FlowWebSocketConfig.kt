/*
 * Declares a single compile-time constant, 32, named as a buffer capacity.
 */
package com.pelriza.searchlight.data.network.websocket

const val FlowWebSocketBufferCapacity = 32
