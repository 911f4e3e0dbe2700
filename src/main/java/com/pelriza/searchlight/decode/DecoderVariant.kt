/*
 * Reports whether to use synchronous decoding: true only when the lowercased device model starts
 * with the series prefix and the manufacturer matches the constant.
 */
package com.pelriza.searchlight.decode

import android.os.Build
import java.util.Locale

class DecoderVariant {

	companion object {
		private const val GOOGLE_MANUFACTURER = "google"
		private const val PIXEL_4_SERIES = "pixel 4"

		private val model = Build.MODEL.lowercase(Locale.ROOT)
		private val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

		fun synchronousDecoderMode(): Boolean = model.startsWith(PIXEL_4_SERIES) && manufacturer == GOOGLE_MANUFACTURER
	}
}
