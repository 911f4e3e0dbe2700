package com.pelriza.searchlight.video

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can pass through a Bundle: the camera's channel id and its label.
 */
@Parcelize
data class CameraInfo(
    val id: String,
    val name: String,
) : Parcelable
