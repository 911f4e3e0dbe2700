/*
 * Exposes the stored text overlay settings as a read-only state flow, and writes a new settings
 * model back into that same flow when the view sends a save intent, so every collector sees the
 * saved values.
 */
package com.pelriza.searchlight.ui.view.textoverlay

import com.pelriza.searchlight.preferences.TextOverlayPreferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TextOverlayPreferencesPresenter(
    private val textOverlayPreferences: TextOverlayPreferences
) {
    sealed interface ViewIntent {
        data class SavePreferences(
            val preferences: TextOverlayPreferences.Model
        ) : ViewIntent
    }

    val stateFlow: StateFlow<TextOverlayPreferences.Model> =
        textOverlayPreferences.textOverlayStateFlow.asStateFlow()

    internal fun onViewIntent(viewIntent: ViewIntent) {
        when (viewIntent) {
            is ViewIntent.SavePreferences -> {
                textOverlayPreferences.textOverlayStateFlow.value = viewIntent.preferences
            }
        }
    }
}
