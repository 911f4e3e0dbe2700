/*
 * Holds a nullable Android Context and several RxJava CompositeDisposable groups, and gives
 * screens a shared set of tasks. Those tasks read the selected server, user and session through
 * the providers and the local database, check the server version, wipe session data and
 * preferences, disconnect from recorders, share screenshots, and pass native bus events and page
 * changes to React Native. Asynchronous chains subscribe on the io scheduler and deliver on the
 * main thread. Their subscriptions go into one of the disposable groups, so clear() or the
 * dedicated clear methods can cancel them. Many chains send errors to handleError, which shows
 * them only when the context is an ErrorMessageDisplay, and most methods do nothing when context
 * is null.
 */
package com.pelriza.searchlight.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.StreamConnectionError
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.error_handling.ErrorDataFactory
import com.pelriza.searchlight.error_handling.ErrorMessageDisplay
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.extensions.log
import com.pelriza.searchlight.model.CommandTile
import com.pelriza.searchlight.model.react.ServerDetails
import com.pelriza.searchlight.model.react.TopologyMessage
import com.pelriza.searchlight.model.react.device.TopologyMessageDevice
import com.pelriza.searchlight.model.user.Apps
import com.pelriza.searchlight.model.user.MemberView
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.model.user.TypeEnum
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.native_modules.NativeMessageEventBus
import com.pelriza.searchlight.native_modules.NativePageNames
import com.pelriza.searchlight.providers.DeviceAuthenticationProvider
import com.pelriza.searchlight.providers.ServerProvider
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.providers.UserProvider
import com.pelriza.searchlight.relays.ScreenshotShareEventBus
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.utils.Version
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The providers below receive the context given at construction, so a later reassignment of
 * context (as the two-argument getSelectedServer does) changes only what this class's own methods
 * use.
 */
open class BasePresenter(var context: Context?) {

    /**
     * General-purpose group: server lookups, server info, recorder logouts and screenshot sharing
     * are all added here and cancelled by clear().
     */
    val compositeDisposable = CompositeDisposable()
    val pageChangeDisposable = CompositeDisposable()
    val topologyDisposable = CompositeDisposable()
    var timerDisposable = CompositeDisposable()
    /**
     * Only the error bus subscription goes here; clear() does not touch this group, so it survives
     * until clearErrorDisposable() is called.
     */
    var errorDisposable = CompositeDisposable()
    /**
     * clear() does not touch this group either; it has its own clearSessionValidityDisposable().
     */
    var sessionValidityDisposable = CompositeDisposable()
    val deviceAuthenticationProvider: DeviceAuthenticationProvider =
        DeviceAuthenticationProvider(context)
    val serverProvider: ServerProvider = ServerProvider()
    private val loginProvider: SessionProvider = SessionProvider(context)
    private val userProvider: UserProvider = UserProvider(context)

    var timeInBackground: Long = 0
    var timeInForeground: Long = 0

    /**
     * Replaces the stored context before querying, so every later call on this presenter also uses
     * the new context.
     */
    fun getSelectedServer(onNext: Consumer<Server>, context: Context) {
        this.context = context
        getSelectedServer(onNext)
    }

    /**
     * With a null context nothing is subscribed and onNext is never called; a failed lookup goes
     * to handleError instead of onNext.
     */
    fun getSelectedServer(onNext: Consumer<Server>) {
        context?.let { ctx ->
            compositeDisposable.add(
                serverProvider.getSelectedServer(SLDatabase.getDatabase(ctx))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ sl ->
                        Timber.d("Selected server is: ${sl.name}")
                        onNext.accept(sl)
                    }) { throwable ->
                        handleError(throwable)
                        throwable.log("Failed to get selected server!")
                    })
        }
    }

    /**
     * The user name comes from the credentials stored on the selected server first and from saved
     * preferences second, and the provider's user call is then chained through flatMap.
     */
    fun getUser(): Observable<MemberView> {
        var user: Observable<MemberView>? = null
        context?.let {
            user = serverProvider.getSelectedServer(SLDatabase.getDatabase(it))
                .flatMap { server ->
                    when {
                        server.credentials?.userName != null -> server.credentials?.userName?.let { userName ->
                            userProvider.callGetUser(userName)
                        }
                        else -> UserPreferencesHelper.retrieveUserName(context)?.let { userName ->
                            userProvider.callGetUser(userName)
                        }
                    }
                }
        }
        // Only reached when context is null: fromCallable builds the local-user MemberView lazily,
        // at subscription time, and emits it once.
        return user ?: Observable.fromCallable {
            (MemberView(
                type = TypeEnum.LOCAL_USER
            ))
        }
    }

    // Consumes all errors, returning no apps.
    private fun consumeSessionValidityCheckError(error: Throwable): Array<Apps>? {
        return if (error is HttpException) {
            Timber.w("CES session invalid, cleanup and login screen will be shown.")
            arrayOf()
        } else if (error is TimeoutException) {
            Timber.w("Timeout exception. Can't tell if CES session invalid.")
            arrayOf()
        } else {
            Timber.w("Other exception. Can't tell if CES session invalid.")
            arrayOf()
        }
    }

    /**
     * zipWith pairs the first server info text with the first selected server, so both sources
     * must emit before the map runs; SearchLight support and notification support are reported
     * through the two consumers.
     */
    fun getServerInfo(
        searchLightConsumer: Consumer<Boolean>,
        notificationsConsumer: Consumer<Boolean>
    ) {
        context?.let { ctx ->
            compositeDisposable.add(
                userProvider.callGetServerInfo()
                    .zipWith(
                        serverProvider.getSelectedServer(SLDatabase.getDatabase(ctx)),
                        BiFunction<String, Server, Pair<String, Server>> { t1, t2 -> Pair(t1, t2) })
                    .map {
                        Timber.d("Server info: ${it.first}")
                        var version = ""
                        // The text is split on CRLF and matched without regard to case; if several
                        // lines match, the last one wins.
                        for (str in it.first.split("\r\n")) {
                            if (str.toLowerCase(Locale.ROOT).contains("system.details.version")) {
                                val tmp = str.split(" ")
                                version =
                                    "${tmp[1].split(".")[0]}.${tmp[1].split(".")[1]}.${tmp[1].split(
                                        "."
                                    )[2]}"
                            }
                        }

                        val verCeS = Version.from(version)
                        // The checks nest, as ordered by Version: with 2.12.0, the first check
                        // passes against 2.11 and the second fails against 2.13.1, so SearchLight
                        // is enabled and the warning branch runs.
                        if (verCeS >= SEARCHLIGHT_MIN_VER) {
                            searchLightConsumer.accept(true)
                            if (verCeS >= NOTIFICATIONS_MIN_VER) {
                                notificationsConsumer.accept(true)
                            } else {
                                // Show not supported warning.
                                it.second.ipAddress?.let { ipAddress ->
                                    var warningShown =
                                        UserPreferencesHelper.retrievePushNotSupportedWarningShown(
                                            ipAddress,
                                            ctx
                                        )
                                    // The warning flag is stored per server IP address, so each
                                    // server is warned once; only that first time does
                                    // notificationsConsumer receive false, and on later runs it
                                    // receives nothing.
                                    if (!warningShown) {
                                        Timber.w(ctx.getString(R.string.not_supported_notifications_warning))
                                        // Mark Warning as shown.
                                        warningShown = true
                                        UserPreferencesHelper.persistPushNotSupportedWarningShown(
                                            ipAddress,
                                            warningShown,
                                            ctx
                                        )
                                        notificationsConsumer.accept(false)
                                    } else {
                                        Timber.i("User already warned about not supported push notifications.")
                                    }
                                }
                            }
                        } else {
                            searchLightConsumer.accept(false)
                            // The map's value is discarded, since the success callback below is
                            // empty; the consumers are called as side effects inside the map.
                            Unit
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({

                    }) {
                        // Any failure, whether network, database or version parsing, is reported
                        // as SearchLight unsupported, and notificationsConsumer is not called.
                        searchLightConsumer.accept(false)
                    }
            )
        }
    }

    /**
     * Without a context this completes at once with no Session, so callers must allow for no
     * emission at all.
     */
    fun getSession(): Observable<Session> =
        context?.let {
            loginProvider.getSession(SLDatabase.getDatabase(it))
        }
            ?: Observable.empty()

    /**
     * Both preference resets run even when context is null. The database update, the node map
     * reset and the token cleanup run only with a context, in that order, after the session row
     * has been updated.
     */
    fun wipeOutLocalSession(contract: BaseViewInterface? = null) {
        UserPreferencesHelper.persistLastRequestedSLPage(
            NativePageNames.LOGIN_MSG.value,
            context
        )
        UserPreferencesHelper.persistLastAvailableSpace(
            0,
            context
        )

        context?.let {
            // The loader is hidden on both success and failure, so each showLoader here is matched
            // by exactly one hideLoader.
            contract?.showLoader()

            loginProvider.updateSession(
                Session(null, null, false),
                SLDatabase.getDatabase(it)
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ rowCount ->
                    contract?.hideLoader()
                    Timber.i("Wiped out session, rowCount: $rowCount")
                    val currentTab = UserPreferencesHelper.retrieveCurrentTab(context)
                    // The stored node map is replaced by a single CommandTile built from the
                    // currently selected tab.
                    UserPreferencesHelper.persistNodeMap(
                        arrayOf(
                            CommandTile(currentTab.toLong())
                        ), it
                    )
                    clearSamlTokensAndVSIDs()
                })
                { throwable ->
                    contract?.hideLoader()
                    Timber.e(throwable, "Could not wipe out session!")
                    handleError(throwable)
                }
        } ?: Timber.w("Context null, could not wipe-out session!")
    }

    /**
     * Reads the current server synchronously on the caller's thread. For any connection type other
     * than "Device", it blanks the SAML token and video session ID of each DVR in the stored map.
     * If there is no current server, nothing is cleared.
     */
    fun clearSamlTokensAndVSIDs() {
        this.context?.let { ctx ->
            // Note: SAML  tokens and VSIDs kept for CES NG and direct device.
            SLDatabase.getDatabase(ctx).serverDao().getCurrentServer(true)?.let { currentServer ->
                if (currentServer.connectionType != "Device") {
                    // Wipe out all (!) SAML tokens
                    Timber.d("Cleanup of SAMLs and VSIDs")
                    val dvrs = UserPreferencesHelper.retrieveDVRMap(ctx)
                    for (dvr in dvrs) {
                        UserPreferencesHelper.persistSamlToken("", dvr.id, ctx)
                        UserPreferencesHelper.persistVideoSessionID("", dvr.id, ctx)
                    }
                } else {
                    Timber.w("Cleanup of SAMLs and VSIDs skipped - CES NG and Direct Device!")
                }
            }
        }
    }

    fun resetDVRMap() {
        Timber.d("Reset of DVR map - empty.")
        // The stored DVR map becomes an empty array; it is not removed, so later reads return no
        // DVRs instead of nothing stored.
        val dvrs: Array<DVR> = arrayOf()
        UserPreferencesHelper.persistDVRMap(dvrs, this.context)
    }

    /**
     * Empties the global DVR list and sets the single global DVR to a default DVR().
     */
    fun resetGlobalDVRs() {
        UserPreferencesHelper.persistGlobalDVRs(
            arrayOf(),
            this.context
        )
        UserPreferencesHelper.persistGlobalDVR(
            DVR(),
            this.context
        )
    }

    fun resetUnmaskPrivacyPatches() {
        UserPreferencesHelper.persistUnmaskPrivacyPatches(
            false,
            context
        )
    }


    fun startDashboardActivity() {
        context?.let { ctx ->
            val intent = Intent(ctx, DashboardActivity::class.java)
            // NEW_TASK lets this start from a non-Activity context, and CLEAR_TOP closes any
            // activities above an existing dashboard in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        }
    }

    /**
     * Builds a JSON array with one entry per stored server, reading the database synchronously.
     * Null names, addresses and credentials become empty strings. With no context it returns an
     * empty string rather than an empty JSON array.
     */
    fun getServerDetailsJson(): String {
        context?.let { ctx ->
            val servers = SLDatabase.getDatabase(ctx).serverDao().getAllServers()
            val serverDetailsArr: MutableList<ServerDetails> = mutableListOf()

            for (server in servers) {
                // label and value are filled with the server name, and rememberme is always false.
                serverDetailsArr.add(
                    ServerDetails(
                        ipAddress = server.ipAddress ?: "",
                        label = server.name ?: "",
                        value = server.name ?: "",
                        port = server.port.toString(),
                        username = server.credentials?.userName ?: "",
                        password = server.credentials?.password ?: "",
                        rememberme = false
                    )
                )
            }
            Timber.d("Built server list: ${serverDetailsArr.toTypedArray().contentDeepToString()}")
            return TextTools.gson.toJson(serverDetailsArr.toTypedArray())
        }

        return ""
    }

    fun requestLoginPage() {
        // The application context is passed on because sendPageChangeMessageToReact casts it to
        // ReactApplication; that call also records LOGIN_MSG as the last requested page.
        context?.applicationContext?.let { ctx ->
            val map = WritableNativeMap()
            map.putString("PageName", NativePageNames.LOGIN_MSG.value)
            sendPageChangeMessageToReact(ctx, "PageChangeEvent", map)
        }
    }

    fun wipeOutSession() {
        // When context is null, a null database is passed to the provider.
        loginProvider.wipeSession(context?.let { SLDatabase.getDatabase(it) })
    }

    fun wipeOutCertificate() {
        // Both maps are reached through the WebserviceBuilder type, not an instance, so the
        // clearing is shared by the whole process and not limited to this presenter.
        WebserviceBuilder.tmMap.clear()
        WebserviceBuilder.certMap.clear()
    }

    fun subscribeErrorEventBus() {
        // distinctUntilChanged drops an error equal to the one just before it, so a burst of the
        // same error is shown once. Each call adds another subscription, so calling this twice
        // handles every error twice.
        errorDisposable
            .add(
                ErrorEventBus.INSTANCE
                    .distinctUntilChanged { t1, t2 ->
                        t2 == t1
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        Timber.w("Handling error via bus!")
                        handleError(it)
                    }) { handleError(it) }
            )
    }

    /**
     * A StreamConnectionError is turned into display data without a context; every other error
     * needs a context. The result is shown only when the context implements ErrorMessageDisplay,
     * and otherwise it is dropped.
     */
    fun handleError(it: Throwable) {
        val errorData = when (it) {
            is StreamConnectionError -> {
                ErrorDataFactory.provideStreamConnectionVisualisation(it)
            }
            is SSLPeerUnverifiedException -> {
                context?.let { cx ->
                    ErrorDataFactory.provide(it, cx)
                }
            }
            else -> {
                context?.let { cx ->
                    ErrorDataFactory.provide(it, cx)
                }
            }
        }
        errorData?.let { data -> (context as? ErrorMessageDisplay)?.showError(data) }
    }

    /**
     * [disconnectWebRTCOnNonRXThread] true - WebRTC recorders are disconnected outside of an Rx chain
     * and [onNext] is notified right after that.
     */
    fun disconnectFromRecorders(
        cells: Array<VideoGridCell>,
        fromGrid: Boolean = false,
        onNext: Consumer<Unit>? = null,
        onError: (() -> Unit)? = null,
        disconnectWebRTCOnNonRXThread: Boolean = false
    ) {
        // The global DVR list is used first. If it is null or empty, the single global DVR stands
        // in unless its id is "-1". An exception in this fallback is only logged.
        var dvrsToLogout = UserPreferencesHelper.retrieveGlobalDVRs(context)
        try {
            if (dvrsToLogout == null || dvrsToLogout.isEmpty()) {
                val d = UserPreferencesHelper.retrieveGlobalDVR(context)
                if (d.id != "-1") {
                    dvrsToLogout = arrayOf(d)
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

        val webRTCDvrs: ArrayList<DVR> = arrayListOf()
        val directDvrs: ArrayList<DVR> = arrayListOf()

        for (d in dvrsToLogout) {
            // Only the first device of each non-empty cell is compared, so a DVR is logged out
            // only when it leads some grid cell.
            val isInGrid: Boolean = cells.any { cell ->
                cell.devices.isNotEmpty() &&
                        cell.devices.first().dvr?.id == d.id
            }

            if (isInGrid) {
                // WebRTC capability is checked before reachability, so a capable DVR always takes
                // the WebRTC route even if reachable. The flags set here match the
                // reachable-and-not-WebRTC filter in callLogoutOnRecorders.
                if (CommandUtils().isDVRWebRTCCapable(dvr = d, context)) {
                    d.isReachable = false
                    d.isWebRTC = true
                    webRTCDvrs.add(d)
                } else if (d.isReachable) {
                    d.isReachable = true
                    d.isWebRTC = false
                    directDvrs.add(d)
                } else {
                    Timber.w("DVR neither WebRTC nor DIRECT -> $d")
                }
            } else {
                Timber.tag("WEB_RTC DIRECT").w("Ignoring disconnection for $d")
            }
        }

        // The WebRTC and direct routes each notify onNext on their own, so when both lists are
        // non-empty onNext can be called twice.
        if (!webRTCDvrs.isNullOrEmpty()) {
            callLogoutOnRecordersWebRTC(
                webRTCDvrs,
                cells,
                fromGrid,
                onNext,
                disconnectWebRTCOnNonRXThread
            )

            // Notify that all disconnects work has been done for NON RX WebRTC.
            if (disconnectWebRTCOnNonRXThread && onNext != null) {
                // On the non-Rx route, disconnectNonRX has already returned by this point, and
                // callLogoutOnRecordersWebRTC does not call onNext on that route.
                onNext.accept(Unit)
            }
        }

        if (!directDvrs.isNullOrEmpty()) {
            callLogoutOnRecorders(directDvrs, onNext, onError)
        }

        // When no DVR qualified, onNext is still called once, so a waiting caller can continue.
        if (webRTCDvrs.isNullOrEmpty() && directDvrs.isNullOrEmpty()) {
            // Nothing to disconnect from - no reachable WebRTC or DIRECT dvrs.
            onNext?.accept(Unit)
        }
    }

    /**
     * Blanks the video session ID and the SAML token stored under this DVR's id.
     */
    internal fun wipeRecorderSessionIds(dvr: DVR) {
        UserPreferencesHelper.persistVideoSessionID(
            "",
            dvr.id,
            context
        )
        UserPreferencesHelper.persistSamlToken(
            "",
            dvr.id,
            context
        )
    }

    private fun callLogoutOnRecordersWebRTC(
        webRTCDVRs: ArrayList<DVR>,
        cells: Array<VideoGridCell>,
        fromGrid: Boolean,
        onNext: Consumer<Unit>?,
        disconnectWebRTCOnNonRXThread: Boolean = false
    ) {
        Timber.tag("WEB_RTC").i("Logging out for WebRTC DVRs")

        // The non-Rx route disconnects synchronously on the caller's thread. The Rx route calls
        // onNext only on completion, so a failed disconnect is logged and onNext is never called.
        if (disconnectWebRTCOnNonRXThread) {
            WebRTCConnectionHelper.webRTCConnectionHelper
                .disconnectNonRX(webRTCDVRs.toTypedArray(), cells, fromGrid)
        } else {
            compositeDisposable.add(
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .disconnect(webRTCDVRs.toTypedArray(), cells, fromGrid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        Timber.tag("WEB_RTC").d("Disconnect state $it")
                    }, {
                        Timber.tag("WEB_RTC").w(
                            "Failed to disconnect for WebRTC recorders, ${
                                webRTCDVRs.toTypedArray().contentDeepToString()
                            } ${it.message}"
                        )
                    }, {
                        onNext?.let {
                            onNext.accept(Unit)
                        }
                    })
            )
        }
    }

    private fun callLogoutOnRecorders(
        directDVRs: ArrayList<DVR>,
        onNext: Consumer<Unit>?,
        onError: (() -> Unit)?
    ) {
        Timber.tag("DIRECT").i("Logging out for DIRECT DVRs")
        // flatMap runs the logout calls together, and onError fires on the first failure, which
        // ends the stream. Each response wipes the session IDs of every DVR in the list, not only
        // the DVR that answered. For example, three successful logouts run the wipe for all three
        // DVRs three times, then call onNext once on completion.
        compositeDisposable.add(
            Observable.fromIterable(directDVRs.toMutableList())
                .filter {
                    it.isReachable && !it.isWebRTC
                }
                .flatMap { dvr ->
                    Timber.tag("DIRECT")
                        .d("Closing session for recorder id: ${dvr.id}")
                    deviceAuthenticationProvider.callLogoutOnRecorder(
                        mapOf("DVR" to true, "VIDEO_COOKIE" to true, "SKIP_FETCHING" to true),
                        dvr
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    directDVRs.forEach {
                        // Runs on the main thread because of observeOn, once per response.
                        wipeRecorderSessionIds(it)
                    }

                    Timber.tag("DIRECT").d("Logged out for recorder: ${response.message()}")
                },
                    {
                        Timber.tag("DIRECT").e(
                            "Failed to logout on recorders: " +
                                    "${directDVRs.toTypedArray().contentDeepToString()}, ${it.message}"
                        )
                        onError?.let {
                            onError()
                        }
                    }, {
                        onNext?.let {
                            onNext.accept(Unit)
                        }
                    })
        )
    }

    fun subscribeScreenshotShareEventBus() {
        // Kept in compositeDisposable, so clear() stops screenshot sharing; each pair from the bus
        // is a file path and a recorder name.
        compositeDisposable.add(
            ScreenshotShareEventBus.instance
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ screenshot ->
                    Timber.d("About to share ${screenshot.first}")
                    shareImage(screenshot.first, screenshot.second)
                }) {
                    Timber.d(it, "Failed to share screenshots!")
                }
        )
    }

    private fun shareImage(screenshotPath: String, recorderName: String) {
        context?.let { ctx ->
            // Share intent
            val contentUri = FileProvider.getUriForFile(
                ctx,
                ctx.applicationContext.packageName + ".sandboxProvider",
                File(screenshotPath)
            )
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.putExtra(Intent.EXTRA_TITLE, recorderName)
            intent.putExtra(Intent.EXTRA_SUBJECT, recorderName)
            intent.type = "image/jpeg"

            var string =
                String.format(
                    ctx.resources.getString(R.string.share_title),
                    recorderName
                )
            val chooserIntent = Intent.createChooser(intent, string)
            // Grants read and write access to the content URI to each package that resolves for
            // the chooser intent.
            for (resolveInfo in ctx.packageManager.queryIntentActivities(
                chooserIntent, PackageManager.MATCH_DEFAULT_ONLY
            )) {
                ctx.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    contentUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            string =
                String.format(
                    ctx.resources.getString(R.string.share_title),
                    recorderName
                )
            ctx.startActivity(Intent.createChooser(intent, string))
        }
    }

    fun clearErrorDisposable() {
        errorDisposable.clear()
    }

    fun clearSessionValidityDisposable() {
        sessionValidityDisposable.clear()
    }

    fun observeTopologyMessagesBus(onNewMessage: ((TopologyMessage) -> Unit)) {
        // The topology subscriptions share topologyDisposable, so clear() stops both topology
        // buses together.
        topologyDisposable
            .add(
                NativeMessageEventBus.TOPOLOGY_BUS
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        onNewMessage(it)
                    }, {
                        Timber.w(it, "Failed to handle topology message.")
                    })
            )
    }

    fun observeTopologyDirectMessagesBus(onNewMessage: ((TopologyMessageDevice) -> Unit)) {
        topologyDisposable
            .add(
                NativeMessageEventBus.TOPOLOGY_DIRECT_BUS
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        onNewMessage(it)
                    }, {
                        Timber.w(it, "Failed to handle topology message.")
                    })
            )
    }

    fun observeLoginBus(onLoginSuccess: ((CESDetails) -> Unit)) {
        // Login and page-change subscriptions share pageChangeDisposable and are cancelled
        // together by clear().
        pageChangeDisposable
            .add(
                NativeMessageEventBus.LOGIN_BUS
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        onLoginSuccess(it)
                    }, {
                        Timber.w(it, "Failed to handle event. ${it.message}")
                    })
            )
    }

    fun observePageChangeBus(onNavigate: ((NativePageNames) -> Unit)) {
        pageChangeDisposable
            .add(
                NativeMessageEventBus.PAGE_CHANGE_BUS
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        onNavigate(it)
                    }, {
                        Timber.w(it, "Failed to handle event. ${it.message}")
                    })
            )
    }

    /**
     * Uses clear() rather than dispose(), so the groups stay usable for new subscriptions; timer,
     * error and session-validity subscriptions are left running.
     */
    open fun clear() {
        compositeDisposable.clear()
        pageChangeDisposable.clear()
        topologyDisposable.clear()
    }

    /**
     * Reads the database synchronously on the caller's thread; with no context it returns an empty
     * array.
     */
    fun getAllServers(): Array<Server> {
        return if (context != null) serverProvider.getAllServers(SLDatabase.getDatabase(context!!)) else {
            return arrayOf()
        }
    }

    fun sendPageChangeMessageToReact(
        applicationContext: Context,
        globalEventName: String,
        params: WritableMap
    ) {
        // The page name is stored through this.context before sending; if params has no PageName,
        // HOME_REACT_MSG is stored instead.
        UserPreferencesHelper.persistLastRequestedSLPage(
            params.getString("PageName") ?: NativePageNames.HOME_REACT_MSG.value,
            context
        )

        // The cast throws ClassCastException unless the application is a ReactApplication.
        // currentReactContext is null until React has started, and in that case the event is
        // dropped with a warning.
        val reactContext =
            (applicationContext as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

        var jsModule = reactContext?.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )

        Timber.d("Requesting page name from React: $params, jsModule is $jsModule")
        jsModule?.emit(globalEventName, params) ?: Timber.w("jsModule not acquired - message to react cannot be sent.")
    }

    /**
     * Sends the "RNLogout" page name on the same "PageChangeEvent" channel. It does not store a
     * last requested page, and it is silently skipped when there is no React context.
     */
    fun sendLogoutMessageToReact(applicationContext: Context) {
        val reactApplication = applicationContext as ReactApplication
        val map = WritableNativeMap()
        map.putString("PageName", "RNLogout")
        Timber.d("Sending logout event to React: $map")

        reactApplication
            .reactNativeHost.reactInstanceManager.currentReactContext?.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
            )?.emit("PageChangeEvent", map)
    }

    fun clearAppImages() {
        // deleteRecursively reports a partial failure only through its boolean result, which is
        // ignored here, so files can remain after a failed delete.
        File(TextTools.provideScreenshotsDirectory(this.context)).deleteRecursively()
        File(TextTools.provideThumbnailsDirectoryWithoutDVR(this.context)).deleteRecursively()
    }

    companion object {
        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_NOT_AUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_NOT_FOUND = 404
        val HTTP_40X_CODES = arrayOf(
            HTTP_BAD_REQUEST,
            HTTP_NOT_AUTHORIZED,
            HTTP_FORBIDDEN,
            HTTP_NOT_FOUND
        )
        /**
         * Thresholds for getServerInfo: SearchLight needs at least 2.11, and push notifications
         * need at least 2.13.1.
         */
        internal val SEARCHLIGHT_MIN_VER = Version.from("2.11")
        internal val NOTIFICATIONS_MIN_VER = Version.from("2.13.1")
    }
}
