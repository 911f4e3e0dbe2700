package com.pelriza.searchlight.view.grid

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference that passes the camera id to connectToCamera on the grid held as
 * receiver.
 */
private class ConnectToCameraReference(grid: VideoGridView) : ((String) -> Unit),
    FunctionReferenceImpl(1, grid, VideoGridView::class.java, "connectToCamera", "connectToCamera(Ljava/lang/String;)V", 0) {

    override fun invoke(cameraId: String) {
        (receiver as VideoGridView).connectToCamera(cameraId)
    }
}
