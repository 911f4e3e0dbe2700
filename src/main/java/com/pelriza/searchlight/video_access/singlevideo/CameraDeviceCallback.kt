/*
 * Hooks for connection-state observing, swipe locking, refreshing one item and fetching an
 * optional Context.
 */
package com.pelriza.searchlight.video_access.singlevideo

import android.content.Context

interface CameraDeviceCallback {
    fun startConnectionStateObserver()
    fun clearConnectionStateObserver()
    fun lockSwipe(lock: Boolean)
    fun notifyItemChanged(position: Int)
    fun context(): Context?
}
