/*
 * Backs the searchlight screen for SearchlightViewInterface: it hosts a React Native fragment,
 * listens on several event buses, and turns recorder messages published by React into persisted
 * DVRs and video grid cells. A message array from NativeMessageEventBus goes through
 * createVideoCells, which fetches resources, persists one DVR and the cells, then hands the cells
 * to the view on the main thread. Bus subscriptions live in the inherited compositeDisposable,
 * while the auto-hide countdown for the controls uses its own coinDisposable and shares the gone
 * flag with processUIVisibility. adjustIntervalValues should run before observeConnectionState,
 * because the interval captures initialDelay and period when it is built.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.ReactFragment
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.extensions.getVerticalConstraintHeightForAvailableSpaceCalculation
import com.pelriza.searchlight.extensions.getCurrentPosition
import com.pelriza.searchlight.model.react.CesServer
import com.pelriza.searchlight.model.resource.ResourceWrapper
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.native_modules.NativeMessage
import com.pelriza.searchlight.native_modules.NativeMessageEventBus
import com.pelriza.searchlight.providers.ResourceTopologyProvider
import com.pelriza.searchlight.relays.ObserverKiller
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment.VideoMode.NO_VIDEO
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment.VideoMode.SEARCHLIGHT_VIDEO
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment.VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment.VideoMode.SINGLE_VIDEO
import com.pelriza.searchlight.searchlight.archiver.events.ArchiverSurfaceEventBus
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.DVRUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.video_access.singlevideo.BaseVideoPresenter
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoAdapter
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.view.SingleVideoView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.webrtc.DataChannel
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class is responsible for provide logic behind [SearchlightFragment].
 * Sits between [SearchlightFragment] (Android-specific UI implementations)
 * and [SearchlightViewInterface] (Platform-agnostic perspective)
 */
class SearchlightPresenter(private val viewInterface: SearchlightViewInterface) : BaseVideoPresenter(
    viewInterface.context()
) {

    /**
     * Set by setupReactComponent and used only to place the fragment into R.id.reactContainer.
     */
    private var reactNativeFragment: Fragment? = null
    /**
     * Provides the resource lookup that createVideoCells turns into DVRs and cells.
     */
    private val topologyProvider = ResourceTopologyProvider(viewInterface.context())

    // Initial delay and period (in seconds) of the connection-state checks, see adjustIntervalValues()
    var initialDelay: Long = 5
    /**
     * Both values are read only when observeConnectionState builds its interval, so changing them
     * later does not alter a running check.
     */
    var period: Long = 5

    /**
     * True while the controls are hidden; processUIVisibility flips it on each touch and the
     * countdown's completion sets it.
     */
    val gone = AtomicBoolean(false)
    /**
     * Drained by runCountdown, which polls the head once for each item that passes through its
     * delayed stream.
     */
    val coins = LinkedList<String>()
    /**
     * Kept apart from compositeDisposable so that clearing the countdown never drops the bus
     * subscriptions.
     */
    val coinDisposable = CompositeDisposable()

    /**
     * Each call builds a new ReactFragment with fresh launch options and replaces whatever sits in
     * R.id.reactContainer, without adding to the back stack.
     */
    fun setupReactComponent(reactPageName: String) {
        reactNativeFragment = ReactFragment.Builder()
            .setComponentName("ReactCMP")
            .setLaunchOptions(getReactLaunchOptions(reactPageName))
            .build()
        // The fragment was assigned just above, so transaction is null only when there is no
        // activity or fragment manager; commit() returns the transaction id otherwise.
        val transaction = reactNativeFragment?.let {
            viewInterface.activity()?.supportFragmentManager?.beginTransaction()
                ?.disallowAddToBackStack()
                ?.replace(R.id.reactContainer, it)
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                ?.commit()
        }
        if (transaction == null) {
            Timber.w("reactNativeFragment is null!")
        }
    }

    /**
     * Collects the server list, the optional page name and any stored notification into the Bundle
     * that becomes the React app's initial properties.
     */
    private fun getReactLaunchOptions(reactPageName: String): Bundle {
        val launchOptions = Bundle()
        // Reading the notification before building the bundle matters, because it is cleared at
        // the end of this method.
        val notification = UserPreferencesHelper.retrieveNotification(viewInterface.context())

        // Propagate server list to React app
        launchOptions.putString("serverList", getServerDetailsJson())

        // An empty page name adds no "Page" key at all, rather than an empty value.
        if (reactPageName.isNotEmpty()) {
            launchOptions.putString("Page", reactPageName)
        }

        // If we have additional info that was received from notification, propagate further to React UI.
        if (notification != null) {
            // cesServers is serialised to JSON as an Array<CesServer>; every other field is copied
            // as a plain string.
            launchOptions.apply {
                putString("alarmSourceId", notification.alarmSourceId)
                putString("alarmId", notification.alarmId)
                putString("userName", notification.userName)
                putString("cesServerIP", notification.cesServerIp)
                putString("cesServerPort", notification.cesServerPort)
                putString("cesServers", TextTools.gson.toJson(notification.cesServers, Array<CesServer>::class.java))
                putString("deviceAddress", notification.deviceAddress)
                putString("lastOccuredAt", notification.lastOccurredAt) // key is spelled 'lastOccuredAt', not 'lastOccurredAt'
            }
            // Once notification data is (hopefully) transferred to React...
            UserPreferencesHelper.persistNotification(null, viewInterface.context())
        }

        // Persisting null above means a second call no longer includes the notification keys, so
        // the notification reaches React once.
        return launchOptions
    }

    fun initializeReactSection(reactHeight: Double, videoHeight: Double) {
        viewInterface.initializeReactSection(reactHeight, videoHeight)
    }

    /** Observe messages that RN layer has published to native layer */
    fun observeReactMessageEvents(videoHeight: Double) {
        // Each event is an array of NativeMessage; work is subscribed on the io scheduler and
        // handled on the main thread.
        compositeDisposable.add(
            NativeMessageEventBus.BUS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        Timber.d("Received following messages: ${it.contentToString()}")
                        // An empty array, or a first message that reports isEmpty(), resets the
                        // screen by moving the controls, hiding the video, disabling playback and
                        // dropping the recorder session.
                        if (it.isEmpty() || it.first().isEmpty()) {
                            viewInterface.moveControlsToTheBottomOfVideoContainer()
                            viewInterface.hideVideoContainer()
                            viewInterface.disablePlaybackButtons()
                            viewInterface.disconnectPreviousRecorderSession()
                        }
                        // This is not an else: an array whose first message is empty but that
                        // still has entries resets the screen and then also builds cells.
                        if (it.isNotEmpty()) {
                            createVideoCells(it, videoHeight)
                        }
                    }, {
                        Timber.e(it, "Failed to observe messages.")
                    }))
    }

    /**
     * Forwards each surface lifecycle event to the view with the adapter position that raised it.
     */
    fun observeSurfaceEvents() {
        compositeDisposable.add(
            ArchiverSurfaceEventBus.BUS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        handleSurfaceEvent(it)
                    }, {
                        Timber.w("Failed to subscribe to ArchiverSurfaceEventBus, ${it.message}")
                    }
                )
        )
    }

    /**
     * Any type other than CREATED, CHANGED or DESTROYED is ignored.
     */
    private fun handleSurfaceEvent(event: ArchiverSurfaceEventBus.Event) {
        when (event.type) {
            ArchiverSurfaceEventBus.EventType.CREATED -> viewInterface.onSurfaceCreated(event.adapterPosition)
            ArchiverSurfaceEventBus.EventType.CHANGED -> viewInterface.onSurfaceChanged(event.adapterPosition)
            ArchiverSurfaceEventBus.EventType.DESTROYED -> viewInterface.onSurfaceDestroyed(event.adapterPosition)
            else -> {
                // intentionally left blank
            }
        }
    }

    /**
     * Builds one video cell per message; the guard is reached only by direct callers, since
     * observeReactMessageEvents passes non-empty arrays.
     */
    private fun createVideoCells(messages: Array<NativeMessage>, videoHeight: Double) {
        if (messages.isEmpty()) {
            Timber.w("Not able to create Video Cells for: $messages")
            return
        }

        // Every recorderId is converted with toLong() and sent in one request, so duplicates in
        // the messages stay duplicates in the request.
        val ids: MutableList<Long> = mutableListOf()
        messages.toList().forEach {
            ids.add(it.recorderId.toLong())
        }

        // With no context nothing is requested and the view keeps its current cells.
        viewInterface.context()?.let { ctx ->
            compositeDisposable.add(
                topologyProvider.callGetResources(
                    ids.toTypedArray(),
                    14
                ).map { resources ->
                    // Persist DVR models first
                    Timber.d("#1 About to persist SingleVideoCells")
                    // The map step persists the DVR before the cells are built, because
                    // prepareVideoGridCells copies its fields from the returned list.
                    val dvrs = updateDVRMap(resources, ctx)
                    /** Apply devices and [NativeMessage]-related data together with [dvrs] */
                    applyDVRsToVideoCells(
                        resources,
                        messages,
                        videoHeight,
                        dvrs,
                        ctx
                    )
                }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            // Runs on the main thread with the same array already written by
                            // persistSingleVideoCells.
                            viewInterface.setupVideoCells(it)
                        },
                        {
                            Timber.e(it, "Failed to get resources")
                        }
                    )
            )
        }
    }

    /**
     * Reads only resources[0], so the request must return at least one entry; the list holds zero
     * or one DVR.
     */
    private fun updateDVRMap(
        resources: Array<ResourceWrapper>,
        ctx: Context
    ): ArrayList<DVR> {
        var dvrMap: ArrayList<DVR> = arrayListOf()

        // A wrapper whose resource is null skips DVR creation, and an empty list is then persisted
        // as the global DVRs.
        resources[0].resource?.let {
            val dvr = persistDVR(resources[0], ctx)
            if (dvr != null) {
                dvrMap.add(dvr)
            }
        }
        // The global DVR list is persisted even when empty, then clearSamlTokensAndVSIDs runs
        // after it.
        UserPreferencesHelper.persistGlobalDVRs(dvrMap.toTypedArray(), ctx)
        clearSamlTokensAndVSIDs()
        return dvrMap
    }

    /**
     * Builds video cells from the first resource and the given [NativeMessage]s and persists them.
     */
    private fun applyDVRsToVideoCells(
        resources: Array<ResourceWrapper>,
        messages: Array<NativeMessage>,
        videoHeight: Double,
        dvrs: ArrayList<DVR>,
        ctx: Context
    ): Array<VideoGridCell> {
        // Cells are built from the first resource only; the persisted array is exactly the one
        // returned to the view.
        val videoCells: Array<VideoGridCell> = prepareVideoGridCells(
            resources[0],
            messages,
            videoHeight,
            dvrs
        )
        UserPreferencesHelper.persistSingleVideoCells(videoCells, ctx)

        return videoCells
    }

    /**
     * Returns null without touching DVRUtils when no matching address is found for the resource.
     */
    private fun persistDVR(resource: ResourceWrapper, ctx: Context): DVR? {
        // The port is looked up only after an address exists, and the DVR is created from an empty
        // list at index 0.
        val address = CommandUtils().getMatchingDVRAddress(resource, ctx)
        if (address != null) {
            val port = CommandUtils().getMatchingDVRPort(resource)
            Timber.i("DVR id: ${resource.resource?.id}, port: $port, addr: $address")
            return DVRUtils.processDVRRes(
                resource, port, address, ctx,
                dvrList = arrayListOf(), index = 0
            )
        }

        Timber.w("Could not find DVR address!")
        return null
    }

    /**
     * Returns an empty array when the resource is null; otherwise one cell per message, in message
     * order.
     */
    private fun prepareVideoGridCells(
        resource: ResourceWrapper,
        messages: Array<NativeMessage>,
        cellHeight: Double,
        dvrs: ArrayList<DVR>
    ): Array<VideoGridCell> {
        var cells: ArrayList<VideoGridCell> = arrayListOf()
        // Incremented before use, so index - 1 gives zero-based positions: three messages yield
        // positions 0, 1 and 2.
        var index = 0;
        if (resource.resource != null) {
            messages.forEach { message ->
                index++
                val deviceGuid = message.localCameraId // That's ANYTHING but guid. Seriously.
                // Both dates come from the same timestamp, read as milliseconds since the epoch by
                // Date(long), so start and end of the archive span are equal.
                val endDate = Date(message.timestamp.toLong())
                val startDate = Date(message.timestamp.toLong())

                val cameraDevice = CameraDevice(
                    channelId = deviceGuid,
                    archiveDate = endDate,
                    startingArchiveDate = startDate,
                    cameraLabel = "",
                    archiveTransactionVideo = true,
                    dvr = DVR(
                        id = dvrs[0].id,
                        addresses = dvrs[0].addresses,
                        address = dvrs[0].address,
                        port = dvrs[0].port,
                        zoneBias = dvrs[0].zoneBias,
                        isR5 = dvrs[0].isR5
                    )
                ).apply {
                    Timber.d("Created CameraDevice $this")
                }

                // Every cell holds exactly one device whose DVR copies the first entry of dvrs;
                // cellHeight.toInt() truncates, so 312.9 becomes 312.
                cells.add(
                    VideoGridCell(
                        0,
                        cellHeight.toInt(),
                        arrayOf(cameraDevice),
                        index - 1,
                        message.fullScreen
                    )
                )
            }
        }
        Timber.d("#3 prepared SingleVideoCells of size ${cells.size}")
        return cells.toTypedArray()
    }

    /**
     * Walks every data channel and, for each one keyed by a different recorder that is still OPEN,
     * asks the view to disconnect.
     */
    private fun checkIfDataChannelNeedsClosing(recorderId: String) {
        for ((key, channel) in WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap.entries) {
            // A null channel gives a null state and counts as not open; the call to the view takes
            // no recorder id, so it is made once per matching channel.
            if (key != recorderId && (channel as DataChannel?)?.state() == DataChannel.State.OPEN) {
                Timber.w("Closing previous data channel. Disconnecting previous recorder session. Recorder id: $key")
                viewInterface.disconnectPreviousRecorderSession()
            }
        }
    }

    /**
     * Collects the distinct recorder ids of stored cells whose DVR is not WebRTC-capable and
     * issues one disconnect per id.
     */
    private fun checkIfDirectRecorderNeedsDisconnection() {
        val uniqueRecorderIds = arrayListOf<String>()

        val cells = UserPreferencesHelper.retrieveSingleVideoCells(viewInterface.context())
        var uniqueDvr: DVR?
        cells.forEach {
            uniqueDvr = it.devices.firstOrNull()?.dvr
            // A cell with no device or no DVR counts under recorder id "0".
            val recorderId: String = it.devices.firstOrNull()?.dvr?.id ?: "0"

            // Ids already seen are skipped, so cells on DVRs A, A and B, none WebRTC-capable, give
            // [A, B] and two disconnect calls.
            if (!CommandUtils().isDVRWebRTCCapable(uniqueDvr, viewInterface.context()) && !uniqueRecorderIds.contains(
                    recorderId
                )
            ) {
                uniqueRecorderIds.add(recorderId)
            }
        }

        uniqueRecorderIds.forEach {
            Timber.w("Disconnecting previous recorder session. Recorder id: $it")
            viewInterface.disconnectPreviousRecorderSession()
        }
    }

    /**
     * Only the CONNECTION_STATE request is handled; any other killer type is received and ignored.
     */
    fun observeKillerEvents() {
        compositeDisposable.add(
            ObserverKiller.KILLER_BUS.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(
                    {
                        if (it == ObserverKiller.Type.CONNECTION_STATE) { // clearing to avoid unnecessary operations
                            clearConnectionStateDisposable()
                        }
                    }, {
                        Timber.w(it, "Failed to handle observer killer request.")
                    }
                )
        )
    }

    /** Method observes connection-state for WebRTC connections */
    fun observeConnectionState(
        archiverRecyclerView: RecyclerView,
        onTimeoutHit: (position: Int, archiveDate: Date?) -> Unit,
    ) {
        // The base class's connection-state clearing runs before anything else, so a call in
        // another video mode still stops the checks without starting new ones.
        clearConnectionStateDisposable()

        // Checks run only in SINGLE_VIDEO or SEARCHLIGHT_VIDEO_FULL_SCREEN.
        if (viewInterface.videoMode == SINGLE_VIDEO || viewInterface.videoMode == SEARCHLIGHT_VIDEO_FULL_SCREEN) {
            addToConnectionStateDisposable(
                Observable
                    .interval(
                        initialDelay,
                        period,
                        TimeUnit.SECONDS
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            // The adapter must be a SingleVideoAdapter; the device checked is the
                            // first one of the cell at the current position.
                            val currentPosition = archiverRecyclerView.getCurrentPosition()
                            val device =
                                (archiverRecyclerView.adapter as SingleVideoAdapter).videoArray[
                                    currentPosition
                                ].devices.first()
                            val archiveDate = device.archiveDate

                            Timber.tag("WEB_RTC DIRECT").i(
                                "Checking state of connection. #" + it + ", frames?: " + device.framesAvailable + ", stream?: " + device.streamReached
                            )
                            // The tick counts up from 0 and the checks tighten with it: with 5
                            // second values, tick 1 comes at 10 s, tick 2 at 15 s and tick 3 at 20
                            // s; with 15 second values they come at 30, 45 and 60 s.
                            when (it) {
                                0L -> {
                                    // nothing to check on the first tick
                                }
                                1L -> {
                                    /** Expect the stream to be reached */
                                    if (!device.streamReached) {
                                        onTimeoutHit.invoke(currentPosition, archiveDate)

                                    }
                                }
                                // Either flag is enough here, unlike tick 3, which demands both.
                                2L -> {
                                    /** Expect either the stream to be reached or frames to be available */
                                    if (!device.streamReached && !device.framesAvailable) {
                                        onTimeoutHit.invoke(currentPosition, archiveDate)

                                    }
                                }
                                3L -> {
                                    /** Expect both stream reached and frames supplied */
                                    if (!device.streamReached || !device.framesAvailable) {
                                        onTimeoutHit.invoke(currentPosition, archiveDate)
                                    }
                                }
                                else -> {
                                    // From tick 4 on, only a device with neither flag set counts
                                    // as timed out, checked every period.
                                    if (!device.streamReached && !device.framesAvailable) {
                                        onTimeoutHit.invoke(currentPosition, archiveDate)
                                    }
                                    // The shared flag is reset before reporting, so one
                                    // falling-behind signal gives one callback; archiveDate is
                                    // passed only when isArchive is set, otherwise null.
                                    if (BaseDecoder.videoFallingBehind.get()) {
                                        BaseDecoder.videoFallingBehind.set(false)
                                        if (SingleVideoView.isArchive.get()) {
                                            onTimeoutHit.invoke(currentPosition, archiveDate)
                                        } else {
                                            onTimeoutHit.invoke(currentPosition, null)
                                        }

                                    }
                                }
                            }
                        }, {
                            Timber.w("Failed to observe connection state. ${it.message}")
                        }
                    )
            )

        }
    }

    /** Adjust delay and periods depending on the protocol in-use for current scenario */
    fun adjustIntervalValues() {
        // Stops at the first WebRTC-capable DVR among the persisted global DVRs; an empty list
        // leaves the defaults.
        var directCommunication = false
        for (dvr in UserPreferencesHelper.retrieveGlobalDVRs(viewInterface.context())) {
            if (CommandUtils().isDVRWebRTCCapable(dvr, viewInterface.context())) {
                directCommunication = true
                break
            }
        }

        // Any capable DVR gives 15 second checks; otherwise both values return to 5.
        if (directCommunication) {
            initialDelay = 15
            period = 15
        } else {
            // restore to defaults
            initialDelay = 5
            period = 5
        }
    }

    /**
     * Calendar.set takes a zero-based month, so the month must already be in that form; both
     * calendars get the same date.
     */
    fun setupDate(calendar: Calendar, pickerCalendar: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(year, month, dayOfMonth)
        pickerCalendar.set(year, month, dayOfMonth)
    }

    fun setupTime(
        calendar: Calendar,
        pickerCalendar: Calendar,
        hourOfDay: Int,
        minute: Int
    ) {
        // Seconds and milliseconds are forced to 1 on both calendars, so two picks of the same
        // hour and minute give equal times.
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] = 1
        calendar[Calendar.MILLISECOND] = 1

        pickerCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
        pickerCalendar[Calendar.MINUTE] = minute
        pickerCalendar[Calendar.SECOND] = 1
        pickerCalendar[Calendar.MILLISECOND] = 1
    }

    /**
     * Screen height in pixels minus the constraint height from the toolbar and context; with no
     * activity the metrics stay at 0 and the result is negative.
     */
    fun getAvailableHeight(): Int {
        val metrics = DisplayMetrics()
        viewInterface.activity()?.windowManager?.defaultDisplay?.getMetrics(metrics)
        return metrics.heightPixels - getVerticalConstraintHeightForAvailableSpaceCalculation(
            viewInterface.context(),
            viewInterface.toolbarHeight()
        )
    }

    /**
     * Same computation as getAvailableHeight, kept separate so the log names the orientation that
     * was entered.
     */
    private fun getLandscapeParentHeight(): Int {
        val metrics = DisplayMetrics()
        viewInterface.activity()?.windowManager?.defaultDisplay?.getMetrics(metrics)
        val constraintHeight = getVerticalConstraintHeightForAvailableSpaceCalculation(
            viewInterface.context(),
            viewInterface.toolbarHeight()
        )
        val availableHeight = metrics.heightPixels - constraintHeight

        Timber.i("Entered landscape: [w ${metrics.widthPixels} / h ${metrics.heightPixels} / tb+sb $constraintHeight], parent height: $availableHeight")

        return availableHeight
    }

    private fun getPortraitParentHeight(): Int {
        val metrics = DisplayMetrics()
        viewInterface.activity()?.windowManager?.defaultDisplay?.getMetrics(metrics)
        val constraintHeight = getVerticalConstraintHeightForAvailableSpaceCalculation(
            viewInterface.context(),
            viewInterface.toolbarHeight()
        )
        val availableHeight = metrics.heightPixels - constraintHeight

        Timber.i("Entered portrait: [w ${metrics.widthPixels} / h ${metrics.heightPixels} / tb+sb $constraintHeight], parent height: $availableHeight")

        return availableHeight
    }

    /**
     * Video modes go to onVideoFullScreenMode and NO_VIDEO to onReactFullScreenMode, each with the
     * height for the reported orientation.
     */
    fun observeOrientationChanges(
        onVideoFullScreenMode: (height: Int, orientation: Int?) -> Unit,
        onReactFullScreenMode: (height: Int, orientation: Int?) -> Unit,
    ) {
        // Each event is delayed by 200 ms on the computation scheduler, so the display metrics are
        // read 200 ms after the orientation event.
        compositeDisposable.add(
            OrientationEventBus.instance
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(
                    { orientation: Int? ->
                        when (val mode = viewInterface.videoMode) {
                            SINGLE_VIDEO, SEARCHLIGHT_VIDEO, SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                                when (orientation) {
                                    Configuration.ORIENTATION_LANDSCAPE -> {
                                        onVideoFullScreenMode.invoke(
                                            getLandscapeParentHeight(),
                                            orientation
                                        )
                                    }
                                    Configuration.ORIENTATION_PORTRAIT -> {
                                        onVideoFullScreenMode.invoke(
                                            getPortraitParentHeight(),
                                            orientation
                                        )
                                    }
                                    else -> {
                                        // Building this message calls both height helpers, which
                                        // write their own info logs as well.
                                        Timber.w("Orientation - unhandled case - $orientation. ${getLandscapeParentHeight()}, ${getPortraitParentHeight()}, $mode")
                                    }
                                }
                            }
                            NO_VIDEO -> {
                                when (orientation) {
                                    Configuration.ORIENTATION_LANDSCAPE -> {
                                        onReactFullScreenMode.invoke(
                                            getLandscapeParentHeight(),
                                            orientation
                                        )
                                    }
                                    Configuration.ORIENTATION_PORTRAIT -> {
                                        onReactFullScreenMode.invoke(
                                            getPortraitParentHeight(),
                                            orientation
                                        )
                                    }
                                    else -> {
                                        Timber.w("Orientation - unhandled case - $orientation. ${getLandscapeParentHeight()}, ${getPortraitParentHeight()}, $mode")

                                    }
                                }
                            }
                            else -> {
                                Timber.w("Orientation - unhandled case - $orientation. ${getLandscapeParentHeight()}, ${getPortraitParentHeight()}, mode: $mode")
                            }
                        }
                    }, {
                        Timber.w(it, "Failed to handle new orientation.")
                    }
                )
        )
    }

    /**
     * Starts a 10 second countdown to hide the controls and toggles them on each ACTION_DOWN;
     * returning false leaves the touch to the RecyclerView.
     */
    fun initUIVisibilityCounter(recyclerView: RecyclerView) {
        coinDisposable.clear()
        gone.set(false)
        runCountdown(10000)
        recyclerView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                processUIVisibility()
            }
            false
        }
    }

    /**
     * A touch while hidden shows the controls and restarts a 5 second countdown; a touch while
     * shown cancels the countdown and hides them at once.
     */
    fun processUIVisibility() {
        if (gone.get()) {
            gone.set(false)
            viewInterface.showControls()
            runCountdown()
        } else {
            shutdownCountdown()
            gone.set(true)
            viewInterface.hideControls()
        }
    }

    /**
     * The parameter shadows the initialDelay property, so the connection-check delay plays no part
     * here; delay also holds back completion, so an empty coins list hides the controls after
     * initialDelay ms.
     */
    fun runCountdown(initialDelay: Long = 5000) {
        coinDisposable.clear()
        val total = Observable.fromIterable(coins)
            .delay(initialDelay, TimeUnit.MILLISECONDS)
            .map {
                // Each delayed item is replaced by the current head of coins, removing it, and
                // that value is only logged.
                coins.poll()
            }
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe({
                Timber.i(it)
            }, {
                Timber.w(it, "Failed to coin it out.")
            }, {
                // Completion marks the controls as hidden; clearing coinDisposable first stops
                // this from firing for an older countdown.
                gone.set(true)
                viewInterface.hideControls()
            })
        coinDisposable.add(total)
    }

    /**
     * Stops any pending hide without changing gone or the controls.
     */
    fun shutdownCountdown() {
        coinDisposable.clear()
    }

}
