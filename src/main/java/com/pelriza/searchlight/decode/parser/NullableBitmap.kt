package com.pelriza.searchlight.decode.parser

import android.graphics.Bitmap

/**
 * Supports mutable but nullable Bitmap object.
 */
class NullableBitmap(var bitmap: Bitmap? = null)
