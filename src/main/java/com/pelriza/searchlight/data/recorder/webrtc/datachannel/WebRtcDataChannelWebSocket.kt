/*
 * Adapts a WebRTC peer connection's data channel to the FlowWebSocket interface so that stream
 * bytes arrive as a flow of messages. open() watches the peer connection state, and once it
 * reports Opened with a data channel handler, doOpen sends a stream request built from the URI's
 * path and host. The first data chunk moves the socket from Opening to Opened and creates a
 * bounded message channel. Chunks received while opening or open go to a QADP frame extractor,
 * whose frames are pushed into that channel. Closing or failure, whether it comes from the caller,
 * the peer connection or the handler, runs doClose, which cancels the observer, the channel and
 * the request and resets the extractor.
 */
package com.pelriza.searchlight.data.recorder.webrtc.datachannel

import android.net.Uri
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.recorder.webrtc.createPeerStreamRequest
import com.pelriza.searchlight.data.recorder.webrtc.connection.WebRtcPeerConnection
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.qadp.QadpFramesExtractor
import com.pelriza.searchlight.util.log.Log
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow

class WebRtcDataChannelWebSocket(
    private val coroutineScope: CoroutineScope,
    private val uri: Uri,
    private val peerConnection: WebRtcPeerConnection,
    private val debug: Boolean,
    debugQadpParser: Boolean
) : FlowWebSocket {
    private val logTag = "WebRTC-WebSocket"

    private val _stateFlow = MutableStateFlow<FlowWebSocket.State>(FlowWebSocket.State.Closed)
    override val stateFlow: StateFlow<FlowWebSocket.State> = _stateFlow.asStateFlow()

    private var observePeerConnectionJob: Job? = null

    private var handler: WebRtcDataChannelHandler? = null
    private var request: WebRtcDataChannelHandler.Request? = null
    private var messageChannel: Channel<FlowWebSocket.Message>? = null
    private var messageFlow: Flow<FlowWebSocket.Message>? = null

    /**
     * While messageChannel is null, before the first chunk or after a close, trySend does nothing
     * and extracted frames are dropped.
     */
    private val framesExtractor = QadpFramesExtractor(debugQadpParser) {
        messageChannel?.trySend(FlowWebSocket.Message.DataMessage(it))
    }

    override fun open() {
        when (_stateFlow.value) {
            is FlowWebSocket.State.Closed, is FlowWebSocket.State.Closing, is FlowWebSocket.State.Failure -> {
                _stateFlow.value = FlowWebSocket.State.Opening
                // This observer keeps running after the socket opens, so a later peer Closed or
                // Failure turns the socket into Failure.
                observePeerConnectionJob = peerConnection.stateFlow.onEach { state ->
                    when (state) {
                        ConnectionState.Closed -> onFailure(ConnectException("Peer connection closed"))
                        ConnectionState.Opening -> {
                            // Ignore
                        }

                        is ConnectionState.Opened -> {
                            doOpen(state.value)
                        }

                        is ConnectionState.Closing -> {
                            // Ignore
                        }

                        is ConnectionState.Failure -> {
                            onFailure(ConnectException("Peer connection failure: ${state.error}"))
                        }
                    }
                }.launchIn(coroutineScope)
            }

            FlowWebSocket.State.Opening, is FlowWebSocket.State.Opened -> {
                // Ignore, already opening or opened
            }
        }
    }

    private fun doOpen(handler: WebRtcDataChannelHandler) {
        // requireNotNull throws IllegalArgumentException if the URI has no path or no host.
        val req = createPeerStreamRequest(
            streamUrl = requireNotNull(uri.path),
            host = requireNotNull(uri.host)
        )
        val request = WebRtcDataChannelHandler.Request.Stream(
            data = req.toByteArray(Charsets.UTF_8),
            handleData = { data ->
                val state = _stateFlow.value

                when (state) {
                    FlowWebSocket.State.Closed -> {
                        // Ignore frame
                    }

                    // The state stays Opening until the first chunk arrives. onOpen runs before
                    // onMessage so the channel exists when that chunk's frames are extracted, and
                    // they are not dropped.
                    FlowWebSocket.State.Opening -> {
                        onOpen()
                        onMessage(data)
                    }

                    is FlowWebSocket.State.Failure -> {
                        // Ignore frame
                    }

                    FlowWebSocket.State.Closing,
                        is FlowWebSocket.State.Opened -> {
                        onMessage(data)
                    }
                }
            },
            handleClose = { throwable ->
                if (throwable != null) {
                    // A non-null throwable from the handler becomes Failure, and a null one is a
                    // normal close.
                    onFailure(throwable)
                } else {
                    onClose()
                }
            }
        )
        // Kept so that doClose can cancel this exact request on the same handler.
        this.request = request
        this.handler = handler

        handler.sendRequest(request)
    }

    override fun close() {
        when (_stateFlow.value) {
            FlowWebSocket.State.Closed, FlowWebSocket.State.Closing -> {
                // Ignore, already closing or closed
            }

            FlowWebSocket.State.Opening, is FlowWebSocket.State.Opened -> {
                onClose()
            }

            is FlowWebSocket.State.Failure -> {
                _stateFlow.value = FlowWebSocket.State.Closed
            }
        }
    }

    private fun onOpen() {
        // Holds at most 32 messages. When the collector falls behind, the oldest queued message is
        // discarded. Losses are logged only while the state is Opened, so messages discarded by
        // cancel() inside onClose, which sets Closing first, are not reported.
        messageChannel = Channel(
            capacity = 32,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
            onUndeliveredElement = { message ->
                if (stateFlow.value is FlowWebSocket.State.Opened) {
                    if (message is FlowWebSocket.Message.DataMessage) {
                        Log.e(logTag, "lost data message: ${message.byteArray.size}")

                    } else if (message is FlowWebSocket.Message.StringMessage) {
                        Log.e(logTag, "lost text message: ${message.text}")
                    }
                }
            }
        )
        // receiveAsFlow hands each message to only one collector, even if several collect the
        // flow.
        messageFlow = messageChannel!!.receiveAsFlow()

        _stateFlow.value = FlowWebSocket.State.Opened(messageFlow!!)
    }

    private fun onClose() {
        _stateFlow.value = FlowWebSocket.State.Closing
        doClose()

        // Collectors can see Closing only between these two assignments.
        _stateFlow.value = FlowWebSocket.State.Closed
    }

    private fun onFailure(throwable: Throwable) {
        // Cleanup runs before Failure is published, so observers of Failure see the resources
        // already released.
        doClose()

        _stateFlow.value = FlowWebSocket.State.Failure(throwable)
    }

    private fun doClose() {
        // Stops peer-state changes from driving this socket after it has closed or failed.
        observePeerConnectionJob?.cancel()
        observePeerConnectionJob = null

        if (messageChannel != null) {
            messageChannel!!.cancel()
            messageChannel = null
        }

        if (request != null) {
            handler?.cancel(request!!)
            request = null
        }
        handler = null
        // Drops partial frame bytes so they do not join data from the next open.
        framesExtractor.reset()
    }

    override fun send(message: FlowWebSocket.Message): Boolean {
        // Outgoing messages are not supported, and send always reports that nothing was sent.
        return false
    }

    private fun onMessage(byteArray: ByteArray) {
        framesExtractor.append(byteArray)
    }
}
