/*
 * Wraps an OkHttp WebSocket so callers see its lifecycle as a StateFlow and its incoming messages
 * as a Flow. Calling open sets the state to Opening, builds a fresh client and request, and hands
 * the connection to a listener. That listener moves the state through Opened, Closing, Closed or
 * Failure. On each open, the listener creates a new bounded channel and publishes it as the
 * message flow inside State.Opened. It cancels that channel when the socket closes or fails.
 * Calling close and send act on the socket stored by the most recent open, and both read the
 * shared state.
 */
package com.pelriza.searchlight.data.network.websocket

import android.net.Uri
import com.pelriza.searchlight.data.network.MarchHostnameVerifier
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.network.getLoggingLevel
import com.pelriza.searchlight.data.network.setupSslSocketFactory
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket.Message
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket.State
import com.pelriza.searchlight.util.log.Log
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString
import okio.ByteString.Companion.toByteString

class OkHttpFlowWebSocket(
    private val uri: Uri,
    private val headers: () -> Map<String, String> = { emptyMap() },
    private val buildOkHttpClient: OkHttpClient.Builder.() -> OkHttpClient.Builder,
    private val selfSignedCertificateHandler: SelfSignedCertificateHandler,
    private val certificateKey: String,
    private val debug: Boolean = false,
) : FlowWebSocket {

    internal val logTag = "OkHttpFlowWebSocket"

    // Starts as Closed; only the listener callbacks, open and close write it.
    private val _stateFlow = MutableStateFlow<State>(State.Closed)
    override val stateFlow: StateFlow<State> = _stateFlow.asStateFlow()

    // Holds the socket from the latest open; close sets it back to null, after which send returns
    // false.
    private var webSocket: WebSocket? = null

    private val listener: WebSocketListener = object : WebSocketListener() {

        // Each connection gets its own channel, so text or binary frames that arrive before onOpen
        // or after cancelFlow are dropped by the safe call.
        private var messageChannel: Channel<Message>? = null
        private var messageFlow: Flow<Message>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(logTag, "onOpen: uri=$uri response=$response")
            _stateFlow.value = State.Opened(createFlow())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            messageChannel?.trySend(Message.StringMessage(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            messageChannel?.trySend(Message.DataMessage(bytes.toByteArray()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            _stateFlow.value = State.Closing
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(logTag, "onClosed: uri=$uri code=$code reason=$reason")
            cancelFlow()
            _stateFlow.value = State.Closed
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d(logTag, "onFailure: uri=$uri response=$response", t)
            // If the handler accepts the certificate failure, it returns true and the whole open
            // runs again. In that case the state goes to Opening rather than Failure.
            if (selfSignedCertificateHandler.handleException(t, certificateKey)) {
                // certificate approved: try again
                open()
            } else {
                cancelFlow()
                _stateFlow.value = State.Failure(t)
            }
        }

        private fun createFlow(): Flow<Message> {
            // With 32 slots and DROP_OLDEST, a 33rd unread message evicts the first one rather
            // than blocking OkHttp's reader thread. The callback below logs discarded messages
            // only while the state is Opened.
            val newChannel = Channel<Message>(
                capacity = 32,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            ) {
                if (stateFlow.value is State.Opened) {
                    when (it) {
                        is Message.DataMessage -> Log.e(logTag, "lost data message: ${it.byteArray.size}")
                        is Message.StringMessage -> Log.e(logTag, "lost text message: ${it.text}")
                    }
                }
            }
            messageChannel = newChannel
            return newChannel.receiveAsFlow()
                .also { messageFlow = it }
        }

        private fun cancelFlow() {
            // Cancelling ends the collector's flow and throws away any messages still buffered.
            messageChannel?.cancel()
            messageChannel = null
            messageFlow = null
        }
    }

    override fun open() {
        Log.d(logTag, "opening: uri=$uri")
        try {
            // Set first so that a close call made during the handshake takes the branch that
            // closes the socket.
            _stateFlow.value = State.Opening

            val request = Request.Builder()
                .url(uri.toString())
                .apply {
                    headers().forEach { (key, value) ->
                        header(key, value)
                    }
                }
                .build()

            // The caller's builder customisation runs after the logging interceptor, but before
            // the SSL socket factory and hostname verifier, so those two settings win.
            val client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().apply { level = getLoggingLevel() })
                .buildOkHttpClient()
                .apply { selfSignedCertificateHandler.setupSslSocketFactory(this, certificateKey) }
                .hostnameVerifier(MarchHostnameVerifier())
                .build()

            // Each open builds its own client, so shutting down its dispatcher affects only this
            // connection. The dispatcher's threads can then exit once the enqueued work finishes.
            webSocket = client.newWebSocket(request, listener).also {
                // close the OkHttpClient dispatcher's background threads
                client.dispatcher.executorService.shutdown()
            }

            Log.d(logTag, "open: uri=$uri")

        } catch (e: Throwable) {
            Log.w(logTag, "open uri=$uri failed", e)
            // A failure while building the request or client is reported through the state instead
            // of being thrown to the caller.
            _stateFlow.value = State.Failure(e)
        }
    }

    override fun close() {
        val state = _stateFlow.value
        Log.d(logTag, "closing: uri=$uri state=$state")
        when {
            state == State.Closed || state == State.Closing -> {
                // already handled
            }
            state == State.Opening || state is State.Opened -> {
                // Code 1000 requests a normal closure. The state stays as it is until the
                // listener's onClosing and onClosed run.
                webSocket?.close(1000, null)
                webSocket = null
                // the listener's onClosed will take care of setting state
            }
            state is State.Failure -> {
                // After a failure there is no handshake left to wait for, so the socket is
                // cancelled and the state is set to Closed directly.
                webSocket?.cancel()
                webSocket = null
                _stateFlow.value = State.Closed
            }
        }
    }

    override fun send(message: Message): Boolean {
        // Returns false when there is no socket; otherwise it returns OkHttp's send result, which
        // can also be false.
        return webSocket?.let {
            when (message) {
                is Message.DataMessage -> it.send(message.byteArray.toByteString())
                is Message.StringMessage -> it.send(message.text)
            }
        } ?: false
    }
}
