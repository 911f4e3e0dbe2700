/*
 * Maps a snapshot bitmap to an observable of its saved path, drawing privacy patches onto it
 * before saving.
 */
package com.pelriza.searchlight.view.archiver

import android.graphics.Bitmap

import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap

import io.reactivex.Observable
import io.reactivex.ObservableSource

internal class ArchiverViewSnapshotBitmapToSource(
    private val view: ArchiverView,
    private val decoderInterface: DecoderInterface
) : (Bitmap) -> ObservableSource<out String> {
    override fun invoke(bitmap: Bitmap): ObservableSource<out String> {
        // Without a camera device the channel id is empty; a null patched bitmap yields an empty
        // Observable, so no path is emitted.
        return addPatchesToBitmap(
            bitmap,
            view.cameraDevice?.channelId ?: "",
            view.context,
            view.isPrivacyPatchPresent
        )?.let {
            decoderInterface.saveScreenshot(System.currentTimeMillis().toString(), it)
        } ?: Observable.empty()
    }
}
