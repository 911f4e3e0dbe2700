/*
 * Finishes the post-login flow once the WebRTC status is known. Both branches store the capability
 * flag through the view's context, reset the presenter's DVR map, re-adjust the height against the
 * toolbar and then store the session id. The presenter and the view interface are shared with the
 * other dashboard handlers.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import timber.log.Timber

class CesWebRtcStatusHandler(private val cesDetails: CESDetails, private val presenter: DashboardPresenter) : (Boolean) -> Unit {

    override fun invoke(webrtcStatus: Boolean) {
        // Case-sensitive match, unlike the CesClassic check. Device connections keep their SAML
        // tokens and VSIDs, while other types clear them. Both store the session id.
        if (cesDetails.connection_type.contains("Device")) {
            Timber.i("Finished post login proces, webrtc enabled? $webrtcStatus")
            UserPreferencesHelper.persistWebRTCCapable(webrtcStatus, presenter.viewInterface.context())
            presenter.resetDVRMap()
            presenter.reAdjustHeight(presenter.viewInterface.toolbar(), null)
            // The session id is written last in both branches, after the reset and the layout step
            // have run.
            UserPreferencesHelper.persistSessionID(cesDetails.session, presenter.viewInterface.context())
        } else {
            Timber.i("Finished post login proces, webrtc enabled? $webrtcStatus")
            UserPreferencesHelper.persistWebRTCCapable(webrtcStatus, presenter.viewInterface.context())
            presenter.resetDVRMap()
            // This is the only step missing from the Device branch, and it runs after the DVR
            // reset and before the height re-adjust.
            presenter.clearSamlTokensAndVSIDs()
            presenter.reAdjustHeight(presenter.viewInterface.toolbar(), null)
            UserPreferencesHelper.persistSessionID(cesDetails.session, presenter.viewInterface.context())
        }
    }
}
