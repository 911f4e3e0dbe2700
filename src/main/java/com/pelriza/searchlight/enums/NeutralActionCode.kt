/*
 * Holds DONT_BOTHER, the one code a neutral dialog button can request.
 */
package com.pelriza.searchlight.enums

enum class NeutralActionCode {
   DONT_BOTHER
}
