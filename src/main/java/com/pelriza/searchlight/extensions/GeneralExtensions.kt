package com.pelriza.searchlight.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View

import com.pelriza.searchlight.base.BaseActivity

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared formatter pinned to UTC and US locale so log times do not shift with the device.
 */
val LOG_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

fun Disposable.addTo(disposable: CompositeDisposable): Disposable = apply { disposable.add(this) }

fun <T> T.toObservable(): Observable<T> = Observable.just(this)

/**
 * Zero means live time; any formatting failure falls back to the raw number.
 */
fun Long.parseToDate() = try {
    val date = Date(this)
    if (this == 0L) "LIVE" else LOG_TIME_FORMAT.format(this)
} catch (e: Exception) {
    this.toString()
}

/**
 * Casts to Activity, so a non-Activity context throws ClassCastException.
 */
fun Context.runOnUIThread(invokable: () -> Unit) {
    (this as Activity).runOnUiThread {  invokable() }
}

/**
 * Plain form of [Context.runOnUIThread]; its JVM name keeps it apart from the extension.
 */
@JvmName("runOnUIThreadOf")
fun runOnUIThread(context: Context, invokable: () -> Unit) = context.runOnUIThread(invokable)

@Deprecated("We can use method isVisible() from ViewExt", ReplaceWith("method isVisible() from ViewExt - module ui:view"))
fun View.isVisible() = this.visibility == View.VISIBLE

/**
 * Returns the top inset height plus the toolbar height for the vertical constraint
 */
fun getVerticalConstraintHeightForAvailableSpaceCalculation(context: Context?, toolbarHeight: Int?): Int {
    val rect = Rect(0, 0, 0, 0)
    // R is Android 11, API level 30.
    val isAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    // The frame is measured only on tablets, or before Android 11 when no cutout is stored;
    // otherwise the top stays zero.
    if (context?.isTablet() == true || (!isAndroid11 && BaseActivity.cutout == null)) {
        //Rect will be filled by this method
        (context as Activity?)?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
    }

    //Top value will include status bar and cutout height
    return rect.top + (toolbarHeight ?: 0)
}

/**
 * Returns the top inset height for the Left Drawer Layout header
 */
fun getVerticalConstraintHeightForLeftMenuHeader(context: Context?): Int {
    val rect = Rect(0, 0, 0, 0)
    //Rect will be filled by this method
    (context as Activity?)?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
    //Top value will include status bar and cutout height
    return rect.top
}
