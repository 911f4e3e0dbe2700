package com.pelriza.searchlight.extensions

fun String.replaceEncodedChars(): String{
    var result = this
    result = result.replace("%3D", "=")
    // Never matches, since the previous replace has already removed every "%3D".
    result = result.replace("%3D%0A", "=")

    return result
}

fun String.isNotAuthorized() = this.contains("not_authorized")
