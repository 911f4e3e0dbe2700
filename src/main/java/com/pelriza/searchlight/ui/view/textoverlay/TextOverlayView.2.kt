package com.pelriza.searchlight.ui.view.textoverlay

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.Gravity
import android.widget.SeekBar

import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

import com.pelriza.searchlight.preferences.TextOverlayPreferences

private const val MinTextSize = 6 // sp
private const val MaxTextSize = 48 // sp
private const val DefaultTextSize = 14 // sp

fun TextOverlayPreferences.Model.FontStyle.fontStyleToTypeface(): Int =
	when (this) {
		TextOverlayPreferences.Model.FontStyle.Normal -> Typeface.NORMAL
		TextOverlayPreferences.Model.FontStyle.Bold -> Typeface.BOLD
	}

fun TextOverlayPreferences.Model.Alignment.alignmentToGravity(): Int =
	when (this) {
		TextOverlayPreferences.Model.Alignment.Start -> Gravity.START
		TextOverlayPreferences.Model.Alignment.End -> Gravity.END
	}

@SuppressLint("RtlHardcoded")
fun Int.typefaceToFontStyle(): TextOverlayPreferences.Model.FontStyle =
	when (this) {
		// Bold italic also maps to Bold because the model has no italic style; any other value
		// falls back to Normal.
		Typeface.BOLD,
		Typeface.BOLD_ITALIC -> TextOverlayPreferences.Model.FontStyle.Bold
		else -> TextOverlayPreferences.Model.FontStyle.Normal
	}

@SuppressLint("RtlHardcoded")
fun Int.gravityToAlignment(): TextOverlayPreferences.Model.Alignment =
	when (this) {
		// Only exact Gravity.END maps to End, so combined flags such as END or CENTER_VERTICAL
		// read back as Start.
		Gravity.END -> TextOverlayPreferences.Model.Alignment.End
		else -> TextOverlayPreferences.Model.Alignment.Start
	}

fun SeekBar.setOnSeekBarChangeByUserListener(
	onProgressChanged: (progress: Int) -> Unit,
) {
	setOnSeekBarChangeListener(
		object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(
				seekBar: SeekBar?,
				progress: Int,
				fromUser: Boolean,
			) {
				// Programmatic setProgress calls are ignored, so restoring a saved value does not
				// echo back as a user edit.
				if (fromUser) {
					onProgressChanged.invoke(progress)
				}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar?) {}
			override fun onStopTrackingTouch(seekBar: SeekBar) {}
		},
	)
}

fun Int.formatPercent(): String = "$this%"
fun Int.formatTextSize(): String = "${this}sp"

@ColorInt
fun Int.copyIntColor(
	@FloatRange(from = 0.0, to = 1.0) alpha: Float,
): Int {
	// Drops any existing alpha so only the new alpha byte survives in the top 8 bits.
	val baseColor = this and 0x00_FF_FF_FF
	// Example: alpha 0.5 gives 127 (0x7F), truncated rather than rounded; alpha outside 0..1 would
	// spill into or corrupt the colour bits.
	val alphaInt = (alpha * 255).toInt()
	val finalColor = baseColor or (alphaInt shl 24)
	return finalColor
}
