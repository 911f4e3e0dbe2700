/*
 * Handles the play/pause, rewind, fast-forward and reset taps of the single-video pager by reading
 * the visible page from the RecyclerView and acting on the first device of that page. Each handler
 * casts the adapter to SingleVideoAdapter and logs a warning instead of acting when there are no
 * pages or the page has no devices. Play and reset check CommandUtils.isDVRWebRTCCapable: capable
 * DVRs get a control event keyed by channel id on StreamControlEventBus, others have the camera
 * state changed and the page rebound. Caller callbacks run after the event is published or the
 * page is rebound.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.extensions.getCurrentPosition
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoAdapter

import timber.log.Timber

class SinglePlaybackPresenter(val context: Context) {

    fun onPlayPauseClick(play: CheckBox, recyclerView: RecyclerView, notifyItemChanged: (position: Int) -> Unit, onPaused: () -> Unit, onPlayed: () -> Unit) {
        val currentPage = recyclerView.getCurrentPosition()
        // The null-or-empty check on videoArray comes first, so the page is only indexed when the
        // list has entries.
        if (!(recyclerView.adapter as SingleVideoAdapter).videoArray.isNullOrEmpty() && !(recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.isNullOrEmpty()) {
            val channelId: String = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().channelId
            val cameraLabel: String? = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().cameraLabel
            // A checked box publishes PAUSE and an unchecked box takes the play path, so this
            // reads whatever state the CheckBox holds when the handler is called.
            if (play.isChecked) {
                Timber.d("Pausing $channelId, $cameraLabel")
                StreamControlEventBus.instance.onNext(Pair(channelId, StreamControlEvent.PAUSE))
                onPaused()
            } else {
                val camera = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first()
                // The flag is set before the capability check, so it is set on both the event path
                // and the rebind path.
                camera.userChosenDate = true
                val dvr = camera.dvr
                Timber.d("Playing back $channelId, $cameraLabel")
                if (CommandUtils().isDVRWebRTCCapable(dvr, context)) {
                    StreamControlEventBus.instance.onNext(Pair(channelId, StreamControlEvent.PLAY))
                } else {
                    // Non-WebRTC DVRs get no PLAY event; the caller's callback is given the page
                    // index instead (page 2 passes 2).
                    notifyItemChanged(currentPage)
                }
                // onPlayed runs after either play branch, while onPaused runs only on the pause
                // path.
                onPlayed()
            }
        } else {
            Timber.w("Failed to setup Play/Pause!")
        }
    }

    fun onRewindClick(recyclerView: RecyclerView) {
        val currentPage = recyclerView.getCurrentPosition()
        if (!(recyclerView.adapter as SingleVideoAdapter).videoArray.isNullOrEmpty() && !(recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.isNullOrEmpty()) {
            val channelId: String = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().channelId
            Timber.d("Rewinding $channelId, ${(recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().cameraLabel}")
            // Rewind and fast-forward only publish an event for the first device's channel and
            // take no callback.
            StreamControlEventBus.instance.onNext(Pair(channelId, StreamControlEvent.REW))
        } else {
            Timber.w("Failed to setup REW!")
        }
    }

    fun onForwardClick(recyclerView: RecyclerView) {
        val currentPage = recyclerView.getCurrentPosition()
        if (!(recyclerView.adapter as SingleVideoAdapter).videoArray.isNullOrEmpty() && !(recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.isNullOrEmpty()) {
            val cameraLabel: String? = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().cameraLabel
            val channelId: String = (recyclerView.adapter as SingleVideoAdapter).videoArray[currentPage].devices.first().channelId
            Timber.d("Fast forwarding $channelId, $cameraLabel")
            StreamControlEventBus.instance.onNext(Pair(channelId, StreamControlEvent.FF))
        } else {
            Timber.w("Failed to setup FF!")
        }
    }

    /**
     * Like the other handlers, an empty list of pages or devices logs a warning instead of
     * throwing here.
     */
    fun onResetClick(recyclerView: RecyclerView, onDone: () -> Unit) {
        val adapter = recyclerView.adapter as SingleVideoAdapter
        val currentPage = recyclerView.getCurrentPosition()
        if (adapter.videoArray.isNullOrEmpty() || adapter.videoArray[currentPage].devices.isNullOrEmpty()) {
            Timber.w("Failed to setup reset!")
            return
        }
        val camera = adapter.videoArray[currentPage].devices.first()
        val dvr = camera.dvr
        if (CommandUtils().isDVRWebRTCCapable(dvr, context)) {
            StreamControlEventBus.instance.onNext(Pair(camera.channelId, StreamControlEvent.B2LIVE))
        } else {
            // camera is this same first device, so these assignments and the apply block below set
            // the same two fields on one object.
            adapter.videoArray[currentPage].devices.first().archiveDate = null
            adapter.videoArray[currentPage].devices.first().userChosenDate = false
            // The page index is passed as the position for ArchiverUtils.updatePersistedCamera.
            ArchiverUtils().updatePersistedCamera(context, currentPage, camera.apply {
                archiveDate = null
                userChosenDate = false
            })
            // The page is rebound only after the cleared fields have been persisted.
            adapter.notifyItemChanged(currentPage)
        }
        // onDone runs after either branch but not when the guard returns early.
        onDone()
    }

    fun notifyItemChanged(position: Int, recyclerView: RecyclerView) {
        // The safe call makes this a no-op when no adapter is attached, whereas the other handlers
        // cast the adapter directly.
        recyclerView.adapter?.notifyItemChanged(position)
    }
}
