/*
 * Holds DONT_BOTHER, the one code a negative dialog button can request.
 */
package com.pelriza.searchlight.enums

enum class NegativeActionCode {
    DONT_BOTHER
}
