/*
 * Receives data-channel traffic for one recorder and turns each message into contract and handler
 * calls. onMessage first checks the contract's traffic gate, copies the bytes and derives channel
 * and client ids through the contract. It then acknowledges the message, signals stream closure
 * and hands off to handleMessage. handleMessage picks one handler by searching the decoded text
 * for response keywords, and treats unmatched messages as video frames. Along the way it writes
 * shared state on the contract: stream ready, archive mode and firstFrameReceived.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType

import org.webrtc.DataChannel

import timber.log.Timber

class DataChannelObserver(

        var responseHandler: WebRTCResponseHandler,
        var contract: DataChannelObserverContract,
        private val recorderId: String

) : DataChannel.Observer {

    override fun onBufferedAmountChange(l: Long) {
    }

    override fun onStateChange() {
        // The channel is fetched anew on each change, and a missing channel yields a null state,
        // which is still forwarded.
        val dataChannel = contract.dataChannel(recorderId)
        val state = dataChannel?.state()
        Timber.tag("WEB_RTC").d("onStateChange recorderId: $recorderId state: $state")
        contract.handleNewDataChannelState(state, recorderId)
    }

    override fun onMessage(buffer: DataChannel.Buffer?) {
        // While the contract blocks traffic, the message gets no ACK, no event and no dispatch.
        if (contract.trafficAllowed()) {

            // remaining() sizes the array to the unread bytes, and get() copies them while
            // advancing the buffer's position; a null buffer gives an empty array.
            val data = ByteArray(buffer?.data?.remaining() ?: 0)
            buffer?.data?.get(data)

            val channelId = contract.getChannelId(data)
            val clientId = contract.getClientId(data)

            if (channelId == 213) {
                Timber.tag("WEB_RTC").i("Close recorder session response for: " + recorderId)
            }

            // Close Stream Response
            if (isStreamClosed(data)) {
                // This byte test is separate from isCloseStreamResponse below, so one message can
                // trigger both streamClosed and the bus event.
                contract.streamClosed(channelId)
            }

            // Decoded as UTF-8 together with the header bytes, and this text is what handleMessage
            // searches.
            val response = String(data)
            val headerBytesToClip = 12
            // Payload length without the 12-byte header; for example, a 100-byte message gives 88,
            // and a message under 12 bytes gives a negative value.
            val responseBytes = data.size - headerBytesToClip
            responseHandler.printHeader(data)
            // Every allowed message is acknowledged before dispatch, including frames and close
            // responses.
            contract.sendACK(data, responseBytes, recorderId)

            if (contract.isCloseStreamResponse(data)) {
                Timber.tag("WEB_RTC").e("Close stream response! channelId: $channelId clientId: $clientId\nstring response: $response")
                VideoGridEventBus.BUS.onNext(VideoGridEvent(channelId, VideoGridEventType.STREAM_CLOSED, data, response, recorderId))
            }

            handleMessage(data, response, recorderId, channelId)
        } else {
            Timber.w("Traffic blocked!")
        }
    }

    /**
     * The first keyword found wins, so text holding both Set-Cookie and Fault goes to session
     * authorization. Text that matches no keyword is tried as a video frame last.
     */
    private fun handleMessage(bytes: ByteArray, stringResponse: String, recorderId: String, channelId: Int) {
        if (contract.getChannelId(bytes) == 213) {
            contract.onRecorderSessionLogout(recorderId)
        } else if (stringResponse.contains("Set-Cookie")) {
            // The stream stays not ready until a CreateLive, CreateArchive or GetRecordCoverage
            // response sets it ready again.
            contract.setIsStreamReady(false)
            responseHandler.onSessionAuthorized(bytes, stringResponse, contract.getCurrentCameraDevice(channelId))
        } else if (stringResponse.contains("GetChannelDetailsResponse")) {
            responseHandler.onGetChannelDetailsResponse(bytes, stringResponse, contract.getCurrentCameraDevice(channelId), contract.currentPlaybackRate)
        } else if (stringResponse.contains("GetChannelSectorDetailsResponse")) {
            responseHandler.onGetChannelDetailsResponse(bytes, stringResponse, contract.getCurrentCameraDevice(channelId), contract.currentPlaybackRate)
        } else if (stringResponse.contains("CreateLiveRequestResponse")) {
            contract.setIsArchive(false)
            contract.setIsStreamReady(true)
            responseHandler.onCreateLiveRequestResponse(bytes, stringResponse, contract.getCurrentCameraDevice(channelId))
        } else if (stringResponse.contains("CreateArchiveRequestResponse")) {
            contract.setIsArchive(true)
            contract.setIsStreamReady(true)
            responseHandler.onCreateArchiveRequestResponse(bytes, stringResponse, contract.getCurrentCameraDevice(channelId))
        } else if (stringResponse.contains("ModifyArchiveStreamResponse")) {
            responseHandler.onModifyArchiveRequestResponse(bytes, stringResponse)
        } else if (stringResponse.contains("PTZTakeControlResponse")) {
            responseHandler.onPTZTakeControlResponse(bytes, stringResponse, contract.connectionHelperCallback)
        } else if (stringResponse.contains("GetRecordCoverage")) {
            contract.setIsArchive(false)
            contract.setIsStreamReady(true)
            responseHandler.onCreateGetRecordCoverageResponse(bytes, stringResponse, contract.currentPlaybackRate, contract.getCurrentCameraDevice(channelId))
        } else if (stringResponse.contains("PTZMoveResponse")) {
            responseHandler.onPTZMoveResponse(bytes, stringResponse)
        } else if (stringResponse.contains("PTZReleaseControlResponse")) {
            responseHandler.onPTZReleaseControlResponse(bytes, stringResponse, contract.connectionHelperCallback)
        } else if (stringResponse.contains("Fault")) {
            Timber.tag("WEB_RTC").w("Fault response @ channel id: $channelId.\n$stringResponse")
            responseHandler.onFaultResponse(contract.getChannelId(bytes), bytes, stringResponse)
        } else if (responseHandler.isNotJustHeader(bytes)
                && (responseHandler.containsH264Header(bytes) > -1 || contract.firstFrameReceived)
        ) {
            // This observer never clears the flag, so after the first frame every later message
            // with more than a header is passed on as a frame.
            contract.firstFrameReceived = true
            responseHandler.onFrame(bytes, recorderId)
        } else {
            Timber.d("onMessage: got buffer with data size: %d", bytes.size)
            Timber.d("onMessage: not yet handled! %d", bytes.size)
            Timber.d("onMessage: string response is %s", stringResponse)
        }
    }

    private fun isStreamClosed(bytes: ByteArray): Boolean {
        return bytes[3] == 0x04.toByte()
    }
}
