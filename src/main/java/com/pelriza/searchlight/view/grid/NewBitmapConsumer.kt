/*
 * Consumer that accepts each new bitmap and does nothing with it.
 */
package com.pelriza.searchlight.view.grid

import android.graphics.Bitmap

private object NewBitmapConsumer : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        // no-op
    }

}
