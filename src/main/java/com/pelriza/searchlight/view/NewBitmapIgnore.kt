/*
 * No-op consumer that accepts a Bitmap and does nothing with it.
 */
package com.pelriza.searchlight.view

import android.graphics.Bitmap

internal object NewBitmapIgnore : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) { }

}
