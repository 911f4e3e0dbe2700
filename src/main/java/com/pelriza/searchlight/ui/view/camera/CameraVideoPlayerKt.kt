/*
 * True only when the state is Loading, Playing or Stopped.
 */
@file:JvmName("CameraVideoPlayerKt")

package com.pelriza.searchlight.ui.view.camera

val CameraVideoPlayer.isInitialized: Boolean
    get() = this.stateFlow.value.let {
        it is CameraVideoPlayer.State.Initialized
    }
