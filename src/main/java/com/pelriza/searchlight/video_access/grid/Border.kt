/*
 * Draws a rectangular outline in a fixed colour and stroke width around whatever bounds the
 * drawable is given; it reports itself as translucent, and alpha and colour filter settings have
 * no effect.
 */
package com.pelriza.searchlight.video_access.grid

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class Border(colour: Int, width: Int) : Drawable() {

    private var rectangle: Rect? = null
    private val paint: Paint = Paint()

    init {
        paint.color = colour
        paint.strokeWidth = width.toFloat()
        paint.style = Paint.Style.STROKE
    }

    /**
     * Keeps the bounds so draw can use them; until bounds are first set, draw paints nothing.
     */
    override fun onBoundsChange(bounds: Rect) {
        rectangle = bounds
    }

    override fun draw(canvas: Canvas) {
        rectangle?.let {
            canvas.drawRect(it, paint)
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(cf: ColorFilter?) {}

}
