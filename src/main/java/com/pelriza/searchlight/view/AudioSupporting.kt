/*
 * Treats audio as skipped whenever the shared audio state is anything other than Enabled. It
 * answers on demand through shouldSkipAudio, or pushes each state change to a registered callback
 * while a scope is active. Only the latest scope is kept, so cancel it before setting up again.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.video.AudioOptionsBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class AudioSupporting {
    private var callbackOnSkipAudioChange: ((Boolean) -> Unit)? = null
    private var coroutineScope: CoroutineScope? = null

    fun setOnSkipAudioChange(callback: (Boolean) -> Unit) {
        callbackOnSkipAudioChange = callback
    }

    fun shouldSkipAudio(): Boolean {
        return AudioOptionsBinder.audioStateFlow.value != AudioOptionsBinder.AudioState.Enabled
    }

    fun setupAudioCoroutineScope() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        coroutineScope = scope
        // The callback field is read on every emission, so a callback set after setup still
        // receives later states; when no callback is set, each state passes without effect.
        AudioOptionsBinder.audioStateFlow.onEach { audioState ->
            callbackOnSkipAudioChange?.invoke(audioState != AudioOptionsBinder.AudioState.Enabled)
        }.launchIn(scope)
    }

    fun cancelAudioCoroutineScope() {
        coroutineScope?.cancel()
        coroutineScope = null
    }
}
