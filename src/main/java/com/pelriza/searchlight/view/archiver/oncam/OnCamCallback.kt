/*
 * Forwards surface creation and destruction from a SurfaceHolder to an optional contract, ignoring
 * size and format changes.
 */
package com.pelriza.searchlight.view.archiver.oncam

import android.view.SurfaceHolder

class OnCamCallback(var onCamCallbackContract: OnCamCallbackContract?) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A null contract turns both callbacks into no-ops.
        onCamCallbackContract?.onSurfaceCreated(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Nothing to do when the surface changes
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        onCamCallbackContract?.onSurfaceDestroyed(holder)
    }

}
