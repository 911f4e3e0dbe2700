/*
 * Declares what the dashboard presenter calls on its view. It hands out the toolbar and the
 * notification contract, and it builds each dashboard page into a given Int pair of available
 * space.
 */
package com.pelriza.searchlight.dashboard

import android.view.View
import com.pelriza.searchlight.base.BaseViewInterface
import com.pelriza.searchlight.dialog.notifications.NotificationContract
import com.pelriza.searchlight.model.react.FirebaseNotification
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import kotlin.Pair

interface DashboardViewInterface : BaseViewInterface {
    /**
     * Nullable, and CesWebRtcStatusHandler passes it unchanged into the presenter's
     * reAdjustHeight.
     */
    fun toolbar(): View?
    fun setupBadgesPage(availableSpace: Pair<Int, Int>)
    fun setupBusinessRulesSummaryPage(availableSpace: Pair<Int, Int>)
    fun setupComingSoonPage(availableSpace: Pair<Int, Int>)
    fun setupDrawerDetails(serverName: String, serverAddress: String)
    fun setupDrawerUserDetails(name: String)
    fun setupHelpPage(availableSpace: Pair<Int, Int>)
    fun setupLegalPage(availableSpace: Pair<Int, Int>)
    fun setupLoginPage(availableSpace: Pair<Int, Int>)
    /**
     * Takes video grid cells instead of a space pair, as setupSingleVideo does.
     */
    fun setupMainGridFragment(cells: Array<VideoGridCell>)
    fun setupNotificationsPage(availableSpace: Pair<Int, Int>)
    fun setupTransactionReportPage(availableSpace: Pair<Int, Int>)
    fun setupUserMissingLicensePage(availableSpace: Pair<Int, Int>)
    /**
     * Resizes the content that is already shown to a new space pair instead of building a new
     * page.
     */
    fun reAdjustContentHeight(availableSpace: Pair<Int, Int>)
    fun setupOperationsAuditPage(availableSpace: Pair<Int, Int>)
    fun setupSecurityAuditPage(availableSpace: Pair<Int, Int>)
    /**
     * Takes the whole notification so the dialog can show its contents.
     */
    fun showUserLogoutDialog(msg: FirebaseNotification)
    fun setupSingleVideo(cells: Array<VideoGridCell>)
    fun setupServerDetails(server: Server)
    fun notificationContract(): NotificationContract
    /**
     * This is the only page setup that also takes a page name along with its space.
     */
    fun setupSearchLightFragment(availableSpace: Pair<Int, Int>, pageName: String)
    fun setupSearchlightCloudPage(availableSpace: Pair<Int, Int>)
}
