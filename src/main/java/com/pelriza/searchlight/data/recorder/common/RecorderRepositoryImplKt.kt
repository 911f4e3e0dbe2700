package com.pelriza.searchlight.data.recorder.common

import com.pelriza.searchlight.data.api.recorder.soap.SoapAction
import okhttp3.ResponseBody
import retrofit2.Response

private const val LIVE_STREAM_FORMAT = "qadp:text"
private const val ARCHIVE_STREAM_FORMAT = "qadp:noskip,text"

/** Resolves the frame-type per playback rate. */
internal fun getFrameTypes(playbackRate: Int): SoapAction.FramesType = when {
    // Rates below zero and rates above 4 both fall back to key frames only; only rates up to 2 get
    // every frame.
    playbackRate < 0 -> SoapAction.FramesType.I_FRAMES
    playbackRate <= 2 -> SoapAction.FramesType.ALL_FRAMES
    playbackRate <= 4 -> SoapAction.FramesType.I_P_FRAMES
    else -> SoapAction.FramesType.I_FRAMES
}

/**
 * Use the first String between "=" and ";" as mediaSessionId.
 */
internal fun Response<ResponseBody>.extractMediaSessionId(): String? = headers()["Set-Cookie"]?.extractMediaSessionId()

/**
 * Takes the text between the first "=" and the first ";". A cookie without ";" runs to the end
 * of the text, and a missing "=" starts at index 0.
 */
private fun String.extractMediaSessionId(): String {
    val ixStart = indexOfFirst { it.toString() == "=" } + 1
    val ixEnd = indexOfFirst { it.toString() == ";" }.let { if (it < 0) length else it }
    return substring(ixStart, ixEnd)
}
