package com.pelriza.searchlight.extensions

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.widget.Toast

import kotlin.math.pow
import kotlin.math.sqrt

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Casts to Activity, so calling this on a non-Activity context throws ClassCastException.
 */
fun Context.isTablet(): Boolean {
    // Compute screen size
    val d = (this as Activity).windowManager.defaultDisplay
    val dm = DisplayMetrics()
    d.getMetrics(dm)
    // Physical size in inches from pixels over dpi, e.g. 1200px at 240 xdpi gives 5 inches.
    val widthInches = dm.widthPixels / dm.xdpi.toDouble()
    val heightInches = dm.heightPixels / dm.ydpi.toDouble()
    // Diagonal by Pythagoras, e.g. 5 by 4 inches gives about 6.4, so not a tablet.
    val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))

    // Tablet devices should have a screen size of at least 7 inches
    return diagonalInches >= 7.0
}

fun Activity.isTablet(): Boolean {
    // Compute screen size
    val d = this.windowManager.defaultDisplay
    val dm = DisplayMetrics()
    d.getMetrics(dm)
    val widthInches = dm.widthPixels / dm.xdpi.toDouble()
    val heightInches = dm.heightPixels / dm.ydpi.toDouble()
    val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))

    // Tablet devices should have a screen size of at least 7 inches
    return diagonalInches >= 7.0
}
