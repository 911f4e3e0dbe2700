/*
 * Checks the extension functions that turn text overlay preferences into Android typeface and
 * gravity values and back, plus the colour-alpha and label-format helpers.
 */
package com.pelriza.searchlight.ui.view.textoverlay

import android.app.Application
import android.graphics.Typeface
import android.view.Gravity
import com.pelriza.searchlight.preferences.TextOverlayPreferences.Model.Alignment
import com.pelriza.searchlight.preferences.TextOverlayPreferences.Model.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextOverlayStyleTest {

    @Test
    fun styleAndPlacementRoundTripWithFallbacks() {
        // Every FontStyle and every Alignment must come back unchanged after converting to a
        // Typeface style or a Gravity and back.
        FontStyle.values().forEach { assertEquals(it, it.fontStyleToTypeface().typefaceToFontStyle()) }
        Alignment.values().forEach { assertEquals(it, it.alignmentToGravity().gravityToAlignment()) }
        // Bold italic maps to Bold and italic alone to Normal. END combined with CENTER_VERTICAL
        // falls back to Start.
        assertEquals(FontStyle.Bold, Typeface.BOLD_ITALIC.typefaceToFontStyle())
        assertEquals(FontStyle.Normal, Typeface.ITALIC.typefaceToFontStyle())
        assertEquals(Alignment.Start, (Gravity.END or Gravity.CENTER_VERTICAL).gravityToAlignment())
    }

    @Test
    fun colourTakesOnlyTheNewAlphaAndLabelsFormat() {
        // Only the alpha byte changes. Half of 255 is 127.5, kept as 0x7F, and 0 gives 0x00; the
        // RGB bytes 123456 stay.
        assertEquals(0x7F123456, 0xFF123456.toInt().copyIntColor(0.5f))
        assertEquals(0x00123456, 0x80123456.toInt().copyIntColor(0f))
        assertEquals("40%", 40.formatPercent())
        assertEquals("14sp", 14.formatTextSize())
    }
}
