package com.pelriza.searchlight.native_modules

/**
 * The JSON type argument of a React message, {"type":"…"}; the type picks how the payload is read.
 */
class ReactNativeMessage(var type: String?)
