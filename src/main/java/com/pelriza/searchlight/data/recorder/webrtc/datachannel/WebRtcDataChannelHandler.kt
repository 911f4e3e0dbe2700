package com.pelriza.searchlight.data.recorder.webrtc.datachannel

import com.pelriza.searchlight.util.bytestream.ResizableByteArray
import com.pelriza.searchlight.util.log.Log
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import org.webrtc.DataChannel

/**
 * Multiplexes request/response streams over one WebRTC data channel; each request gets its own
 * stream id and replies are routed back to its handler by that id.
 */
class WebRtcDataChannelHandler(
    private val dataChannel: DataChannel,
    private val debug: Boolean,
) {
    companion object {
        /**
         * Shared by every handler instance and stepped by 2, so ids stay odd (1, 3, 5, ...); it is
         * read and bumped under the companion's lock and wraps back to 1 past the 16-bit wire range.
         */
        private var nextStreamId = 1
    }

    private var state: DataChannel.State? = dataChannel.state()
    private val logTag = "WebRTC-DataChannel"
    private val requestQueue = LinkedList<Request>()
    private val requestMap = mutableMapOf<Int, Request>()

    val label: String = dataChannel.label() ?: ""

    init {
        dataChannel.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                synchronized(requestQueue) {
                    state = dataChannel.state()
                }
                Log.d(logTag, "onStateChange: $state")
                // Process pending requests when data channel is opened
                when (state) {
                    DataChannel.State.OPEN -> {
                        executePendingRequests()
                    }
                    DataChannel.State.CONNECTING -> {
                        // do nothing
                    }
                    else -> {
                        // cancel/close all requests when the underline data channel is in any other state
                        close(EOFException("WebRTC data channel closed"))
                    }
                }
            }

            override fun onBufferedAmountChange(previousAmount: Long) {
                // Not implemented on our end
            }

            override fun onMessage(buffer: DataChannel.Buffer?) {
                val message = buffer?.data.parseWebRtcDataChannelMessage() ?: return
                // Data for a stream with no live request (cancelled or already finished) goes to
                // CloseStreamHandler, whose ack carries FLAG_STREAM_CLOSE so the peer stops
                // sending on it.
                val requestHandler = synchronized(requestMap) { requestMap[message.streamId]?.handler } ?: CloseStreamHandler
                val close = (message.flags and WebRtcDataChannelMessage.FLAG_STREAM_CLOSE) != 0
                    || (message.flags and WebRtcDataChannelMessage.FLAG_STREAM_FINISH) != 0
                // Either flag ends the stream; the entry is removed before the handler runs, so a
                // later message on this id falls to CloseStreamHandler.
                if (close) {
                    // The stream is finished or closed; forget the request.
                    synchronized(requestMap) {
                        requestMap.remove(message.streamId)
                    }
                }
                // A frame without payload is a bare acknowledgement; it may still carry a finish
                // or close flag.
                if (message.data == null) {
                    // Acknowledge
                    requestHandler.onAck(message.ackBytes, close)
                } else {
                    val data = requireNotNull(message.data)
                    // Every data frame is acked with its payload size before the handler runs, so
                    // a handler that throws still leaves the peer acknowledged.
                    sendAck(
                        flags = requestHandler.ackFlags or if (close) WebRtcDataChannelMessage.FLAG_STREAM_CLOSE else WebRtcDataChannelMessage.FLAG_DEFAULT,
                        streamId = message.streamId,
                        ackBytes = data.size
                    )
                    try {
                        // Client may fail to process the data; don't let the failure escape the message callback.
                        requestHandler.onData(data, close)
                    } catch (e: Throwable) {
                        Log.w(logTag, e)
                    }
                }
            }

            private fun sendAck(flags: Int, streamId: Int, ackBytes: Int) : Boolean {
                val msg = WebRtcDataChannelMessage(
                    flags = flags,
                    streamId = streamId,
                    ackBytes = ackBytes
                )
                // Serialize and send the acknowledgement
                return dataChannel.send(DataChannel.Buffer(with(msg) {
                    // Header is 12 bytes: four big-endian shorts (magic, flags, streamId,
                    // windowSize) plus an int ackBytes; payload follows.
                    val buffer = ByteBuffer.allocate(12 + (data?.size ?: 0)).apply {
                        // mark() before writing and reset() after return the position to 0, so the
                        // whole frame is sent rather than the empty remainder.
                        mark()
                        order(ByteOrder.BIG_ENDIAN)
                        putShort(this@with.magic.toShort())
                        putShort(this@with.flags.toShort())
                        // Only the low 16 bits of the stream id go on the wire; ids above 65535
                        // wrap.
                        putShort(this@with.streamId.toShort())
                        putShort(this@with.windowSize.toShort())
                        putInt(this@with.ackBytes)
                        data?.let {
                            put(it)
                        }
                        reset()
                    }
                    buffer
                }, true))
            }
        })
    }

    /**
     * Send request which is handled with specified callbacks.
     * @return false if the data channel is closed or the send failed, true otherwise.
     */
    fun sendRequest(request: Request) : Boolean {
        Log.v(logTag, "sendRequest: state=$state")
        // Requests made while CONNECTING are queued and sent in order once the channel reports
        // OPEN.
        return when (state) {
            DataChannel.State.CONNECTING -> {
                // Data channel is not yet ready. queue the request.
                val queued = synchronized(requestQueue) {
                    (state == DataChannel.State.CONNECTING).also { if (it) queueRequest(request) }
                }
                if (queued) true else sendRequest(request)
            }
            DataChannel.State.CLOSING,
            DataChannel.State.CLOSED, null -> {
                // Data channel is closed or closing. No more request is allowed.
                false
            }
            else -> {
                // Data channel is ready to send
                val streamId = synchronized(Companion) {
                    nextStreamId.also {
                        nextStreamId += 2
                        if (nextStreamId > 0xFFFF) nextStreamId = 1
                    }
                }
                synchronized(requestMap) {
                    requestMap[streamId] = request
                }
                sendMessage(
                    data = request.data,
                    flags = if (request is Request.Single) {
                        WebRtcDataChannelMessage.FLAG_STREAM_CREATE_OR_RESET or WebRtcDataChannelMessage.FLAG_STREAM_FINISH
                    } else {
                        WebRtcDataChannelMessage.FLAG_STREAM_CREATE_OR_RESET
                    },
                    streamId = streamId
                )
            }
        }
    }

    private fun sendMessage(data: ByteArray, flags: Int, streamId: Int) : Boolean {
        val message = WebRtcDataChannelMessage(
            flags = flags,
            streamId = streamId,
            ackBytes = 0,
            data = data
        )
        return dataChannel.send(DataChannel.Buffer(with(message) {
            val buffer = ByteBuffer.allocate(12 + (message.data?.size ?: 0)).apply {
                mark()
                order(ByteOrder.BIG_ENDIAN)
                putShort(this@with.magic.toShort())
                putShort(this@with.flags.toShort())
                putShort(this@with.streamId.toShort())
                putShort(this@with.windowSize.toShort())
                putInt(this@with.ackBytes)
                message.data?.let {
                    put(it)
                }
                reset()
            }
            buffer
        }, true))
    }

    private fun queueRequest(request: Request) {
        synchronized(requestQueue) {
            requestQueue.addLast(request)
        }
    }

    /**
     * Each queued request is taken out under the lock but sent outside it; sendRequest runs again
     * with the current state, so it may queue again or be refused.
     */
    private fun executePendingRequests() {
        while (true) {
            val request = synchronized(requestQueue) {
                requestQueue.peekFirst()?.also {
                    requestQueue.removeFirst()
                }
            } ?: break
            sendRequest(request)
        }
    }

    /**
     * Only drops the routing entry; nothing is sent, so later frames on that stream are answered
     * with a close ack.
     */
    fun cancel(request: Request) {
        Log.v(logTag, "cancel: request=${request::class.simpleName}")
        synchronized(requestMap) {
            requestMap.filter { it.value == request }.forEach {
                requestMap.remove(it.key)
            }
        }
    }

    fun dispose() {
        Log.v(logTag, "dispose")
        close(null)
        dataChannel.unregisterObserver()
    }

    /**
     * Handlers of both queued and in-flight requests get onClose with the cause (null on dispose),
     * and both collections are then emptied.
     */
    private fun close(cause: Throwable?) {
        Log.v(logTag, "close: pendingRequests: ${requestMap.size} + ${requestQueue.size} queued ")
        synchronized(requestQueue) {
            requestQueue.forEach { request ->
                request.handler.onClose(cause)
            }
            requestQueue.clear()
        }
        synchronized(requestMap) {
            requestMap.values.forEach { request ->
                request.handler.onClose(cause)
            }
            requestMap.clear()
        }
    }

    sealed class Request(internal val handler: RequestHandler) {
        abstract val data: ByteArray

        /**
         * Send a single request which responds a single Data
         */
        class Single(
            override val data: ByteArray,
            onData: (data: ByteArray) -> Unit,
            onClose: (cause: Throwable?) -> Unit
        ) : Request(SingleRequestHandler(onData, onClose))

        /**
         * Send a single request which responds a stream of Data
         */
        class Stream(
            override val data: ByteArray,
            handleData: (data: ByteArray) -> Unit,
            handleClose: (cause: Throwable?) -> Unit
        ) : Request(StreamRequestHandler(handleData, handleClose))
    }

    interface RequestHandler {
        val ackFlags: Int
        fun onData(data: ByteArray, finish: Boolean)
        fun onAck(ackBytes: Int, finish: Boolean)

        /**
         * Called when the request is closed; does nothing by default.
         */
        fun onClose(cause: Throwable?) {}
    }

    private object CloseStreamHandler : RequestHandler {
        override val ackFlags: Int = WebRtcDataChannelMessage.FLAG_STREAM_CLOSE
        override fun onData(data: ByteArray, finish: Boolean) {}
        override fun onAck(ackBytes: Int, finish: Boolean) {}
    }

    /**
     * Buffer Data content for a specified request and returns that data
     */
    class SingleRequestHandler(private val handleData: (data: ByteArray) -> Unit, private val handleCancel: (cause: Throwable?) -> Unit) : RequestHandler {
        private val buffer = ResizableByteArray(4 * 1024)

        override var ackFlags: Int = WebRtcDataChannelMessage.FLAG_DEFAULT
            private set

        /**
         * Chunks build up until the finishing frame, then the whole reply is handed over once as a
         * copy trimmed to the bytes written.
         */
        override fun onData(data: ByteArray, finish: Boolean) {
            buffer.append(data)
            // Send data back to the consumer
            if (finish) {
                handleData(buffer.bytes.copyOfRange(0, buffer.size))
            }
        }
        /**
         * A finish carried by a bare ack delivers whatever has built up, which may be empty.
         */
        override fun onAck(ackBytes: Int, finish: Boolean) {
            if (finish) {
                handleData(buffer.bytes.copyOfRange(0, buffer.size))
            }
        }

        override fun onClose(cause: Throwable?) {
            // Propagate the close cause to the consumer
            handleCancel(cause)
        }
    }

    class StreamRequestHandler(private val handleData: (data: ByteArray) -> Unit, private val handleCancel: (cause: Throwable?) -> Unit) : RequestHandler {
        override var ackFlags = WebRtcDataChannelMessage.FLAG_DEFAULT
        /**
         * On the finishing frame the last chunk is delivered first, then handleCancel(null) marks
         * a normal end.
         */
        override fun onData(data: ByteArray, finish: Boolean) {
            // Try handling the data first; when the stream finishes, handleCancel is called with a null value.
            handleData(data)
            if (finish) {
                handleCancel(null)
            }
        }

        override fun onAck(ackBytes: Int, finish: Boolean) {
            if (finish) {
                handleCancel(null)
            }
        }

        /**
         * Close the stream, passing the close cause to the client.
         */
        override fun onClose(cause: Throwable?) = handleCancel(cause)
    }
}
