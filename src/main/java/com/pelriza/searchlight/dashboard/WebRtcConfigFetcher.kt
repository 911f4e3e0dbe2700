/*
 * Takes the loaded member view, logs its rights and lets the presenter check its tree rights. It
 * then returns the WebRTC configuration stream for the next step.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.model.user.MemberView
import com.pelriza.searchlight.model.webrtc.WebRTCConfig

import io.reactivex.Observable
import io.reactivex.ObservableSource

import timber.log.Timber

internal class WebRtcConfigFetcher(private val presenter: DashboardPresenter) : (MemberView) -> ObservableSource<WebRTCConfig> {
    override fun invoke(user: MemberView) : ObservableSource<WebRTCConfig> {
        // Null rights arrays are logged as null.
        Timber.d("User rights are: ${user.assembledRights?.contentDeepToString()}" +
                "\nUser app rights: ${user.assembledAppRights?.contentToString()}")
        // This is skipped when assembledRights is null; otherwise the array goes to
        // checkTreeRights.
        user.assembledRights?.run(presenter::checkTreeRights)
        // Without WebRTC rights an enabled config with no URLs is emitted
        return if (presenter.hasUserWebRTCRights(user))
            presenter.deviceAuthenticationProvider.callGetWebRTCConfiguration()
        else Observable.fromCallable { WebRTCConfig(true, arrayOf()) }
    }
}
