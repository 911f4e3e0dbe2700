/*
 * Presenter for the dashboard screen that turns app data and event-bus messages into calls on its
 * view interface. Most page-opening methods share one path: wait 500 ms, measure the vertical
 * space left under the status bar, toolbar and footer, then pass that pair to the matching view
 * setup method on the main thread. Topology messages in two shapes become a list of single-camera
 * grid cells, the recorders are saved as DVRs, and the view then shows either the video grid or
 * single video. A CES event updates the stored session and runs a chain of server handlers. Rights
 * checks set shared static flags and preferences, and local logout clears that state.
 */
package com.pelriza.searchlight.dashboard

import android.content.Context
import android.graphics.Point
import android.view.View
import com.pelriza.searchlight.base.BasePresenter
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.dialog.notifications.NotificationDialog
import com.pelriza.searchlight.error_handling.OnErrorNavigationMode
import com.pelriza.searchlight.extensions.getVerticalConstraintHeightForAvailableSpaceCalculation
import com.pelriza.searchlight.model.UserAccessRights
import com.pelriza.searchlight.model.react.TopologyMessage
import com.pelriza.searchlight.model.react.device.TopologyMessageDevice
import com.pelriza.searchlight.model.user.AssembledRightsEnum
import com.pelriza.searchlight.model.user.MemberView
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.native_modules.NativeMessageEventBus
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The view interface supplies the context, the activity and every setup target used below; the
 * base presenter is built with the same context.
 */
class DashboardPresenter(internal val viewInterface: DashboardViewInterface) : BasePresenter(viewInterface.context()) {

    var onErrorNavigationMode = OnErrorNavigationMode.LOGOUT_WIPE

    /**
     * Used only by processCESDetails to read the stored session and to insert or update it.
     */
    var sessionProvider = SessionProvider(viewInterface.context())

    /**
     * Only the subscriptions stored in pageChangeDisposable (the access-rights and notification
     * buses) are cancelled; height calculations and the CES chain sit in compositeDisposable and
     * keep running. CompositeDisposable.clear disposes the current entries but leaves the
     * container usable, so the observe methods can be called again afterwards.
     */
    fun unObservePageChangeBus() {
        pageChangeDisposable.clear()
    }

    //===============================================================================================================================
    //                                                              USER MISSING LICENSE
    //===============================================================================================================================

    fun initUserMissingLicenseFragment(toolbar: View, footer: View?) {
        // Held in compositeDisposable, so unObservePageChangeBus does not cancel it. The callback
        // gets the whole Pair of (available space, UI height), not just the first value.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        // The log shows both numbers of the pair, for example "(1590, 330)".
                        viewInterface.setupUserMissingLicensePage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    //                                                     User Access Rights
    //-------------------------------------------------------------------------------------------------------------------------------

    fun observeUserAccessRightsBus(onAccessRights: (UserAccessRights) -> Unit) {
        // Stored in pageChangeDisposable. Calling this twice without unObservePageChangeBus in
        // between adds a second subscriber, so onAccessRights would then run twice for each bus
        // message.
        pageChangeDisposable.add(

            NativeMessageEventBus.NAVIGATION_MENU_BUS
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // A new UserAccessRightsCallback is built around onAccessRights for every
                        // emission and invoked with the message.
                        UserAccessRightsCallback(onAccessRights)(it)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    /**
     * Each notification on the bus creates and shows its own NotificationDialog. When activity()
     * returns null, a null fragment manager is passed to showDialog.
     */
    fun observeNotificationMessages() {
        pageChangeDisposable.add(NativeMessageEventBus.NOTIFICATION_BUS
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(
                { notificationData ->
                    NotificationDialog(notificationData, viewInterface.notificationContract()).showDialog(viewInterface.activity()?.supportFragmentManager)
                }, {
                    Timber.e(it)
                }
            ))
    }

    /**
     * Static, so every presenter instance and any other reader share these flags. They start false
     * and change only through checkTreeRights or setTreeRights.
     */
    companion object {
        var showSystemTree = false
        var showLogicalTree = false
        var showPersonalTree = false
    }

    /**
     * Update DVR global map
     */
    private fun updateDVRMap(tm: TopologyMessage, context: Context?): ArrayList<DVR> {
        // Only recorders whose toDVRObject returns non-null are registered and collected; the rest
        // are skipped silently.
        val dvrList = ArrayList<DVR>()

        tm.recorders.forEach {
            // Each DVR goes through a fresh CommandUtils instance before it is added to the list
            // that gets persisted.
            it.toDVRObject(context)?.let { dvr ->
                CommandUtils().updateDVRMap(dvr, context)
                dvrList.add(dvr)
            }
        }

        // The collected array is persisted even when it is empty, for example when no recorder
        // converts. clearSamlTokensAndVSIDs runs after every call.
        UserPreferencesHelper.persistGlobalDVRs(dvrList.toTypedArray(), context)
        clearSamlTokensAndVSIDs()
        return dvrList
    }

    /**
     * Update DVR global map
     */
    private fun updateDVRMapDevice(tm: TopologyMessageDevice, context: Context?): ArrayList<DVR> {
        // Same steps as updateDVRMap, but for the direct device topology type. A change to one
        // method usually has to be mirrored in the other.
        val dvrList = ArrayList<DVR>()

        tm.recorders.forEach {
            it.toDVRObject(context)?.let { dvr ->
                CommandUtils().updateDVRMap(dvr, context)
                dvrList.add(dvr)
            }
        }
        UserPreferencesHelper.persistGlobalDVRs(dvrList.toTypedArray(), context)
        clearSamlTokensAndVSIDs()
        return dvrList
    }


    /**
     * Parse the topology message saved from the Native App
     * Send extracted device values to the video grid or the single video page
     */
    fun handleTopologyMessage(tm: TopologyMessage) {
        // One cell per device across all recorders. The index keeps counting across recorders, so
        // recorder A with two devices and recorder B with one give positions 0, 1 and 2.
        val singleCamera = ArrayList<VideoGridCell>()
        var index = 0
        tm.recorders.forEach { recorder ->
            Timber.d("Processing recorder " + recorder.id)

            recorder.devices.forEach {
                val cellMetaData = it.cellMetadata
                // Metadata XML is converted to JSON and then parsed. If the conversion returns
                // null, an empty string is parsed instead of skipping the step. Devices without
                // metadata get null.
                val cellMetaDataParsed = if (cellMetaData != null) {
                    val metaDataParsed = TextTools.parseCellMetaDataXMLToJSON(cellMetaData) ?: ""
                    Timber.i("Parsed cell meta data (expecting JSON):\n$metaDataParsed\n")
                    TextTools.parseCellMetaData(metaDataParsed)
                } else {
                    null
                }
                val localDVRChannelId: String = it.localDVRChannelId
                val ptzId: String = it.ptzId
                val isPTZ: Boolean = it.isPTZ

                // toDVRObject is called again for every device, so each camera gets its own DVR
                // object. The value can be null, as the ?.let in updateDVRMap shows.
                val dvr = recorder.toDVRObject(viewInterface.context())
                val cameraName: String? = it.cameraName
                val status: String? = it.status


                // Positional constructor call. Only channel id, ptzId, isPTZ, name, DVR, index,
                // FrameRequestType.all, status and the parsed metadata come from the message; the
                // other flags are fixed. A null name or status becomes "".
                val cameraDevice = CameraDevice(
                    localDVRChannelId,
                    "", ptzId, null,
                    null, null, false, isPTZ,
                    cameraName ?: "", dvr, index, FrameRequestType.all, false,
                    status ?: "", false, false,
                    false, cellMetaDataParsed, false, false, false
                )
                // Cell type 0 holds exactly one device, and adapterPosition equals that device's
                // index.
                singleCamera.add(VideoGridCell(cellType = 0, devices = arrayOf(cameraDevice), adapterPosition = index))
                index++
            }
            // A SAML token is stored under the recorder id only when the recorder carries one.
            recorder.deviceToken?.let {
                UserPreferencesHelper.persistSamlToken(it, recorder.id, viewInterface.context())
            }
        }

        // Runs after the loop and before the online check, so DVRs are persisted even when nothing
        // is shown. The returned list is not used here.
        updateDVRMap(tm, viewInterface.context())

        // Online needs at least one recorder that is not offline and has at least one device that
        // is not offline. A single live camera on a live recorder is enough.
        val isOnline = tm.recorders.any { !it.isOffline() && it.devices.any { !it.isOffline } }
        if (isOnline) {
            // more than one cell with at least one not dewarping shows the Video Grid, otherwise the Single Camera view
            val showMainGrid = singleCamera.size != 1 && singleCamera.any { it.devices.first().cellMetaData?.usesDewarping() != true }
            // Worked cases: one cell gives single video. Three cells that all dewarp give single
            // video. Three cells where one has no metadata or does not dewarp give the grid,
            // because null != true. Zero cells cannot reach here, since isOnline needs a device.
            if (showMainGrid) {
                viewInterface.setupMainGridFragment(singleCamera.toTypedArray())
            } else {
                // Multiple Single Cameras fragments
                viewInterface.setupSingleVideo(singleCamera.toTypedArray())
            }
            // The log output depends on VideoGridCell and CameraDevice providing a useful
            // toString.
            Timber.d("Prepared the following camera devices list:\n${singleCamera.toTypedArray().contentDeepToString()}")
        } else {
            // The view is left untouched in this case; only the DVR and token persistence above
            // has taken effect.
            Timber.w("Given topology message has no online device to show.")
        }
    }

    /**
     * Direct-device variant of handleTopologyMessage. Fields are read from deviceData, PTZ comes
     * from a non-empty ptzId, the session id is copied per device view, and online state is judged
     * from device status strings alone.
     */
    fun handleTopologyDirectMessage(tm: TopologyMessageDevice) {
        val singleCamera = ArrayList<VideoGridCell>()
        var index = 0
        tm.recorders.forEach { device ->
            device.devices.forEach {
                val cellMetaData = it.deviceData.cellMetadata
                val cellMetaDataParsed = if (cellMetaData != null) {
                    val metaDataParsed = TextTools.parseCellMetaDataXMLToJSON(cellMetaData) ?: ""
                    Timber.i("Parsed cell meta data (expecting JSON):\n$metaDataParsed\n")
                    TextTools.parseCellMetaData(metaDataParsed)
                } else {
                    null
                }
                val localDVRChannelId: String = it.deviceData.localDVRChannelId
                val ptzId: String = it.deviceData.ptzId
                // PTZ is inferred. A ptzId of "" gives false; any other value gives true.
                val isPTZ: Boolean = it.deviceData.ptzId.isNotEmpty()

                val dvr = device.toDVRObject(viewInterface.context())
                // Name and status are non-null here, so no "" fallback is needed, unlike the other
                // topology path.
                val cameraName: String = it.deviceData.cameraName
                val status: String = it.deviceData.status

                val cameraDevice = CameraDevice(
                    localDVRChannelId,
                    "", ptzId, null,
                    null, null, false, isPTZ,
                    cameraName, dvr, index, FrameRequestType.all, false,
                    status, false, false,
                    false, cellMetaDataParsed, false, false, false
                )
                singleCamera.add(VideoGridCell(cellType = 0, devices = arrayOf(cameraDevice), adapterPosition = index))
                index++
            }

            // The stored session id is read once per recorder and saved as that recorder's video
            // session id, keyed by deviceView.id. If no session id is stored, nothing is written.
            UserPreferencesHelper.retrieveSessionID(viewInterface.context())?.let { vsid ->
                UserPreferencesHelper.persistVideoSessionID(vsid, device.deviceView.id, viewInterface.context())
            }
        }

        // As in the other handler, DVRs are persisted before the online check, whatever its
        // outcome.
        updateDVRMapDevice(tm, viewInterface.context())

        // Recorder-level offline state is ignored. A device counts as offline only if its status
        // equals "offline" ignoring case, so "Offline" is offline while "" or "unknown" count as
        // online.
        val isOnline = tm.recorders.any { recorder ->
            recorder.devices.any { !it.deviceData.status.equals("offline", ignoreCase = true) }
        }
        if (isOnline) {
            // more than one cell with at least one not dewarping shows the Video Grid, otherwise the Single Camera view
            val showMainGrid = singleCamera.size != 1 && singleCamera.any { it.devices.first().cellMetaData?.usesDewarping() != true }
            if (showMainGrid) {
                viewInterface.setupMainGridFragment(singleCamera.toTypedArray())
            } else {
                // Multiple Single Cameras fragments
                viewInterface.setupSingleVideo(singleCamera.toTypedArray())
            }
            Timber.d("Prepared the following camera devices list:\n${singleCamera.toTypedArray().contentDeepToString()}")
        } else {
            Timber.w("Given topology message has no online device to show.")
        }
    }

    /**
     * Toolbar may be null here. Then the view gets (full display height, 0) and no available space
     * is persisted.
     */
    fun reAdjustHeight(toolbar: View?, footer: View?) {
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({ systemSize ->
                    viewInterface.reAdjustContentHeight(systemSize)
                }, {
                    Timber.e(it)
                })
        )
    }

    //===============================================================================================================================
    //                                                              TRANSACTION
    //===============================================================================================================================

    fun initTransactionFragment(toolbar: View, footer: View?) {
        // Same delayed measurement as the other pages; only the transaction report setup receives
        // the pair.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupTransactionReportPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //region Operations Audit Report
    //===============================================================================================================================
    //                                                           OPERATIONS AUDIT
    //===============================================================================================================================

    fun initOperationsAuditFragment(toolbar: View, footer: View?) {
        // The operations audit page gets the pair from the same 500 ms delayed calculation.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupOperationsAuditPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //endregion

    //===============================================================================================================================
    //                                                              ARCHIVER TYPE SINGLE
    //===============================================================================================================================

    fun initSearchlightSingleFragment(toolbar: View, footer: View?, pageName: String) {
        // pageName is captured by the lambda and handed to the view unchanged, together with the
        // measured space.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupSearchLightFragment(availableSpace, pageName)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //region Security Audit Report
    //===============================================================================================================================
    //                                                           SECURITY AUDIT
    //===============================================================================================================================

    fun initSecurityAuditFragment(toolbar: View, footer: View?) {
        // Security audit page sizing; errors from the measurement are only logged, and the view is
        // then never set up.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupSecurityAuditPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //endregion

    //===============================================================================================================================
    //                                                           BUSINESS RULES SUMMARY
    //===============================================================================================================================

    fun initBusinessRulesSummaryFragment(toolbar: View, footer: View?) {
        // Business rules summary page sizing, through the same delayed path and held in
        // compositeDisposable.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupBusinessRulesSummaryPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //region Notifications
    //===============================================================================================================================
    //                                                           NOTIFICATIONS
    //===============================================================================================================================

    fun initNotificationsFragment(toolbar: View, footer: View?) {
        // The notifications page is sized here. This is separate from observeNotificationMessages,
        // which shows dialogs from the bus.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupNotificationsPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }
    //endregion

    //===============================================================================================================================
    //                                                     SEARCHLIGHT CLOUD
    //===============================================================================================================================

    fun initSearchlightCloudFragment(toolbar: View, footer: View?) {
        // Cloud page sizing. The pair is computed again and also persisted again on each call.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupSearchlightCloudPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //===============================================================================================================================
    //                                                            HELP
    //===============================================================================================================================

    fun initHelpFragment(toolbar: View, footer: View?) {
        // Help page sizing through the shared delayed calculation.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupHelpPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //===============================================================================================================================
    //                                                           LEGAL
    //===============================================================================================================================

    fun initLegalFragment(toolbar: View, footer: View?) {
        // Legal page sizing through the shared delayed calculation.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupLegalPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //region Badges
    //===============================================================================================================================
    //                                                          BADGES
    //===============================================================================================================================

    fun initBadgesFragment(toolbar: View, footer: View?) {
        // Badges page sizing through the shared delayed calculation.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupBadgesPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //endregion

    //region Coming Soon
    //===============================================================================================================================
    //                                                          COMING SOON
    //===============================================================================================================================

    fun initComingSoonFragment(toolbar: View, footer: View?) {
        // Coming-soon page sizing through the shared delayed calculation.
        compositeDisposable.add(
            calculateUIHeightDelayed(toolbar, footer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { availableSpace ->
                        Timber.d("Available space is $availableSpace")

                        viewInterface.setupComingSoonPage(availableSpace)
                    }, {
                        Timber.e(it)
                    }
                )
        )
    }

    //endregion

    /**
     * The UI is already displayed, so a body observable is generated and delayed before the available space is calculated.
     * On subscribe the calculated value (available space, UI height) is emitted.
     */
    private fun calculateUIHeightDelayed(toolbar: View?, footer: View?): Observable<Pair<Int, Int>> {
        // body observable:
        return Observable.just(Unit)
            // delay of the whole flow (the calculation which follows).

            .delay(500L, TimeUnit.MILLISECONDS)
            // force the execution on flatMap just a single time.
            .flatMap {
                // fromCallable defers the measurement until after the delay. delay(long, TimeUnit)
                // emits on RxJava's computation scheduler, so the view heights are read there
                // rather than on the io thread the callers request. Any exception thrown inside
                // reaches the caller's error lambda.
                Observable.fromCallable {
                    calculateAvailableHeight(toolbar, footer)
                }
            }
    }

    /**
     * Returns (available space, UI height), where UI height is the status bar plus toolbar value
     * plus the footer height.
     */
    private fun calculateAvailableHeight(toolbar: View?, footer: View?): Pair<Int, Int> {
        val display = Point()
        // The Point starts at (0, 0). If the activity, window, window manager or display is
        // missing, the height stays 0 and the available space comes out negative.
        viewInterface.activity()?.window?.windowManager?.defaultDisplay?.getSize(display)

        toolbar?.let { tBar ->
            val toolbarHeight = tBar.height
            // The extension takes the toolbar height and returns the value logged below as the
            // status bar and toolbar height; it is var so the footer can be added.
            var systemSize = getVerticalConstraintHeightForAvailableSpaceCalculation(viewInterface.context(), toolbarHeight)

            Timber.i("Screen size, width: ${display.x}, height: ${display.y}, orientation: ${OrientationEventBus.lastOrientation}")
            Timber.i("Toolbar height: $toolbarHeight")
            Timber.i("Status Bar and Toolbar height: $systemSize")
            Timber.i("Footer height: ${footer?.height}")

            // A null footer adds nothing. A footer not yet laid out has height 0.
            footer?.let {
                systemSize += it.height
            }

            // Example: display height 1920, extension result 210, footer 120 gives systemSize 330
            // and available space 1590.
            val availableSpace = display.y - systemSize

            val dimensions = Pair(availableSpace, systemSize)

            // Only the available space is stored, and only on the toolbar path.
            UserPreferencesHelper.persistLastAvailableSpace(dimensions.first, viewInterface.context())

            Timber.w("Calculated sizes - availableSpace: ${dimensions.first}, uiHeight: ${dimensions.second}")

            return dimensions
        }

        // without a toolbar the whole screen height is returned
        return Pair(display.y, 0)
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //                                                                  CES
    //------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * A CES External Event has arrived to start (re-launch) the app.
     *
     * Save session id and set valid, then purge all server rows.
     * Using the previous details parsed.
     */
    fun processCESDetails(cesDetails: CESDetails, context: Context, onCompleted: () -> Unit) {
        // The database handle is passed through the whole chain below.
        val database = SLDatabase.getDatabase(context)

        // Steps run strictly in order: read session, insert or update it, delete all servers,
        // cleanup handler, inserted handler, then the WebRTC status handler for each emitted item.
        // subscribeOn moves the database work to io, and observeOn delivers results on the main
        // thread. onCompleted runs only on normal completion; an error anywhere is just logged and
        // onCompleted is never called.
        compositeDisposable.add(
            sessionProvider.getSession(database)
                .flatMap { session: Session ->
                    if (session.sessionId == null) {
                        // With no stored session id, a new row is inserted carrying the CES
                        // session id and marked valid.
                        sessionProvider.insertSession(Session(cesDetails.session, null, true), database)

                    } else {
                        // An existing session is updated in place with the CES session id and
                        // marked valid before it is written back.
                        session.sessionId = cesDetails.session
                        session.isValid = true

                        sessionProvider.updateSession(session, database)
                    }
                }
                .flatMap { insertSessionId ->
                    Timber.i("Session marked valid, insert id: $insertSessionId")
                    // all server rows are wiped
                    serverProvider.deleteALl(database)
                }
                .flatMap { ServerCleanupHandler(cesDetails, this, database)(it) }
                .flatMap { CesServerInsertedHandler(cesDetails, this, context)(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { CesWebRtcStatusHandler(cesDetails, this)(it) },
                    { Timber.e(it) },
                    {
                        // complete
                        onCompleted()
                    }
                )
        )
    }

    /**
     * The session is wiped first and the in-memory and preference state is reset afterwards.
     */
    fun localLogout() {
        wipeOutLocalSession(viewInterface)

        resetStatics()
    }

    /**
     * Clears both pending re-auth flags and the WebRTC camera map, stores empty arrays for every
     * saved DVR and grid list, and turns off privacy unmasking.
     */
    private fun resetStatics() {
        ConnectionHelper.pendingReAuth.set(false)
        SearchlightFragment.pendingReAuth.set(false)
        WebRTCConnectionHelper.webRTCConnectionHelper.cameraDevicesMap.clear()
        UserPreferencesHelper.persistDVRMap(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistGlobalDVRs(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistSingleVideoCells(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistSecondGridCameraDevicesList(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistSecondGridFixedViews(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistSecondGridLandscapeFixedViews(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistSecondGridLandscapeCameraDevicesList(emptyArray(), viewInterface.context())
        UserPreferencesHelper.persistUnmaskPrivacyPatches(false, viewInterface.context())
    }

    /**
     * Null assembledRights counts as not allowed. The result is persisted on every call, so the
     * preference always holds the latest check.
     */
    internal fun canUserUnmaskPrivacyPatches(loggedUserDetails: MemberView): Boolean {
        val isAllowedToUnmaskPrivacy = loggedUserDetails.assembledRights?.contains(AssembledRightsEnum.PRIVACY_UNMASK) ?: false
        UserPreferencesHelper.persistUnmaskPrivacyPatches(isAllowedToUnmaskPrivacy, viewInterface.context())
        Timber.tag("WEB_RTC DIRECT").i("Can user unmask privacy patches? $isAllowedToUnmaskPrivacy")
        return isAllowedToUnmaskPrivacy
    }

    /**
     * Elvis binds tighter than ||, so each check defaults to false on its own. For example, rights
     * holding only WEBRTC_TURN give true, and null rights give false. Nothing is persisted.
     */
    internal fun hasUserWebRTCRights(loggedUserDetails: MemberView): Boolean {
        val hasRights = (
                loggedUserDetails.assembledRights?.contains(AssembledRightsEnum.WEBRTC) ?: false ||
                        loggedUserDetails.assembledRights?.contains(AssembledRightsEnum.WEBRTC_TURN) ?: false
                )
        Timber.tag("WEB_RTC").d("User allowed to WebRTC? $hasRights")
        return hasRights
    }

    /**
     * Either monitor or manage rights enable the system and logical trees; the personal tree needs
     * PERSONAL_TREE. For example, [MANAGE_LOGICAL_TREE] sets only the logical flag. The static
     * flags and preferences are written together so setTreeRights can restore them later.
     */
    internal fun checkTreeRights(assembledRights: Array<AssembledRightsEnum>) {
        val systemRights = assembledRights.contains(AssembledRightsEnum.MONITOR_SYSTEM_TREE) || assembledRights
            .contains(AssembledRightsEnum.MANAGE_SYSTEM_TREE)
        val logicalRights = assembledRights.contains(AssembledRightsEnum.MONITOR_LOGICAL_TREE) || assembledRights
            .contains(AssembledRightsEnum.MANAGE_LOGICAL_TREE)
        val personalRights = assembledRights.contains(AssembledRightsEnum.PERSONAL_TREE)
        showSystemTree = systemRights
        showLogicalTree = logicalRights
        showPersonalTree = personalRights
        UserPreferencesHelper.persistSystemRight(systemRights, viewInterface.context())
        UserPreferencesHelper.persistLogicalRight(logicalRights, viewInterface.context())
        UserPreferencesHelper.persistPersonalRights(personalRights, viewInterface.context())
    }

    /**
     * Restores the three flags from preferences.
     */
    fun setTreeRights() {
        // Reads back the values stored by checkTreeRights, for example when no fresh rights array
        // is available. Whatever the retrieve methods return for a missing value becomes the flag.
        showLogicalTree = UserPreferencesHelper.retrieveLogicalRights(viewInterface.context())
        showSystemTree = UserPreferencesHelper.retrieveSystemRights(viewInterface.context())
        showPersonalTree = UserPreferencesHelper.retrievePersonalRights(viewInterface.context())
    }
}
