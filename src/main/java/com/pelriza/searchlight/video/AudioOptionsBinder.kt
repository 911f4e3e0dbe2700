/*
 * Holds one app-wide audio state as a StateFlow that starts at NotAvailable and changes only
 * through the setter methods. Once the state is Ignored, notAvailable and enabled leave it
 * unchanged, while toCheck and disabled can still overwrite it.
 */
package com.pelriza.searchlight.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioOptionsBinder {
    enum class AudioState { Ignored, ToCheck, NotAvailable, Enabled, Disabled }

    private val _audioStateFlow = MutableStateFlow(AudioState.NotAvailable)
    val audioStateFlow: StateFlow<AudioState> = _audioStateFlow

    fun toCheck() {
        _audioStateFlow.value = AudioState.ToCheck
    }

    fun ignored() {
        _audioStateFlow.value = AudioState.Ignored
    }

    fun notAvailable() {
        // Ignored guards this setter and enabled.
        if (_audioStateFlow.value != AudioState.Ignored) {
            _audioStateFlow.value = AudioState.NotAvailable
        }
    }

    fun enabled() {
        if (_audioStateFlow.value != AudioState.Ignored) {
            _audioStateFlow.value = AudioState.Enabled
        }
    }

    fun disabled() {
        _audioStateFlow.value = AudioState.Disabled
    }
}
