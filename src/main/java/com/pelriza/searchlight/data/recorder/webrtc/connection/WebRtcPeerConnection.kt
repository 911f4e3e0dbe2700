/*
 * Manages one WebRTC data-channel connection to a recorder, using a WebSocket only for signalling.
 * open() sets Opening and opens the socket; once the socket reports Opened, a peer connection,
 * data channel and SDP offer are created, and incoming string messages are handed to the
 * signalling handler. When the peer connection reaches CONNECTED, the state becomes Opened with a
 * data channel handler and the socket is closed; on FAILED, or on an SDP failure, the state
 * becomes Failure and everything is torn down. The nullable fields are shared by all these paths,
 * and nulling them is what makes late callbacks return early.
 */
package com.pelriza.searchlight.data.recorder.webrtc.connection

import android.content.Context
import com.pelriza.searchlight.data.api.ces.WebRtcConfigurationProvider
import com.pelriza.searchlight.data.api.ces.WebRtcWebSocketFactory
import com.pelriza.searchlight.data.network.toConnectionError
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelHandler
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.RecorderAddress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A web real-time communication peer connection capable of opening and closing [stateFlow] of type [WebRtcDataChannelHandler].
 *
 * This is where WebRTC magic happens.
 *
 * @param debug True for logcat debug messages enabled, false otherwise.
 * @param debugDataChannel True for debug data channel messages enabled, false otherwise.
 * @constructor Creates a [WebRtcPeerConnection] object which connects to provided [recorder], using [webSocketFactory], [configurationProvider].
 */
class WebRtcPeerConnection(context: Context, private val coroutineScope: CoroutineScope, private val recorder: RecorderAddress, private val configurationProvider: WebRtcConfigurationProvider, webSocketFactory: WebRtcWebSocketFactory, internal val debug: Boolean, private val debugDataChannel: Boolean) {
    internal val logTag = "WebRTC-PeerConnection"
    private val _stateFlow = MutableStateFlow<ConnectionState<WebRtcDataChannelHandler>>(ConnectionState.Closed)
    val stateFlow = _stateFlow.asStateFlow()
    /**
     * Random per instance; it is sent with the offer and with every ICE candidate, so all
     * signalling from this connection carries the same id.
     */
    private val guid: String = UUID.randomUUID().toString()
    /**
     * The lambda reads webSocket only when it is invoked, so it can refer to a property that is
     * initialised further down.
     */
    private val signallingHandler = WebRtcSignallingHandler({ sms -> webSocket.send(FlowWebSocket.Message.StringMessage(sms)) }, this::onPeerConnectionFailed)

    private val webSocket = webSocketFactory.createWebRtcWebSocket()
    private var observeWebSocketJob: Job? = null
    private var observeWebSocketMessageJob: Job? = null
    /**
     * Maps peer-connection state changes to this class: only CONNECTED and FAILED cause any
     * action, while DISCONNECTED and every other state are ignored.
     */
    private val observer = WebRtcPeerConnectionObserver(recorder, guid, this::onIceCandidateReceived, {
        when (it) {
            PeerConnection.PeerConnectionState.CONNECTED -> onPeerConnectionSucceeded()
            PeerConnection.PeerConnectionState.FAILED -> onPeerConnectionFailed()
            PeerConnection.PeerConnectionState.DISCONNECTED -> Unit
            else -> Unit
        }
    }, debug)
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    private var dataChannelHandler: WebRtcDataChannelHandler? = null
    private var sdpObserver: SdpObserver? = null

    init {
        initializePeerConnectionFactory(context)
    }

    companion object {
        /**
         * The flag lives in the companion, so it applies to the whole process: only the first
         * instance's context is used to initialise the library.
         */
        private var isPeerConnectionFactoryInitialized: Boolean = false
        fun initializePeerConnectionFactory(context: Context) {
            if (isPeerConnectionFactoryInitialized) {
                return
            }
            val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(initializationOptions)
            isPeerConnectionFactoryInitialized = true
        }
    }

    /**
     * Starts opening a web real-time communication peer connection if it's not already Opening or Opened.
     */
    fun open() {
        // A new attempt starts from Closed, Closing or Failure; calls made while Opening or Opened
        // do nothing.
        val current = _stateFlow.value
        if (current is ConnectionState.Opening || current is ConnectionState.Opened) {
            return  // Already in process or open
        }
        doOpen()
    }

    /**
     * Closes the web real-time communication peer connection if it's Opening or Opened.
     */
    fun close() {
        // Only Opening or Opened trigger a full teardown. A Failure is just reset to Closed,
        // because the failure paths have already released or stopped what they started. Closed and
        // Closing are left as they are.
        val current = _stateFlow.value
        if (current !is ConnectionState.Opening && current !is ConnectionState.Opened) {
            if (current !is ConnectionState.Closing && current != ConnectionState.Closed) {
                when (current) {
                    is ConnectionState.Failure -> _stateFlow.value = ConnectionState.Closed
                    else -> Unit
                }
            }
        } else {
            doClose()
        }
    }

    private fun doOpen() {
        _stateFlow.value = ConnectionState.Opening
        openWebSocket()
    }

    /**
     * Runs once the signalling socket is open. If the factory cannot create a peer connection, the
     * factory is disposed at once and the state becomes Failure.
     */
    private fun openPeerConnection() {
        val factory = PeerConnectionFactory.builder()
            .createPeerConnectionFactory()
        val connection = factory.createPeerConnection(iceServers, observer)
        if (connection == null) {
            factory.dispose()
            _stateFlow.value = ConnectionState.Failure(ConnectionError.Connection)
            return
        }
        peerConnectionFactory = factory
        peerConnection = connection
        dataChannel = createDataChannel()
        sdpObserver = createPeerConnectionSDPObserver(recorder)
        // The offer is created asynchronously; its result arrives in the SDP observer's
        // onCreateSuccess.
        connection.createOffer(sdpObserver, MediaConstraints())
    }

    private fun openWebSocket() {
        webSocket.open()

        // Drives the connection from the socket's state.
        observeWebSocketJob = webSocket.stateFlow.onEach {
            when (it) {
                is FlowWebSocket.State.Failure -> {
                    // A socket failure only turns into a connection Failure while still Opening,
                    // so a socket error after the peer connection is Opened does not override that
                    // state.
                    if (_stateFlow.value == ConnectionState.Opening) {
                        _stateFlow.value = ConnectionState.Failure(it.error.toConnectionError())
                    }
                    // This cancels the very job that is collecting, which ends the observation.
                    stopObservingWebSocket()
                }
                FlowWebSocket.State.Closed -> stopObservingWebSocket()
                FlowWebSocket.State.Closing -> Unit
                FlowWebSocket.State.Opening -> Unit
                is FlowWebSocket.State.Opened -> {
                    // The peer connection is created before message collection starts, so
                    // onReceiveJsonRPCSms already sees a peer connection and an SDP observer.
                    openPeerConnection()
                    observeWebSocketMessageJob = it.messageFlow.onEach {
                        when (it) {
                            is FlowWebSocket.Message.StringMessage -> {
                                onReceiveJsonRPCSms(it.text)
                            }
                            is FlowWebSocket.Message.DataMessage -> Unit
                        }
                    }.launchIn(coroutineScope)
                }
            }
        }.launchIn(coroutineScope)
    }

    /**
     * Stops signalling first, then releases the data channel and the peer connection, and only
     * then publishes Closed.
     */
    private fun doClose() {
        closeWebSocket()
        disposeDataChannel()
        closePeerConnection()
        _stateFlow.value = ConnectionState.Closed
    }

    private fun closeWebSocket() {
        stopObservingWebSocket()
        webSocket.close()
    }

    private fun stopObservingWebSocket() {
        // The message job is cancelled before the state job, so no more messages reach the
        // signalling handler once observation stops.
        observeWebSocketMessageJob?.cancel()
        observeWebSocketMessageJob = null
        observeWebSocketJob?.cancel()
        observeWebSocketJob = null
    }

    private fun closePeerConnection() {
        // Shutdown runs on the IO dispatcher. close() is called, then the state is polled every 50
        // ms until it reports CLOSED, and only then are the connection and its factory disposed.
        // The factory is captured before the field is cleared.
        peerConnection?.let { pc ->
            val factory = peerConnectionFactory
            coroutineScope.launch(Dispatchers.IO) {
                pc.close()
                while (pc.connectionState() != PeerConnection.PeerConnectionState.CLOSED) {
                    delay(50)
                }
                pc.dispose()
                factory?.dispose()
            }
        }
        // The fields are cleared at once rather than after the background shutdown. Any callbacks
        // that arrive later then hit the null checks in onPeerConnectionSucceeded,
        // onPeerConnectionFailed and onReceiveJsonRPCSms and return.
        peerConnection = null
        peerConnectionFactory = null
        sdpObserver = null
    }

    private fun onPeerConnectionSucceeded() {
        // Ignores a CONNECTED event that arrives after teardown.
        peerConnection ?: return
        // The handler wraps the data channel made in openPeerConnection and is kept so that
        // disposeDataChannel can release it.
        _stateFlow.value = ConnectionState.Opened(WebRtcDataChannelHandler(requireNotNull(dataChannel), debugDataChannel).also {
            dataChannelHandler = it
        })
        // Once peers are connected, signalling is no longer needed, so the socket is closed while
        // the peer connection stays up.
        closeWebSocket()
    }

    private fun onPeerConnectionFailed() {
        // Reached from the peer-state observer, the signalling handler and SDP failures. Because
        // closePeerConnection nulls the field, a second call returns here instead of tearing down
        // twice.
        peerConnection ?: return
        _stateFlow.value = ConnectionState.Failure(ConnectionError.Connection)
        disposeDataChannel()
        closeWebSocket()
        closePeerConnection()
    }

    private fun createDataChannel(): DataChannel {
        // The label includes the recorder id, so each recorder gets its own channel name.
        val label = "data-channel-${recorder.id}"
        return requireNotNull(peerConnection).createDataChannel(label, DataChannel.Init().apply {
            // Uses a fixed channel id of 0 and the protocol string below.
            id = 0
            protocol = "mux.mn_webrtc.1"
        })
    }

    private fun disposeDataChannel() {
        // The handler is disposed before the channel it wraps; the channel is then closed before
        // it is disposed.
        dataChannelHandler?.dispose()
        dataChannelHandler = null
        dataChannel?.close()
        dataChannel?.dispose()
        dataChannel = null
    }

    /**
     * Parses the provided [smsMessage] and handles the relevant peer connection actions.
     *
     * @param smsMessage the received JSON RPC SMS message.
     */
    internal fun onReceiveJsonRPCSms(smsMessage: String) {
        // Messages are dropped when no peer connection or SDP observer exists, which covers both
        // before setup and after teardown.
        val pc = peerConnection ?: return
        val observer = sdpObserver ?: return
        signallingHandler.parseReceivedSMS(smsMessage, pc, observer)
    }

    /**
     * The IceServer list received from [WebRtcConfigurationProvider.webRtcConfiguration].
     */
    private val iceServers: List<PeerConnection.IceServer>
        get() = configurationProvider.webRtcConfiguration.iceConfig.map {
            // Rebuilt from the provider on each access, with one server per configured entry
            // holding its url, user and password.
            PeerConnection.IceServer(it.url, it.credentials.user, it.credentials.pass)
        }

    /**
     * Sends the [candidate] which represents an ICE (Interactive Connectivity Establishment)
     * candidate to the signalling handler.
     *
     * @param candidate the IceCandidate to be sent.
     */
    internal fun onIceCandidateReceived(candidate: IceCandidate) {
        // Forwards the locally gathered candidate, tagged with the recorder id and this
        // connection's guid.
        signallingHandler.onIceCandidateReceived(this.recorder.id.value, candidate, this.guid)
    }

    /**
     * The SDP (Session Description Protocol) object capable of listening to peer connection events
     * and notifying the signalling handler if an offer is received or ICE candidate retrieving failed.
     *
     * @param recorder The recorder to which the SDP is sent to.
     */
    private fun createPeerConnectionSDPObserver(recorder: RecorderAddress): SdpObserver = object : SdpObserver {
        // Only a non-null OFFER is used. It is set as the local description with this same
        // observer, so a failure to set it ends in onSetFailure. It is also sent through
        // signalling right away, without waiting for onSetSuccess.
        override fun onCreateSuccess(sdp: SessionDescription?) {
            val conf = configurationProvider.webRtcConfiguration
            val sdpType = sdp?.type
            if (sdp != null && sdpType == SessionDescription.Type.OFFER) {
                peerConnection?.setLocalDescription(this, sdp)
                signallingHandler.onOfferReceived(recorder.id.value, sdp.description, conf, guid)
            }
        }

        // Nothing needs to happen when a description is set successfully.
        override fun onSetSuccess() {
        }

        // A failure to create a description tears down the connection the same way as a FAILED
        // peer state.
        override fun onCreateFailure(error: String?) {
            onPeerConnectionFailed()
        }

        override fun onSetFailure(error: String?) {
            onPeerConnectionFailed()
        }
    }
}
