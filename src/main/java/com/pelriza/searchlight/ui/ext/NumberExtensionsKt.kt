/*
 * Converts any Number from dp to whole pixels using the system display metrics.
 */
@file:JvmName("NumberExtensionsKt")

package com.pelriza.searchlight.ui.ext

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Rounds to the nearest pixel: at density 2.0, 8.4 dp gives 16.8, which becomes 17.
 */
fun Number.dpToPx(): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
).roundToInt()
