/*
 * Lets code read fault and response from any SOAP body alike.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

/**
 * A SOAP body holds either a fault or the action's response; both are optional so either parses.
 */
interface CommonBodyResponse<T> {
    val fault: FaultResponse?
    val response: T?
}
