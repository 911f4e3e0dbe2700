/*
 * Contract for a screen: it exposes a context and an activity, and showLoader does nothing by
 * default.
 */
package com.pelriza.searchlight.base

import android.app.Activity
import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.pelriza.searchlight.extensions.isTablet

interface BaseViewInterface {

    fun context(): Context?

    fun activity(): FragmentActivity?

    fun hideLoader()

    fun showLoader() {}

    /**
     * Delegates to the activity's isTablet extension.
     */
    fun isTablet(activity: Activity) : Boolean {
        return activity.isTablet()
    }
}
