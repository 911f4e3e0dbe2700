/*
 * A shared UTC zone and two 12-hour formatters fixed to it, one adding day, month and year.
 */
@file:JvmName("CameraVideoPlayerViewKt")

package com.pelriza.searchlight.ui.view.camera

import java.text.SimpleDateFormat
import java.util.TimeZone

internal val UTC = TimeZone.getTimeZone("UTC")

internal val FullDateFormat = SimpleDateFormat("hh:mm:ss aa dd/MM/yyyy").also {
    it.timeZone = UTC
}

internal val SimpleDateFormat = SimpleDateFormat("hh:mm:ss aa").also {
    it.timeZone = UTC
}
