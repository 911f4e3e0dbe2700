/*
 * Manages WebRTC connections to video recorders. It opens a signalling WebSocket to the selected
 * server, builds one peer connection and one data channel per recorder id, and carries framed
 * binary requests and acknowledgements over those channels. connect resolves the server and hands
 * it to ServerWebSocketMapper. When the socket opens, onWebSocketOpened builds the recorder's peer
 * connection, data channel, response handler and SDP observer, then starts the offer. Public
 * methods such as modifyStream and the PTZ calls post events to a bus; per-recorder subscriptions
 * filter those events and pass them to handleEvent, which prefixes each request with a header from
 * the recorder's response handler. Per-recorder state lives in maps keyed by recorder id, and
 * onFailed and disconnectNonRX clear those maps together.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.webrtc.WebRTCConfig
import com.pelriza.searchlight.providers.ServerProvider
import com.pelriza.searchlight.qadp.legacy.RawDataPacket
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.webservice.CMPHostnameVerifier
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONException
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.RTCConfiguration
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import timber.log.Timber

/**
 * Implements the socket, data channel, peer connection and signalling callbacks itself, so the
 * listeners and observers it creates call back into this same instance and share its maps. mode is
 * read only in handleEvent's log line. context must be set, normally through connect, before peer
 * connections, preferences or response handlers can use it.
 */
class WebRTCConnectionHelper(private var mode: Int = MULTI_MODE, internal var context: Context? = null) : WebSocketContract,
	DataChannelObserverContract, WebRTCPeerConnectionContract, SignallingContract {

    private val serverProvider = ServerProvider()
    /**
     * Reloaded from user preferences by connect, reCreateDataChannel and prepareListOfIceServers,
     * so each rebuild sees the latest stored ICE configuration.
     */
    internal var webRTCConfiguration: WebRTCConfig? = null

    /**
     * Built with this instance. receiveJsonRPCSMS hands each incoming signalling message to it,
     * together with the recorder's peer connection and SDP observer.
     */
    internal val signallingMessagesHelper = SignallingMessagesHelper(this)

    /**
     * The signalling socket. While it is null, onFailed skips the rebuild and receiveJsonRPCSMS
     * stops all subscriptions; disconnectNonRX closes it and sets it back to null. Each new
     * PeerConnectionObserver captures its value at creation time, so it must be set before
     * onWebSocketOpened runs.
     */
    var webSocket: WebSocket? = null

    /**
     * One peer connection per recorder id. createPeerConnection overwrites the entry, and the data
     * channel, stats and offer steps all look the connection up here.
     */
    internal var peerConnectionMap = HashMap<String, PeerConnection>()

    /**
     * SDP observer per recorder. receiveJsonRPCSMS passes the stored instance to the signalling
     * helper along with the peer connection.
     */
    internal var peerConnectionSDPObserverMap = HashMap<String, SdpObserver>()

    /**
     * A random GUID per recorder, regenerated for every new peer connection. getGuid returns the
     * text "null" for a recorder without an entry, because a null String? is converted with
     * toString.
     */
    internal val guidMap: HashMap<String, String> = HashMap()

    /**
     * Holds the periodic ICE state check started by observeICEConnectionState.
     * stopEventSubscription clears it together with the other two composites.
     */
    internal val iceCompositeDisposable = CompositeDisposable()
    /**
     * Holds only the one-shot authentication subscription, so resetAuthEventObserver can renew it
     * without dropping the event, signalling and send subscriptions held in compositeDisposable.
     */
    private val authCompositeDisposable = CompositeDisposable()
    private val compositeDisposable = CompositeDisposable()

    private var peerConnectionFactory: PeerConnectionFactory? = null

    private var firstFrameAlreadyReceived: Boolean = true

    /**
     * Set by the first onIceCandidateResultFalse, so later false results do not start another
     * rebuild. It is cleared only when the recorder's data channel reaches OPEN.
     */
    private val pendingFailureRecovery = AtomicBoolean(false)
    /**
     * True from the moment an authentication request is sent until a PEER_STREAM event arrives. If
     * the data channel closes while it is still true, handleNewDataChannelState treats the close
     * as a failure.
     */
    private val authenticationOngoing = AtomicBoolean(false)

    /**
     * Exposed to collaborators through currentPlaybackRate. modifyStream takes its rate as an
     * argument and does not read this field.
     */
    var playbackRate: Int = 1

    /**
     * Data channel per recorder id. createDataChannel stores the channel after registering its
     * observer, and every send path looks the channel up here.
     */
    var dataChannelMap = HashMap<String, DataChannel>()

    /**
     * Response handler per recorder, used to build outgoing headers. When none is stored,
     * getResponseHandler and the ACK path create a fresh handler. sendStreamClose instead falls
     * back to an empty buffer.
     */
    var webRTCResponseHandlerMap = HashMap<String, WebRTCResponseHandler>()

    /**
     * Keyed by WebRTC channel id. getCurrentCameraDevice and extractChannelId read it.
     */
    val cameraDevicesMap = HashMap<Int, CameraDevice>()

    /**
     * Kept beside dataChannelMap, and cleared together with it on failure and on disconnect.
     */
    internal var dataChannelObserverMap = HashMap<String, DataChannel.Observer>()

    /**
     * Cleared by connect and set by collaborators through setIsStreamReady.
     */
    var isStreamReady: Boolean = false
    private var isArchive: Boolean = false
    /**
     * Counts onFailed calls since a recorder's data channel last opened. handleNewDataChannelState
     * resets it to zero on OPEN.
     */
    var failureCounter: Int = 0

    private var frameRelay: PublishSubject<RawDataPacket>? = null

    /**
     * Set back to true by resumeTraffic, which the request paths call before sending.
     * Collaborators read it through trafficAllowed().
     */
    var trafficAllowed: Boolean = true

    /**
     * contract is exposed as connectionHelperCallback. activityContract receives the
     * recorder-unavailable and data-channel-opened notifications.
     */
    var contract: WebRTCConnectionHelperContract? = null
    var activityContract: WebRTCActivityContract? = null

    /**
     * Companion state is shared by every instance. For example, connect on any instance clears the
     * ignored channels of all of them.
     */
    companion object {

        val HEADER_BYTES = byteArrayOf(0x12, 0x34, 0x56, 0x79)

        const val FAULT_RESPONSE = "Fault"
        const val SIGNAL_CONNECTION_RESPONSE = "SignalConnectionResponse"
        const val CREATE_CONNECTION_RESPONSE = "CreateConnectionResponse"
        const val PTZ_TAKE_CONTROL_RESPONSE = "PTZTakeControlResponse"
        const val PTZ_MOVE_RESPONSE = "PTZMoveResponse"
        const val PTZ_RELEASE_CONTROL_RESPONSE = "PTZReleaseControlResponse"
        const val CREATE_ARCHIVE_REQUEST_RESPONSE = "CreateArchiveRequestResponse"
        const val MODIFY_ARCHIVE_STREAM_RESPONSE = "ModifyArchiveStreamResponse"
        const val CREATE_LIVE_REQUEST_RESPONSE = "CreateLiveRequestResponse"
        const val GET_CHANNEL_DETAILS_RESPONSE = "GetChannelDetailsResponse"
        const val GET_CHANNEL_SECTOR_DETAILS_RESPONSE = "GetChannelSectorDetailsResponse"
        const val GET_RECORD_COVERAGE_RESPONSE = "GetRecordCoverage"
        const val SET_COOKIE_HEADER = "Set-Cookie"

        val NALU_BYTES = byteArrayOf(0x00, 0x00, 0x00, 0x01)
        val NALU_BYTES_SHORT = byteArrayOf(0x00, 0x00, 0x01)

        val SPS_HEADER_TYPE_1 = byteArrayOf(0x00, 0x00, 0x01, 0x67)
        val SPS_HEADER_TYPE_2 = byteArrayOf(0x00, 0x00, 0x01, 0x27)
        val PPS_HEADER_TYPE_1 = byteArrayOf(0x00, 0x00, 0x01, 0x68)
        val PPS_HEADER_TYPE_2 = byteArrayOf(0x00, 0x00, 0x01, 0x28)

        val VPS_HEADER_h265 = byteArrayOf(0x00, 0x00, 0x01, 0x40)
        val SPS_HEADER_h265 = byteArrayOf(0x00, 0x00, 0x01, 0x42)
        val PPS_HEADER_h265 = byteArrayOf(0x00, 0x00, 0x01, 0x44)

        /**
         * The two values for mode; the constructor defaults to MULTI_MODE.
         */
        const val SINGLE_MODE = 0
        const val MULTI_MODE = 1

        const val WEB_RTC_TAG = "WEB_RTC"
        const val WEB_RTC_SIGNAL_CONNECTION = "WebRTC.SignalConnection"

        /**
         * A shared instance created eagerly in MULTI_MODE without a context. Its context is
         * assigned later by connect.
         */
        var webRTCConnectionHelper = WebRTCConnectionHelper(MULTI_MODE)

        /**
         * Closed channel ids, keyed by the id's decimal text; channel 7, for example, is stored as
         * "7" mapped to 7. closeStream adds entries and stopIgnoringChannel removes them.
         */
        var ignoredChannelIds = HashMap<String, Int>()
    }

    /**
     * Resets stream readiness and the ignored-channel list, and reloads the WebRTC configuration
     * before anything is opened, so a reconnect starts from fresh preferences.
     */
    fun connect(context: Context?): Observable<WebSocket?> {
        this.context = context
        isStreamReady = false

        ignoredChannelIds.clear()

        Timber.tag(WEB_RTC_TAG)
                .d("Connecting WebRTC - OkHttp")

        webRTCConfiguration = UserPreferencesHelper.retrieveWebRTCConfig(context)

        if (context != null) {
            Timber.tag(WEB_RTC_TAG).d("Creating new WebSocket for connection.")
            val database = SLDatabase.getDatabase(context)
            // Reads the selected server from the local database and maps it to a socket through
            // ServerWebSocketMapper, which receives this instance.
            return serverProvider.getSelectedServer(database).flatMap { server ->
                ServerWebSocketMapper(context, this)(server)
            }
        }
        // Without a context, no server lookup or socket is attempted.
        return Observable.fromCallable { null }
    }

    /**
     * Opens the signalling socket and authenticates with the session id, sent as an auth-token
     * cookie.
     */
    internal fun bindCESWebSocket(
		cesWebSocketURL: String, server: Server, sessionId: String
    ): WebSocket {
        val request = Request.Builder().url(cesWebSocketURL)
                .header("Cookie", "auth-token=$sessionId")
                .build()

        // The trust manager is looked up under the server's address and port joined by a colon.
        // When one is registered, the client uses the matching SSL socket factory with it;
        // otherwise OkHttp's default TLS setup applies. Both variants use CMPHostnameVerifier.
        val key = "${server.ipAddress}:${server.port}"
        Timber.d("Got cert key: $key")
        val tm = WebserviceBuilder.tmMap[key]
        Timber.d("binding ces web socket for ${server.ipAddress} tm? $tm")

        if (tm != null) {
            val okHttpClient = OkHttpClient.Builder()
                    .sslSocketFactory(WebserviceBuilder(context).getSSLSocketFactory(
							address = server.ipAddress, port = server.port.toString()), tm
                    )
                    .hostnameVerifier(CMPHostnameVerifier())
                    .build()

            // The listener receives the server, the session id, this helper and the context, so
            // socket events come back to this instance.
            val webSocket = okHttpClient.newWebSocket(request,
                    WebSocketListener(server, sessionId, this, context))

            // ExecutorService.shutdown still runs tasks that were already submitted, such as the
            // socket's connect call, but accepts no new ones, so the pool's threads end once they
            // are idle.
            okHttpClient.dispatcher.executorService.shutdown()

            return webSocket
        } else {
            val okHttpClient = OkHttpClient.Builder()
                    .hostnameVerifier(CMPHostnameVerifier())
                    .build()

            val webSocket = okHttpClient.newWebSocket(request, WebSocketListener(server, sessionId, this, context))
            okHttpClient.dispatcher.executorService.shutdown()

            return webSocket
        }
    }

    /**
     * Builds the socket URL through TextTools from the server's address and port plus the session
     * id.
     */
    internal fun getCesSocketURL(server: Server, sessionId: String = ""): String {
        val socketURL = if (!server.isDirect()) {
            TextTools.provideCESWebSocketUrl(server.ipAddress,
					server.port.toString(),
					sessionId)
        } else {
            TextTools.provideCESWebSocketUrl(server.ipAddress,
					server.port.toString(),
					sessionId)
        }

        Timber.i("WebSocket URL is: $socketURL")

        return socketURL
    }

    /**
     * Rebuilds a recorder's peer connection, data channel and offer. It removes the old channel,
     * unregisters that channel's observer, then runs onWebSocketOpened again. When a peer
     * connection already existed, alreadyOpened makes onWebSocketOpened skip the subscription
     * setup, so event handling is not duplicated.
     */
    fun reCreateDataChannel(recorderId: String) {
        webRTCConfiguration = UserPreferencesHelper.retrieveWebRTCConfig(context)
        val alreadyOpened = peerConnectionMap.containsKey(recorderId)
        dataChannelMap.remove(recorderId)?.unregisterObserver()
        dataChannelObserverMap.remove(recorderId)
        onWebSocketOpened(recorderId, prepareListOfIceServers(), alreadyOpened)
    }

    /**
     * The order of steps matters. The peer connection must exist before
     * getNewOrExistingDataChannel can create a channel on it, and the data channel is created
     * before createOffer so the offer includes it. skipObservers is true on rebuilds from
     * onFailed, and from reCreateDataChannel when a connection already existed. In those cases the
     * authentication, event, ICE and signalling subscriptions from the first open are still live.
     */
    override fun onWebSocketOpened(
		recorderId: String,
		iceServerList: List<PeerConnection.IceServer>,
		skipObservers: Boolean
    ) {

        Timber.tag(WEB_RTC_TAG)
                .d("Create offer for recorder $recorderId, ice servers are: $iceServerList")

        // Initialization runs on every open or rebuild. The factory is created once and reused
        // for every later peer connection.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions())

        // Builds a single RTCConfiguration from the given ICE servers. An empty list leaves the
        // connection without any ICE servers.
        val configuration = RTCConfiguration(iceServerList)
        val localFactory = peerConnectionFactory ?: PeerConnectionFactory.builder()
                .createPeerConnectionFactory().also { peerConnectionFactory = it }

        val mediaConstraints = MediaConstraints()

        createPeerConnection(mediaConstraints, localFactory, configuration, recorderId)

        // The subscriptions start only when the caller does not ask to skip them.
        if (!skipObservers) {
            observeAuthenticateEvent(recorderId)
            observeWebRTCEvents(recorderId)
            observeICEConnectionState(recorderId)
            observeSignallingEvents()
        }
        // Requests one stats report per build; the report is only logged.
        registerStatsObserver(recorderId)
        createDataChannel(recorderId)

        // A fresh response handler replaces any earlier handler for this recorder.
        val newWebRTCResponseHandler = WebRTCResponseHandler(context, recorderId)
        webRTCResponseHandlerMap[recorderId] = newWebRTCResponseHandler

        // The SDP observer is stored so receiveJsonRPCSMS can give the same instance to the
        // signalling helper. createOffer is skipped if no peer connection was stored.
        val peerConnectionSDPObserver = getPeerConnectionSDPObserver(recorderId)
        peerConnectionSDPObserverMap[recorderId] = peerConnectionSDPObserver
        peerConnectionMap[recorderId]?.createOffer(
                peerConnectionSDPObserver,
                mediaConstraints
        )
    }

    /**
     * Logs out and closes every stored DVR through disconnect, then runs connect once all results
     * are collected. toList emits even when disconnect emits nothing, so the reconnect still
     * happens when no DVR passes the filter. The subscription lives in compositeDisposable, so
     * stopEventSubscription cancels a pending reconnect.
     */
    override fun onWebSocketFailed() {
        Timber.tag(WEB_RTC_TAG).e("onFailedToBindWebSocket")

        compositeDisposable.add(disconnect(UserPreferencesHelper.retrieveGlobalDVRs(context),
				UserPreferencesHelper.retrieveSingleVideoCells(context)).toList().flatMapObservable {
            connect(context)
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe({
            Timber.tag(WEB_RTC_TAG).d("Connection re-created: $it")
        }, { t ->
            Timber.e(t, "Failed to re-create connection.")
        }))
    }

    /**
     * Drops all per-recorder state. If the signalling socket is still set, it rebuilds the
     * recorder with skipObservers true, shows a failure toast on the UI thread and posts a
     * RECONNECTING grid event. With no socket, only the counter and the cleared maps change.
     */
    override fun onFailed(recorderId: String) {
        failureCounter++
        Timber.tag(WEB_RTC_TAG)
                .w("onFailed to create peer connection for recorder id = $recorderId")
        webRTCResponseHandlerMap.remove(recorderId)
        peerConnectionSDPObserverMap.remove(recorderId)
        peerConnectionMap.remove(recorderId)
        dataChannelMap.remove(recorderId)
        dataChannelObserverMap.remove(recorderId)

        if (webSocket == null) {
            return
        }

        onWebSocketOpened(recorderId, prepareListOfIceServers(), true)
        context?.let { it.runOnUIThread(FailureToastAction(it, this)) }

        // The event carries channel 0 and empty payloads, and names the recorder only by its id.
        VideoGridEventBus.BUS.onNext(VideoGridEvent(0, VideoGridEventType.RECONNECTING, ByteArray(0), "", recorderId))
    }

    /**
     * Only the first false ICE result triggers onFailed. Later results are ignored until the data
     * channel reaches OPEN and clears pendingFailureRecovery.
     */
    override fun onIceCandidateResultFalse(recorderId: String) {
        if (!pendingFailureRecovery.get()) {
            pendingFailureRecovery.set(true)
            onFailed(recorderId)
        }
    }

    override fun onRecorderNotAvailable() {
        activityContract?.onRecorderNotAvailable()
    }

    /**
     * Falls back to a new, unstored response handler when none is stored. If the recorder has no
     * data channel, the private sendACK returns false without sending.
     */
    override fun sendACK(byteArray: ByteArray, contentLength: Int, recorderId: String) {
        sendACK(
                webRTCResponseHandlerMap[recorderId]
                        ?: WebRTCResponseHandler(context, recorderId),
                byteArray,
                dataChannelMap[recorderId],
                contentLength
        )
    }

    override fun onRecorderSessionLogout(recorderId: String) {
    }

    override fun getGuid(recorderId: String) = guidMap[recorderId].toString()

    override val connectionHelperCallback get() = contract

    override var firstFrameReceived
        get() = firstFrameAlreadyReceived
        set(receivedFirstFrame) {
            firstFrameAlreadyReceived = true
        }

    override fun setIsArchive(isArchive: Boolean) {
        this.isArchive = isArchive
    }

    override fun setIsStreamReady(isStreamReady: Boolean) {
        this.isStreamReady = isStreamReady
    }

    override fun frameRelay(): PublishSubject<RawDataPacket>? = frameRelay

    /**
     * Forwards a closed stream to the grid as a STREAM_CLOSED event for that channel.
     */
    override fun streamClosed(channelId: Int) {
        VideoGridEventBus.BUS.onNext(VideoGridEvent(channelId, VideoGridEventType.STREAM_CLOSED, ByteArray(0), ""))
    }

    private fun createPeerConnection(
		mediaConstraints: MediaConstraints,
		peerConnectionFactory: PeerConnectionFactory,
		rtcConfiguration: RTCConfiguration,
		recorderId: String
    ) {
        val peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration,
				mediaConstraints,
				getPeerConnectionObserver(recorderId))

        peerConnectionMap[recorderId] = peerConnection
    }

    /**
     * Each call replaces the recorder's GUID, so getGuid reports the GUID of the newest peer
     * connection.
     */
    private fun getPeerConnectionObserver(recorderId: String): PeerConnection.Observer {
        val guid = UUID.randomUUID().toString()
        guidMap[recorderId] = guid
        return PeerConnectionObserver(signallingMessagesHelper,
				recorderId,
				webSocket,
				guid, this)
    }

    private fun getPeerConnectionSDPObserver(recorderId: String): SdpObserver =
			PeerConnectionSdpObserver(
					recorderId, this
					)

    /**
     * Each entry with a url, user and password becomes a credentialed server, an entry with only a
     * url becomes a plain server, and an entry without a url is dropped. With no stored
     * configuration, the list is empty. For example, the three entries {url with credentials, url
     * only, credentials only} yield two servers.
     */
    override fun prepareListOfIceServers(): List<PeerConnection.IceServer> {
        val iceServerList = ArrayList<PeerConnection.IceServer>()

        webRTCConfiguration = UserPreferencesHelper.retrieveWebRTCConfig(context)

        webRTCConfiguration?.let {
            if (it.iceConfig != null) {
                for (iceConfig in it.iceConfig!!) {

                    if (iceConfig.credential != null && iceConfig.url != null && iceConfig.credential!!.user != null && iceConfig.credential!!.pass != null) {
                        iceServerList.add(PeerConnection.IceServer(iceConfig.url,
								iceConfig.credential!!.user, iceConfig.credential!!.pass))
                    } else if (iceConfig.url != null) {
                        iceServerList.add(PeerConnection.IceServer(iceConfig.url))
                    }
                }
            }
        }

        return iceServerList
    }

    /**
     * The callback receives the report asynchronously and only logs its contents.
     */
    private fun registerStatsObserver(recorderId: String) {
        peerConnectionMap[recorderId]?.getStats({ rtcStatsReport ->
            Timber.d("Reports: ${rtcStatsReport?.contentToString()}")
        }, null)
    }

    /**
     * Never returns null. A missing handler is replaced by a new one that is not stored, so a new
     * handler is built on every call until onWebSocketOpened stores one.
     */
    private fun getResponseHandler(recorderId: String): WebRTCResponseHandler =
			webRTCResponseHandlerMap[recorderId] ?: WebRTCResponseHandler(context, recorderId)

    /**
     * Returns the stored channel if there is one. Otherwise it creates a channel on the recorder's
     * peer connection with id 0 and protocol "mux.mn_webrtc.1", or returns null when there is no
     * peer connection. The result is not stored here; createDataChannel stores it.
     */
    private fun getNewOrExistingDataChannel(recorderId: String): DataChannel? {
        var dataChannel: DataChannel?

        val existingDataChannel = dataChannelMap[recorderId]

        if (existingDataChannel != null) {
            dataChannel = existingDataChannel
            Timber.d("Returning existing data channel.")
        } else {
            Timber.d("Creating new data channel.")
            dataChannel = dataChannelMap[recorderId]
            if (dataChannel == null) {

                val peerConnection = peerConnectionMap[recorderId]
                if (peerConnection != null) {
                    val init = DataChannel.Init()
                    init.id = 0
                    init.protocol = "mux.mn_webrtc.1"
                    dataChannel = peerConnection.createDataChannel("LocalDataChannel", init)
                } else {
                    dataChannel = null
                }
            }

        }

        return dataChannel
    }

    /**
     * Registers a new DataChannelObserver, wired to the recorder's response handler and to this
     * instance, even when the channel already existed. It then stores both the observer and the
     * channel. On a null channel it only logs.
     */
    private fun createDataChannel(recorderId: String) {

        val dataChannel = getNewOrExistingDataChannel(recorderId)

        if (dataChannel != null) {
            val dataChannelObserver = DataChannelObserver(
					getResponseHandler(recorderId), this, recorderId)
            dataChannelObserverMap[recorderId] = dataChannelObserver
            dataChannel.registerObserver(dataChannelObserver)
            dataChannelMap[recorderId] = dataChannel
            Timber.tag(WEB_RTC_TAG)
                    .d("Data Channel acquired: $dataChannel, recorderId: $recorderId")
        } else {
            Timber.tag(WEB_RTC_TAG)
                    .w("Failed to create new Data Channel for recorder of id: $recorderId")
        }
    }

    /**
     * Reads the message type from the fourth byte, and a value of 4 counts as a close-stream
     * response. The buffer must hold at least 4 bytes.
     */
    override fun isCloseStreamResponse(buffer: ByteArray): Boolean {
        return buffer[3].toInt() == 4
    }

    /**
     * CONNECTING and CLOSING are only broadcast on the bus. On OPEN, a stored global DVR with this
     * id resets the failure tracking and is reported to the activity; if no stored DVR matches,
     * nothing is reset. Other states are ignored.
     */
    override fun handleNewDataChannelState(newState: DataChannel.State?, recorderId: String) {
        when (newState) {
            DataChannel.State.CONNECTING -> {
                WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.DATA_CHANNEL_CONNECTING, arrayOf(
                        ""), 0))
            }
            DataChannel.State.OPEN -> {
                val dvrs = UserPreferencesHelper.retrieveGlobalDVRs(context)
                dvrs.forEach {
                    if (it.id == recorderId) {
                        //Reset the failure counter, logically the connection was re-established at this point.
                        failureCounter = 0
                        pendingFailureRecovery.set(false)
                        activityContract?.onDataChannelOpened(it)
                    }
                }
            }
            DataChannel.State.CLOSING -> {
                WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.DATA_CHANNEL_CLOSING, arrayOf(
                        ""), 0))
            }
            DataChannel.State.CLOSED -> {
                //Data Channel was closed - and the last auth didn't re-set the boolean back to false - re-create the connection
                if (authenticationOngoing.getAndSet(false)) {
                    Timber.tag(WEB_RTC_TAG)
                            .w("Data channel was closed during AUTH - $recorderId")
                    onFailed(recorderId)
                }
            }
            else -> {
            }
        }
    }

    fun resumeTraffic() {
        Timber.tag(WEB_RTC_TAG).i("Resuming traffic!")
        trafficAllowed = true
    }

    /**
     * clear disposes the current subscriptions but, unlike dispose, leaves the composites usable,
     * so a later open can add new ones.
     */
    fun stopEventSubscription() {
        authCompositeDisposable.clear()
        compositeDisposable.clear()
        iceCompositeDisposable.clear()
    }

    /**
     * Handles each DVR that passes StaleWebRtcDvrFilter: it logs the session out, waits a second,
     * closes the streams of every given cell, waits another second, then runs CloseWebRtcSessions
     * and emits its result. delay shifts each item, so with several DVRs the pauses overlap
     * instead of adding up. The streams are closed once per passing DVR. If no DVR passes, nothing
     * is emitted or closed.
     */
    fun disconnect(
		globalDVRS: Array<DVR>,
		videoCells: Array<VideoGridCell>? = null,
			fromGrid: Boolean = false
    ): Observable<Boolean> = Observable.fromIterable(globalDVRS.toMutableList())
				.filter(StaleWebRtcDvrFilter)
				.map {
					closeRecorderSession(arrayOf(it))
				}
				.delay(1000, TimeUnit.MILLISECONDS)
				.map {
					closeAllStreams(videoCells)
				}
				.delay(1000, TimeUnit.MILLISECONDS)
				.map {
					CloseWebRtcSessions(fromGrid, this, globalDVRS)(it)
				}

    /**
     * Synchronous variant. It logs out only WebRTC DVRs that are not reachable, then closes the
     * streams. Unless called from the grid, it clears stored session ids and SAML tokens. It then
     * closes and forgets the data channel and peer connection of every given DVR, and closes the
     * socket.
     */
    fun disconnectNonRX(
			globalDVRS: Array<DVR>, videoCells: Array<VideoGridCell>? = null, fromGrid: Boolean = false
    ): Boolean {
        globalDVRS.toMutableList().filter { dvr -> dvr.isWebRTC && !dvr.isReachable }
				.forEach { dvr -> closeRecorderSession(arrayOf(dvr)) }

        closeAllStreams(videoCells)

        if (!fromGrid) {

            wipeRecorderSessions(globalDVRS, context)
            wipeSamlTokens(globalDVRS, context)
        }

        Timber.tag(WEB_RTC_TAG).w("About to start closing Data Channel, Peer Connection and WebSocket.")

        globalDVRS.forEach { dvr ->
            val recorderID = dvr.id

            dataChannelMap[recorderID]?.close()
            dataChannelMap[recorderID]?.unregisterObserver()
            peerConnectionMap[recorderID]?.close()

            webRTCResponseHandlerMap.remove(dvr.id)
            peerConnectionSDPObserverMap.remove(dvr.id)
            peerConnectionMap.remove(dvr.id)
            dataChannelMap.remove(dvr.id)
            dataChannelObserverMap.remove(dvr.id)
        }

        // Code 1000 is the WebSocket normal-closure status. OkHttp returns false when the socket
        // is already closing, and the safe call gives null when there is no socket, so the method
        // returns true only when a close was started. The field is nulled either way.
        val webSocketState = webSocket?.close(1000, null)
        Timber.tag(WEB_RTC_TAG).d("WebSocket closed? $webSocketState")
        this.webSocket = null
        return webSocketState == true
    }

    /**
     * Sends a LOGOUT request built from the stored session id straight through handleEvent, not
     * the bus, with client id 1 and channel id 213. The request goes out only if the recorder's
     * data channel is still stored.
     */
    private fun closeRecorderSession(globalDVRS: Array<DVR>): Unit = globalDVRS.forEach{

        val dvr = it
        val sessionID = UserPreferencesHelper.retrieveVideoSessionID(context, dvr.id)
        Timber.tag(WEB_RTC_TAG).w("Closing recorder session: $sessionID")

        val webRTCEvent = WebRTCEvent(WebRTCEventType.LOGOUT, arrayOf(
                WebRTCRequestTemplates.createWebRTCLogoutRequest(sessionID, dvr)), 213, null, dvr.id)

        handleEvent(webRTCEvent, false, 1, webRTCEvent.webRTCChannelId, webRTCEvent.recorderId)
    }

    /**
     * Closes the WebRTC channel of each device in each cell. A device without a DVR passes the
     * recorder id "null", because the null id is converted to text.
     */
    private fun closeAllStreams(cells: Array<VideoGridCell>?) {
        cells?.forEach { videoGridCell ->

            videoGridCell.devices.forEach {
                closeStream(it.webRTCChannelId, it.dvr?.id.toString())
            }

        }
    }

    /**
     * Removes all session ids that might be present from a previous recorder session.
     */
    fun wipeRecorderSessions(array: Array<DVR>, context: Context?) = array.forEach {
        UserPreferencesHelper.persistVideoSessionID("", it.id, context)
    }

    /**
     * Same pattern as wipeRecorderSessions, applied to the stored SAML token of each DVR.
     */
    fun wipeSamlTokens(array: Array<DVR>, context: Context?) = array.forEach {
        UserPreferencesHelper.persistSamlToken("", it.id, context)
    }

    /**
     * The key is the id's decimal text, matching the removal in stopIgnoringChannel.
     */
    private fun ignoreChannel(webRTCChannelId: Int) {
        ignoredChannelIds[webRTCChannelId.toString()] = webRTCChannelId
    }

    fun stopIgnoringChannel(webRTCChannelId: Int) {
        Timber.tag(WEB_RTC_TAG).d("Removing $webRTCChannelId from ignored list.")
        ignoredChannelIds.remove(webRTCChannelId.toString())
    }

    /**
     * Marks the channel as ignored, then sends a close header for it over the recorder's data
     * channel. Returns whether the data channel accepted the send.
     */
    fun closeStream(webRTCChannelId: Int, recorderId: String = ""): Boolean {
        Timber.tag(WEB_RTC_TAG).d("Ignored channels are: ${ignoredChannelIds.toList().toTypedArray().contentToString()}")

        return if (ignoredChannelIds.containsKey(recorderId)) {
            false
        } else {
            ignoreChannel(webRTCChannelId)
            sendStreamClose(webRTCChannelId, recorderId).also {
                Timber.tag(WEB_RTC_TAG).w("Close stream for $webRTCChannelId of recorder $recorderId sent? $it")
            }
        }
    }

    /**
     * Posts a MODIFY_STREAM_REQUEST to the bus rather than sending it directly.
     * observeWebRTCEvents for the matching recorder picks it up and sends it with client id 17.
     * Quotes are stripped from the stream address first. When the camera or its address is null,
     * the inner let yields null and the warning is logged instead.
     */
    fun modifyStream(
		frameRequestType: FrameRequestType,
		playbackRate: Int,
		webRTCChannelId: Int,
		cameraDevice: CameraDevice?
    ) {
        Timber.d("Calling modifyStream $frameRequestType, @ rate: $playbackRate")

        // The event's recorder id comes from the camera's DVR, or else the stored global DVR. It
        // must equal the subscribing recorder's id for the event to pass that recorder's filter.
        val dvr = cameraDevice?.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        cameraDevice?.let { camera ->
            camera.streamAddress?.let { streamAdress ->
                WebRTCEventBus.BUS.onNext(WebRTCEvent(eventType = WebRTCEventType.MODIFY_STREAM_REQUEST,
						request = arrayOf(WebRTCRequestTemplates.createWebRTCModifyStreamRequest(camera.videoSessionId,
								camera.dvr
										?: UserPreferencesHelper.retrieveGlobalDVR(context),
								streamAdress.replace("\"", ""),
								frameRequestType.name,
								playbackRate.toString())),
						webRTCChannelId = webRTCChannelId,
						cameraDevice = camera,
						recorderId = dvr.id))
            }
        } ?: Timber.w("Stream could not be modify as it's address was null!")
    }

    /**
     * Follows the same flow as modifyStream, but the request goes out with client id 19. A camera
     * without a PTZ dome identifier posts nothing and logs the warning.
     */
    fun ptzTakeControl(cameraDevice: CameraDevice?, webRTCChannelId: Int) {

        val dvr = cameraDevice?.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        cameraDevice?.let { camera ->
            camera.ptzDomeIdentifier?.let { ptzDomeIdentifier ->
                WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.PTZ_TAKE_CONTROL,
						request = arrayOf(WebRTCRequestTemplates.createWebRTCPTZTakeControlRequest(camera.videoSessionId,
								camera.dvr
										?: UserPreferencesHelper.retrieveGlobalDVR(context),
								ptzDomeIdentifier)),
						webRTCChannelId = webRTCChannelId,
						cameraDevice = camera,
						recorderId = dvr.id))
            }
        } ?: Timber.w("Could not take control - camera or ptz id was null!")
    }

    /**
     * Posts whatever the control id is. The warning is logged only when the camera is null.
     */
    fun ptzReleaseControl(
		cameraDevice: CameraDevice?,
		ptzControlId: String,
		webRTCChannelId: Int
    ) {
        val dvr = cameraDevice?.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        cameraDevice?.let { camera ->
            WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.PTZ_RELEASE_CONTROL,
					request = arrayOf(WebRTCRequestTemplates.createWebRTCPTZReleaseControlRequest(camera.videoSessionId,
							camera.dvr
									?: UserPreferencesHelper.retrieveGlobalDVR(context),
							ptzControlId)),
					webRTCChannelId = webRTCChannelId,
					cameraDevice = camera,
					recorderId = dvr.id))
        } ?: Timber.w("Could not take control - camera or ptz id was null!")
    }

    /**
     * Pan, tilt and zoom go into the request as decimal text; 0.5f, for example, becomes "0.5". A
     * null camera is skipped without a log.
     */
    fun ptzMove(
		cameraDevice: CameraDevice?,
		ptzControlId: String,
		pan: Float,
		tilt: Float,
		zoom: Float,
		webRTCChannelId: Int
    ) {

        val dvr = cameraDevice?.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        cameraDevice?.let { camera ->
            WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.PTZ_MOVE,
					request = arrayOf(WebRTCRequestTemplates.createWebRTCPTZMoveRequest(camera.videoSessionId,
							camera.dvr
									?: UserPreferencesHelper.retrieveGlobalDVR(context),
							ptzControlId,
							pan.toString(),
							tilt.toString(),
							zoom.toString())),
					webRTCChannelId = webRTCChannelId,
					cameraDevice = camera,
					recorderId = dvr.id))
        }
    }

    /**
     * Returns null when no camera is registered for the channel.
     */
    override fun getCurrentCameraDevice(webRTCChannelId: Int): CameraDevice? {
        val cameraDevice = cameraDevicesMap[webRTCChannelId]
        Timber.tag(WEB_RTC_TAG)
                .d("Returning cam.wchId: $webRTCChannelId / cam.archiveDate: ${cameraDevice?.archiveDate}")
        return cameraDevice
    }

    override val currentPlaybackRate get() = playbackRate

    override fun trafficAllowed(): Boolean = trafficAllowed

    override fun dataChannel(recorderId: String): DataChannel? = dataChannelMap[recorderId]

    /**
     * Get client id key from byteArray header
     */
    override fun getClientId(byteArray: ByteArray): Int {
        // Masking with 0xFF reads the byte as unsigned, so a header byte of -1 gives 255. The
        // array must hold at least 6 bytes.
        return byteArray[5].toInt().and(0xFF)
    }

    /**
     * Get channel id key from byteArray header
     */
    override fun getChannelId(byteArray: ByteArray): Int {
        // Unsigned read of byte index 4, giving 0 to 255. The array must hold at least 5 bytes.
        return byteArray[4].toInt().and(0xFF)
    }

    override fun context() : Context? = context

    /**
     * Clears only the authentication subscription and subscribes again, because each
     * observeAuthenticateEvent subscription handles a single event.
     */
    fun resetAuthEventObserver(recorderId: String) {
        authCompositeDisposable.clear()
        observeAuthenticateEvent(recorderId)
    }

    /**
     * Takes the first authentication event that AuthenticateEventMatcher accepts for this
     * recorder. It marks authentication as ongoing, allows traffic and sends the request with
     * client id 1. first ends the subscription after that event, so a later authentication needs
     * resetAuthEventObserver.
     */
    private fun observeAuthenticateEvent(recorderId: String) {
        Timber.tag(WEB_RTC_TAG).d("Observing Auth event - $recorderId")

        authCompositeDisposable.add(WebRTCEventBus.AUTHENTICATE_BUS.filter {
            AuthenticateEventMatcher(recorderId)(it)
        }.first(WebRTCEvent(WebRTCEventType.AUTHENTICATE_DEVICE, arrayOf(), 0))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe({ webRTCEvent ->

					authenticationOngoing.set(true)

					resumeTraffic()

					Timber.tag(WEB_RTC_TAG)
							.d("Triggering ${webRTCEvent.eventType} event, recorderId: $recorderId, channelId: ${webRTCEvent.cameraDevice?.channelId}, wChannelId: ${webRTCEvent.webRTCChannelId}")
					handleEvent(webRTCEvent, false, 1, extractChannelId(webRTCEvent), recorderId)
				}, { AuthSubscribeErrorLogger(it) }))
    }

    /**
     * Each open recorder has its own subscription on the shared bus, and the filter decides which
     * one sends an event. For example, with recorders "A" and "B" subscribed, an event whose
     * camera DVR id and recorder id are both "A" passes only A's filter. An event without a camera
     * falls back to the stored global DVR's id.
     */
    private fun observeWebRTCEvents(recorderId: String) {
        Timber.tag(WEB_RTC_TAG).d("Observing webRTCEvents from now on! $recorderId")
        compositeDisposable.add(WebRTCEventBus.BUS.filter {
            Timber.tag(WEB_RTC_TAG)
                    .d("WCH Event ${it.eventType} DVR: ${it.cameraDevice?.dvr}, recorderId: ${it.recorderId}")

            val receivedRecorderId =
				it.cameraDevice?.dvr?.id ?: UserPreferencesHelper.retrieveGlobalDVR(context).id

            val passed = receivedRecorderId == recorderId && recorderId == it.recorderId

            if (passed) {
                Timber.tag(WEB_RTC_TAG)
                        .d("WCH Passing event ${it.eventType} recorderId: $recorderId, eventRecorderId: $receivedRecorderId")
            }

            passed
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe({ webRTCEvent ->

            when (webRTCEvent.eventType) {
                // Live requests and every type routed through the two-argument handleEvent send
                // with the default header flag. Logout, channel details, stream changes and PTZ
                // commands send without it: stream changes use client id 17, PTZ commands use 19,
                // and the rest use 1. Unlisted types are ignored.
                WebRTCEventType.LOGOUT -> {
                    handleEvent(webRTCEvent, false, 1, webRTCEvent.webRTCChannelId, recorderId)
                }
                WebRTCEventType.INFO -> {
                    handleEvent(webRTCEvent, recorderId)
                }
                WebRTCEventType.GET_CHANNEL_DETAILS -> {
                    resumeTraffic()
                    handleEvent(webRTCEvent, false, 1, extractChannelId(webRTCEvent), recorderId)
                }
                WebRTCEventType.CREATE_LIVE_REQUEST -> {
                    resumeTraffic()
                    handleEvent(webRTCEvent, true, 1, extractChannelId(webRTCEvent), recorderId)
                }
                WebRTCEventType.CREATE_ARCHIVE_REQUEST -> {
                    handleEvent(webRTCEvent, recorderId)
                }
                WebRTCEventType.CREATE_RECORD_COVERAGE_REQUEST -> {
                    handleEvent(webRTCEvent, recorderId)
                }
                // Ends the authentication window, so a later data channel close is no longer
                // treated as an authentication failure.
                WebRTCEventType.PEER_STREAM -> {
                    authenticationOngoing.set(false)
                    handleEvent(webRTCEvent, recorderId)
                }

                WebRTCEventType.MODIFY_STREAM_REQUEST -> {
                    resumeTraffic()
                    handleEvent(webRTCEvent, false, 17, extractChannelId(webRTCEvent), recorderId)
                }

                WebRTCEventType.PTZ_TAKE_CONTROL -> {
                    handleEvent(webRTCEvent, false, 19, extractChannelId(webRTCEvent), recorderId)
                }
                WebRTCEventType.PTZ_RELEASE_CONTROL -> {
                    resumeTraffic()
                    handleEvent(webRTCEvent, false, 19, extractChannelId(webRTCEvent), recorderId)
                }
                WebRTCEventType.PTZ_MOVE -> {
                    resumeTraffic()
                    handleEvent(webRTCEvent, false, 19, extractChannelId(webRTCEvent), recorderId)
                }
                else -> {
                }
            }
        }, { t -> WebRtcEventsErrorLogger(t) }))
    }

    /**
     * Short form: allows traffic, then sends with the default header flag, client id 1 and the
     * event's resolved channel id.
     */
    private fun handleEvent(webRTCEvent: WebRTCEvent, recorderId: String) {
        resumeTraffic()
        handleEvent(webRTCEvent,
				clientId = 1,
				channelId = extractChannelId(webRTCEvent),
				recorderId = recorderId)
    }

    private fun extractChannelId(webRTCEvent: WebRTCEvent): Int {

        // If we have a camera device for the event's wChannelId keep its id, otherwise take it from the event
        return cameraDevicesMap[webRTCEvent.webRTCChannelId]?.webRTCChannelId ?: webRTCEvent.webRTCChannelId
    }

    /**
     * Sends the event's first request string over the recorder's data channel; with no stored
     * channel it only logs. The send runs on the io scheduler inside compositeDisposable, so
     * stopEventSubscription also cancels sends that have not run yet. The request array must not
     * be empty, because its first element is read for the log line.
     */
    private fun handleEvent(
		webRTCEvent: WebRTCEvent,
		useDefaultFlag: Boolean = true,
		clientId: Int = 1,
		channelId: Int = 67,
		recorderId: String
    ) {

        Timber.tag(WEB_RTC_TAG)
                .d(String.format(mode.toString() + " - Handling event ${webRTCEvent.eventType} of dvr id $recorderId.\ncId: $clientId, chId: $channelId\nrequest is: ${webRTCEvent.request.first()}"))

        val dataChannel = dataChannelMap[recorderId]
        if (dataChannel != null) {
            compositeDisposable.add(sendDataOverDataChannel(getResponseHandler(recorderId),
					dataChannel,
					webRTCEvent.request.first(),
					useDefaultFlag = useDefaultFlag,
					clientId = clientId,
					channelId = channelId).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
					.subscribe({ success -> WebRtcStatusLogger(webRTCEvent)(success) },
							{ t -> WebRtcSubscribeErrorLogger(webRTCEvent)(t) }))
        } else {
            Timber.w("Data channel was null!")
        }
    }

    /**
     * Resets the stored ICE state to FAILED and the remote-description flag to false before
     * polling, so the first check does not read a previous connection's values.
     * IceConnectionStateChecker then runs on the main thread one second after subscription and
     * every three seconds after that.
     */
    private fun observeICEConnectionState(recorderId: String) {

        UserPreferencesHelper.persistLastIceConnectionState(PeerConnection.IceConnectionState.FAILED,
				context)
        UserPreferencesHelper.persistRemoteDescriptionSetupStatus(false, recorderId, context)

        iceCompositeDisposable.add(Observable.interval(1000, 3000, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
					IceConnectionStateChecker("[Classic_OBSERVER]", recorderId, this)(it)
				}, { IceConnectionErrorLogger(it) }))
    }

    /**
     * fromCallable means nothing is sent until subscription, and the emitted value is the result
     * of DataChannel.send. For example, a 20-byte request gives a 32-byte packet with the request
     * starting at index 12.
     */
    private fun sendDataOverDataChannel(
		responseHandler: WebRTCResponseHandler,
		dataChannel: DataChannel,
		request: String,
		useDefaultFlag: Boolean = true,
		clientId: Int = 1,
		channelId: Int = 67
    ): Observable<Boolean> = Observable.fromCallable {
        // 12-byte header followed by the UTF-8 encoded request
        val requestBytes = request.toByteArray(Charsets.UTF_8)
        val packet = ByteArray(requestBytes.size + 2 + 2 + 2 + 2 + 4)
        val header = responseHandler.getRawHeader(useDefaultFlag, clientId = clientId, channelId = channelId)
        header.copyInto(packet, 0, 0, header.size)
        requestBytes.copyInto(packet, 12, 0, requestBytes.size)
        responseHandler.printHeader(packet, "SENDING")
        dataChannel.send(DataChannel.Buffer(ByteBuffer.wrap(packet), true))
    }

    /**
     * Sends an acknowledgement only for a packet with payload beyond its 12-byte header and a
     * known content length. The ACK is the header alone, addressed back to the client and channel
     * read from bytes 5 and 4 of the received packet.
     */
    private fun sendACK(
		responseHandler: WebRTCResponseHandler,
		byteArray: ByteArray,
		dataChannel: DataChannel?,
		previousResponseContentLength: Int?
    ): Boolean {
        val payloadLength = byteArray.size - 12
        if (payloadLength > 0 && previousResponseContentLength != null) {
            // ByteBuffer writes big-endian by default, so putInt already lays the bytes out most
            // significant first; a length of 300, for example, becomes 00 00 01 2C.
            val lengthBuffer = ByteBuffer.allocate(4)
            lengthBuffer.putInt(previousResponseContentLength)
            lengthBuffer.order(ByteOrder.BIG_ENDIAN)
            val lengthBytes = lengthBuffer.array()
            val channelId = getChannelId(byteArray)
            val header = responseHandler.getRawHeader(clientId = getClientId(byteArray), channelId = channelId)
            // The ACK carries the previous response's content length in header bytes 8..11
            header[8] = lengthBytes[0]
            header[9] = lengthBytes[1]
            header[10] = lengthBytes[2]
            header[11] = lengthBytes[3]
            val ackBuffer = DataChannel.Buffer(ByteBuffer.wrap(header), true)
            return dataChannel?.send(ackBuffer) == true
        }
        Timber.w("ACK not sent, content length null! $previousResponseContentLength")
        return false
    }

    /**
     * Sends a header built with the close flag for the channel. With no stored response handler an
     * empty buffer is sent instead, and with no data channel the result is false.
     */
    private fun sendStreamClose(channelId: Int, recorderId: String): Boolean {
        val header = webRTCResponseHandlerMap[recorderId]?.getRawHeader(close = true, channelId = channelId)
				?: ByteArray(0)
        webRTCResponseHandlerMap[recorderId]?.printHeader(header, "CLOSING")
        val closeBuffer = DataChannel.Buffer(ByteBuffer.wrap(header), true)
        return dataChannelMap[recorderId]?.send(closeBuffer) == true
    }

    /**
     * Copies the field into a local so the null check still holds for the call. Without a socket,
     * it stops every subscription instead of parsing the message.
     */
    @Throws(JSONException::class)
    override fun receiveJsonRPCSMS(sms: String, recorderId: String) {
        val webSocket = this.webSocket
        if (webSocket != null) {
            signallingMessagesHelper.parseReceivedSMS(sms, webSocket,
					peerConnectionMap[recorderId],
					peerConnectionSDPObserverMap[recorderId], recorderId)
        } else {
            stopEventSubscription()
            Timber.tag(WEB_RTC_TAG).e("receiveJsonRPCSMS: web socket is null")
        }
    }

    /**
     * Every 200 ms it passes the tick to SignallingEventPoller and sends the text of each event
     * that comes back over the socket, when a socket is set. Events are passed downstream and
     * logged whether or not they were sent.
     */
    private fun observeSignallingEvents() {

        compositeDisposable.add(Observable.interval(200, 200, TimeUnit.MILLISECONDS)
				.flatMap(SignallingEventPoller).map { signallingEvent ->

					webSocket?.let {

						val request = signallingEvent.toString()
						val state = it.send(request)
						Timber.tag(WEB_RTC_TAG).i("[Classic] Request status: $state")
					}
					signallingEvent
				}.observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
					SignallingEventLogger(it)
				}, { throwable ->
					SignallingErrorLogger(throwable)
				}))

    }
}
