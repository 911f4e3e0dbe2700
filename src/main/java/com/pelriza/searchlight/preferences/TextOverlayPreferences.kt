/*
 * Keeps text overlay settings as a Model in a mutable state flow, defaulting to size 14, normal
 * style, start alignment and 0.5 background alpha.
 */
package com.pelriza.searchlight.preferences

import kotlinx.coroutines.flow.MutableStateFlow

private const val DefaultTextSize = 14

private const val DefaultBackgroundAlpha = 0.5f

interface TextOverlayPreferences {
    /**
     * Holders can assign a new Model, and collectors of the flow then receive it.
     */
    val textOverlayStateFlow: MutableStateFlow<Model>

    data class Model(
        val textSize: Int = DefaultTextSize,
        val fontStyle: FontStyle = FontStyle.Normal,
        val textAreaAlignment: Alignment = Alignment.Start,
        val backgroundAlpha: Float = DefaultBackgroundAlpha
    ) {
        enum class FontStyle {
            Normal, Bold
        }
        enum class Alignment {
            Start, End
        }
    }
}
