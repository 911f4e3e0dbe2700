/*
 * Operations a single-video view exposes for text overlays, privacy patches, stream info labels,
 * locking, re-authorizing and camera lookup by position. Only showPrivacyPatchLayer and
 * showLockIcon have empty default bodies, so implementers may leave those two out, while every
 * other member must be implemented.
 */
package com.pelriza.searchlight.video_access.singlevideo

import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.legacy.Patch

interface SingleVideoViewContract {
    fun changeTextOverlay(message: String)
    fun updateAllPatches(patches: ArrayList<Patch>)
    fun changeTextOverlayVisibility(visible: Boolean)
    fun resetLock()
    fun reAuthorize()
    fun changeStreamType(isRecordingType: Boolean)
    fun updatePrivacyPatchContainerSize(width: Int, height: Int)
    fun scalePrivacyPatch(scaleFactor: Float, defaultWidth: Int, defaultHeight: Int)
    fun movePrivacyPatchContainer(currentX: Float, currentY: Float)
    fun getCamera(pos: Int): CameraDevice?
    fun notifyItemChanged()
    fun showUI()
    fun setupFPS(fpsLabel: String)
    fun setupBitrate(bitrateLabel: String)
    fun setupTime(timeStamp: String)
    fun setupCodecType(codecTypeLabel: String)
    fun changeVideoInfoVisibility(visible: Int, yPadding: Int)
    fun changeLabelsVisibility(vis: Int)
    fun validateStreamQualityUniqueness()
    fun hidePrivacyPatchLayer()
    fun hideSingleVideoLockForWebRTCPTZ()
    fun showPrivacyPatchLayer() {}
    /**
     * Because lock defaults to true, calling showLockIcon() with no argument passes true.
     */
    fun showLockIcon(lock: Boolean = true) {}
    fun updateCameraReferences(newCameraDevice: CameraDevice, fromLongPressMultiviewSelectedFlow: Boolean, callerName: String)
}
