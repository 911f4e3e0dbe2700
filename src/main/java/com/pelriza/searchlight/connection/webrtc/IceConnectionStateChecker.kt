/*
 * Runs on each tick of a counter to check whether a recorder's WebRTC link came up. It reads the
 * last ICE state and the remote-description flag from user preferences. On success it disposes
 * everything in the helper's ICE composite. Otherwise it hands the recorder id to the helper's
 * failure path.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import org.webrtc.PeerConnection
import timber.log.Timber

internal class IceConnectionStateChecker(
    private val header: String,
    private val recorderId: String,
    private val helper: WebRTCConnectionHelper
) : (Long) -> Unit {

    /**
     * The tick value appears only in the log line.
     */
    override fun invoke(l: Long) {
        Timber.tag("WEB_RTC")
            .d("$header checking #$l ICE connection of $recorderId")

        val connectionState = UserPreferencesHelper.retrieveLastIceConnectionState(helper.context)
        val remoteSetup = UserPreferencesHelper.retrieveRemoteDescriptionSetupStatus(helper.context, recorderId)

        val isConnected = connectionState == PeerConnection.IceConnectionState.CONNECTED
        val isCompleted = connectionState == PeerConnection.IceConnectionState.COMPLETED

        // Any one of the three conditions is enough. For example, a CHECKING state with the remote
        // description marked as set still counts as connected.
        if (isConnected || isCompleted || remoteSetup) {
            Timber.tag("WEB_RTC").i("$header connected to $recorderId")
            helper.iceCompositeDisposable.clear()
        } else {
            Timber.tag("WEB_RTC")
                .e("$header Should reset connection of $recorderId")
            helper.onFailed(recorderId)
        }
    }
}
