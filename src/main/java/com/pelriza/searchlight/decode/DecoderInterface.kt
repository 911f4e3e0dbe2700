/*
 * Declares what a decoder exposes to callers: the Surface it renders to, frame-time and
 * screenshot-request state they can read or set, and RxJava-based screenshot, thumbnail and
 * audio-skip operations with lifetime managed by subscribe and dispose.
 */
package com.pelriza.searchlight.decode

import android.graphics.Bitmap
import android.view.Surface
import com.pelriza.searchlight.model.video.DVR
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface DecoderInterface {
    var latestFrameTime: Long
    var pausedScreenshotRequested: Boolean
    var screenshotRequested: Boolean
    var surface: Surface?

    fun saveScreenshot(timestamp: String, bitmap: Bitmap): Observable<String>

    fun shareScreenshot(filePath: String, text: String)

    fun subscribe(): Disposable

    fun saveThumbnail(bitmap: Bitmap, name: String, dvr: DVR?)

    fun setSkipAudio(skipAudio: Boolean)

    fun dispose()
}
