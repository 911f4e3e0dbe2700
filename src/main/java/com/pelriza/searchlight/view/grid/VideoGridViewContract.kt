/*
 * Declares what a video grid tile must provide. Callers push frames either as a Bitmap through
 * onDecodedFrame or as separate Y, U and V planes through renderImage. They also set the size,
 * patches, mount type and status messages through the other calls. Members with bodies are
 * defaults that do nothing, so an implementer overrides only what it uses.
 */
package com.pelriza.searchlight.view.grid

import android.content.Context
import android.graphics.Bitmap

import com.pelriza.searchlight.qadp.legacy.RawPatch

import java.nio.ByteBuffer
import java.util.ArrayList

interface VideoGridViewContract {

    fun changeSurfaceSize(aRatioBmp: Float, bmpWidth: Int, bmpHeight: Int, isOnCam: Boolean, startSavingThumbnails: Boolean, cameraLabel: String?, patchArrayList: java.util.ArrayList<RawPatch>)
    fun refreshPatch()
    /**
     * isCodecSupported has no default, so a call that skips either earlier argument must pass it
     * by name.
     */
    fun onDecodedFrame(bitmap: Bitmap?, isOnCam:Boolean = false, isPrivacyPatchPresent:Boolean = false, isCodecSupported: Boolean)
    fun renderImage(yBuffer: ByteBuffer, uBuffer: ByteBuffer, vBuffer: ByteBuffer, yStride: Int, uStride: Int, vStride: Int, width: Int, height: Int) {}

    /**
     * Stays 0 unless overridden, since the default increaseDecoderFailureCounter does nothing.
     */
    fun getDecoderFailureCounter(): Int = 0

    fun onMJPEGAvailable()
    fun markPrivacyPatch(isPrivacyPatchPresent: Boolean)
    fun dispose()
    fun context(): Context?
    fun setupCodecType(codecType: String) {}
    fun swapSurfaces() {}
    fun onPausedOnCamSnapshot(path: String) {}
    fun onTextOverlay(textOverlay: String) {}
    fun changeMountType(mountType: Byte)
    fun increaseDecoderFailureCounter() {}
    fun setIsOncam(isOnCam: Boolean, cameraLabel: String) {}
    fun showCodecNotSupported() {}
    fun showLockIcon() {}
    fun notifyItemChanged() {}
    fun notifyDecoderInitFailed() {}
    fun showPrivacyPatchMessage()
    fun showResolutionNotSupportedByDecoder()
}
