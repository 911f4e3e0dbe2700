/*
 * Receiver for surface creation and destruction events relayed by OnCamCallback.
 */
package com.pelriza.searchlight.view.archiver.oncam

import android.view.SurfaceHolder

interface OnCamCallbackContract {

    fun onSurfaceCreated(holder: SurfaceHolder)

    fun onSurfaceDestroyed(holder: SurfaceHolder)

}
