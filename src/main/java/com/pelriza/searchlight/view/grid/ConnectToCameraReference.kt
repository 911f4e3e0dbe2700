/*
 * Function object that forwards a camera id to the grid view's connectToCamera.
 */
package com.pelriza.searchlight.view.grid


private class ConnectToCameraReference(private val receiver: VideoGridView) : ((String) -> Unit) {

    override fun invoke(cameraId: String) {
        receiver.connectToCamera(cameraId)
    }
}
