/*
 * Logs the app data of a received member view, then passes the view to the presenter's
 * privacy-patch unmask check.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.model.user.MemberView

import timber.log.Timber

internal class AppRightsReceivedHandler(private val presenter: DashboardPresenter) : (MemberView) -> Unit {
    override fun invoke(view: MemberView) {
        Timber.i("Received app rights: ${view.assembledAppData.contentDeepToString()}")
        presenter.canUserUnmaskPrivacyPatches(view)
    }
}
