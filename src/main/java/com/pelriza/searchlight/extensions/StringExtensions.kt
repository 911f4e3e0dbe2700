/*
 * String helpers that turn URL-encoded equals signs back into "=" and detect authorization errors.
 */
package com.pelriza.searchlight.extensions

fun String.replaceEncodedChars(): String{
    var result = this
    // The form ending in %0A is replaced first, so its encoded newline is dropped as well.
    result = result.replace("%3D%0A", "=")
    result = result.replace("%3D", "=")

    return result
}

fun String.isNotAuthorized() = this.contains("not_authorized")
