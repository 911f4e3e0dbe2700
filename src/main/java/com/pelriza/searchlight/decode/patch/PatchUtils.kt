package com.pelriza.searchlight.decode.patch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.qadp.legacy.Patch
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Converts the raw patches to layout patches
 * and passes them to the callback
 */
fun applyPrivacyPatches(
    width: Int,
    height: Int,
    patchArrayList: ArrayList<RawPatch>,
    onPatchesCalculated: (patches: ArrayList<Patch>) -> Unit
) {
    val patches = ArrayList<Patch>()

    patchArrayList.forEach {
        patches.add(calculatePatch(width, height, it))
    }

    onPatchesCalculated(patches)
}

/**
 * Calculates Patch object size and position in pixels
 * and converts Patch DTO object to Patch object for layout
 */
fun calculatePatch(
    width: Int,
    height: Int,
    rawPatch: RawPatch
): Patch {
    // Raw coordinates are in hundredths of a percent (0..10000) of the frame size; for a width of
    // 1920, left 2500 gives 480 px. The right value is a margin from the right edge, and bottom is
    // used as the patch height.
    val left = (rawPatch.left * width / 10000.0f)
    val fTop = (rawPatch.top * height / 10000.0f)
    val rightMargin = (rawPatch.right * width / 10000.0f)
    val patchHeight = (rawPatch.bottom * height / 10000.0f)

    val topWithHeight = fTop + patchHeight

    // A negative height would put the bottom edge above fTop, so the smaller of the two is taken
    // as the top and the bottom margin is measured from the larger one.
    val top = (if (fTop > topWithHeight) topWithHeight else fTop)
    val bottomMargin =
        (if (fTop > topWithHeight) height - fTop else height - topWithHeight)
    // The width is whatever remains between the two margins: with a width of 1920, left 480 and
    // right 480 leave 960.
    val patchWidth = width - (left + rightMargin)
    val patch = Patch(
        left.toInt(), top.toInt(),
        rightMargin.toInt(), bottomMargin.toInt(), patchWidth.toInt(), patchHeight.toInt()
    )
    // These overwrite the absolute position with the unswapped fTop. drawPatches reads left and
    // top, while the layout path reads the margins.
    patch.left = left.toInt()
    patch.top = fTop.toInt()
    return patch
}

/**
 * Updates patch size and margins for a patch container
 */
fun updatePatchSizeAndMargins(
    patch: Patch,
    index: Int,
    container: ConstraintLayout,
    context: Context
) {
    val view = View(context)
    // The id is a fixed base plus the index, so the view that replaces an old one at the same
    // index gets the same id, and the constraints below can target it.
    view.id = (-559026688 + index)
    view.setBackgroundColor(Color.BLACK)
    //Set the view size and margins
    view.layoutParams = ConstraintLayout.LayoutParams(patch.patchWidth, patch.patchHeight)
    val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
    marginLayoutParams.height = patch.patchHeight
    marginLayoutParams.width = patch.patchWidth
    marginLayoutParams.topMargin = patch.topMargin
    marginLayoutParams.rightMargin = patch.rightMargin
    marginLayoutParams.bottomMargin = patch.bottomMargin
    marginLayoutParams.leftMargin = patch.leftMargin
    view.layoutParams = marginLayoutParams

    try {
        // Each index holds exactly one patch view. The old view is removed before the new one is
        // inserted at that position, so repeated updates do not stack views.
        if (container.childCount > index) {
            container.removeViewAt(index)
        }
    } catch (e: Exception) {
        Timber.w("There is no patch view added yet at position $index, ${e.message}")
    }

    try {
        container.addView(view, index)
    } catch (e: Exception) {
        Timber.w("Could not add patch view at position $index, ${e.message}")
    }

    // The view is pinned to all four sides of the container, and the margins set above then place
    // it. Any failure is only logged, which leaves the previous layout in place.
    val constraintSet = ConstraintSet()
    try {
        constraintSet.clone(container)
        constraintSet.connect(view.id, ConstraintSet.LEFT, container.id, ConstraintSet.LEFT)
        constraintSet.connect(view.id, ConstraintSet.TOP, container.id, ConstraintSet.TOP)
        constraintSet.connect(view.id, ConstraintSet.RIGHT, container.id, ConstraintSet.RIGHT)
        constraintSet.connect(view.id, ConstraintSet.BOTTOM, container.id, ConstraintSet.BOTTOM)
        constraintSet.applyTo(container)
    } catch (e: Exception) {
        Timber.w("Could not clone constraints of patch container $index, ${e.message}")
    }
}

/**
 * Moves the patch container on the same position
 * as the view anchored for in this use-case it is the ZoomableSurfaceView
 */
fun movePrivacyPatchContainer(
    context: Context,
    container: ConstraintLayout,
    anchor: ZoomableSurfaceView
) {
    runOnUIThread(context) {
        val x = anchor.x
        val y = anchor.y
        // A zero duration makes the animation jump the container onto the anchor's position at
        // once.
        container.animate().x(x).y(y).setDuration(0).start()
    }
}

/**
 * Moves the patch container on the same position
 * as the view anchored for in this use-case it is the ZoomableSurfaceView,
 * with a small delay.
 */
fun movePrivacyPatchContainerDelayed(container: ConstraintLayout, anchor: ZoomableSurfaceView) {
    MainScope().launch {
        // The anchor position is read only after a short wait, so the container follows the
        // anchor's position from after this call rather than the value at call time.
        delay(25)
        val x = anchor.x
        val y = anchor.y
        container.animate().x(x).y(y).setDuration(0).start()
    }
}

fun updatePrivacyPatchContainerSize(container: ConstraintLayout, width: Int, height: Int) {
    container.layoutParams = container.layoutParams.apply {
        this.width = width
        this.height = height
    }
    Timber.d("Updated patch container size: $width / $height")
}

/**
 * Updates the patch views of a certain container on the UI thread
 * NOTE: Use when full layout is loaded and the container is finally resized
 */
fun updatePatches(
    patches: ArrayList<Patch>,
    container: ConstraintLayout,
    context: Context
) {
    runOnUIThread(context) {
        patches.forEachIndexed { index, patch ->
            updatePatchSizeAndMargins(
                patch = patch,
                index = index,
                container = container,
                context = context
            )
        }
    }
}

/**
 * Draws patch areas on a Canvas which later will be saved and displayed
 * as a Bitmap
 * If there are no patches returns null
 */
fun drawPatches(
    canvas: Canvas,
    width: Int,
    height: Int,
    channelId: String
): Canvas? {
    // With no raw patches for the channel, null is returned and the canvas is left untouched.
    if ((BaseDecoder.patchMap[channelId] ?: ArrayList()).isEmpty()) return null

    // The callback runs synchronously, so every rectangle is drawn before the canvas is returned.
    applyPrivacyPatches(
        width = width,
        height = height,
        patchArrayList = (BaseDecoder.patchMap[channelId] ?: ArrayList())
    ) { patches ->
        patches.forEach { patch ->

            val paint = Paint()
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true
            paint.color = Color.BLACK

            canvas.drawRect(
                patch.left.toFloat(), patch.top.toFloat(),
                patch.left.toFloat() + patch.patchWidth.toFloat(),
                patch.top.toFloat() + patch.patchHeight.toFloat(), paint
            )
        }
    }

    return canvas
}

/**
 * Adds patches to the Bitmap when privacy patches are present and remain masked
 * Returns null if patches should be drawn but there are none for the channel
 */
fun addPatchesToBitmap(
    bitmap: Bitmap,
    channelId: String,
    context: Context?,
    isPrivacyPatchPresent: Boolean
): Bitmap? {
    // Drawing goes straight into this bitmap through the canvas, so the caller's bitmap is changed
    // in place. Null is returned only when masking applies and the channel has no patches.
    if (!UserPreferencesHelper.retrieveUnmaskPrivacyPatches(context) && isPrivacyPatchPresent) {
        drawPatches(
            canvas = Canvas(bitmap),
            width = bitmap.width,
            height = bitmap.height,
            channelId = channelId
        ) ?: return null
    }
    return bitmap
}
