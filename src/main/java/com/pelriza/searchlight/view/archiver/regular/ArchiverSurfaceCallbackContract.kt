/*
 * Supplies camera kind and adapter position, and receives surface create and destroy
 * notifications.
 */
package com.pelriza.searchlight.view.archiver.regular

interface ArchiverSurfaceCallbackContract {

    fun isCameraOnCam(): Boolean

    fun onSurfaceCreated()

    fun onSurfaceDestroyed()

    fun adapterPosition(): Int

}
