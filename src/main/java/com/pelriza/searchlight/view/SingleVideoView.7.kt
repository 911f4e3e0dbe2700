package com.pelriza.searchlight.view

import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCRequestTemplates
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.WebSocket
import org.webrtc.DataChannel
import timber.log.Timber

class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {
    var contract: SingleVideoViewContract? = null
        private set
    private var connectionHelper: ConnectionHelper? = null
    private var controlsContract: SingleVideoControlsContract? = null
    private var position: Int = 0
    private var webSocket: WebSocket? = null
    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED

    private val connectionDisposable = CompositeDisposable()
    private val archiverUtils = ArchiverUtils()

    companion object {
        private var isArchive = AtomicBoolean(false)
    }

    private fun connectToCamera(keepAspectRatio: Boolean, direction: Int = 1, skipInit: Boolean = false, skipSetup: Boolean = false, whoCalls: String = "") {
        if (whoCalls.isNotEmpty()) Timber.d("connectToCamera called by: $whoCalls")

        connectionState = ConnectionState.CONNECTING

        // The stored camera counts only when the user picked its date; otherwise dateCamera stays
        // null and the grid's own camera values win.
        val chosenDateCamera = archiverUtils.retrieveCameraDevice(context, position)
        // A stored camera whose userChosenDate is false is treated as absent, so a date it carries
        // is ignored.
        val dateCamera = if (chosenDateCamera.userChosenDate) chosenDateCamera else null

        val currentWebRTCChannelId = VideoGridView.globalWebRTCChannelId
        val newWebRTCChannelId = getValidWebRTCChannelId()

        resetFlags()

        // The channel id is read before it is replaced, so the stream closed here is the previous
        // one; the new id is assigned only after the old stream is closed.
        WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(currentWebRTCChannelId, contract?.getCamera(position)?.dvr?.id.toString())

        contract?.getCamera(position)?.webRTCChannelId = newWebRTCChannelId
        dateCamera?.webRTCChannelId = newWebRTCChannelId

        // Which date to choose - user chosen date (from storage) or date passed via CameraDevice instance
        contract?.getCamera(position)?.let { camera ->
            contract?.getCamera(position)?.archiveDate =
                    if (dateCamera?.archiveDate == null) {
                        camera.archiveDate
                    } else {
                        dateCamera.archiveDate
                    }
            contract?.getCamera(position)?.userChosenDate = dateCamera?.userChosenDate ?: camera.userChosenDate
            contract?.updateCameraReferences(dateCamera ?: camera, true, "connectToCamera")
        }

        Timber.tag("WEB_RTC DIRECT").i("ConnectToCamera wChId: $newWebRTCChannelId, channelId: ${contract?.getCamera(position)?.channelId}")

        // The new channel id is taken off the ignore list before any connect path runs, so replies
        // on it are not dropped.
        WebRTCConnectionHelper.webRTCConnectionHelper.stopIgnoringChannel(newWebRTCChannelId)

        contract?.getCamera(position)?.let { camera ->
            if (camera.isReady) {
                val isDvrWebRTCCapable = isDVRWebRTCCapable(camera.dvr)

                if (!isDvrWebRTCCapable) init(keepAspectRatio)
                if (!camera.skipObservingEvents) observeVideoGridEvents(camera) else Timber.i("Skipped observing video grid events.")
                // skipObservingEvents suppresses grid event observation for exactly one connect;
                // it is cleared whatever its value was.
                camera.skipObservingEvents = false

                val webRTCConfig = UserPreferencesHelper.retrieveWebRTCConfig(context)
                Timber.d("Connecting to camera - (skipInit? $skipInit, trans? ${camera.archiveTransactionVideo}, skipSetup? $skipSetup)\n WebRTC config: $webRTCConfig, capable: $isDvrWebRTCCapable, date ${camera.archiveDate}")

                // Each branch returns a Disposable that joins connectionDisposable, so every
                // stream started here is released together with the others.
                connectionDisposable.add(
                        camera.archiveDate?.let {
                            // isArchive lives in the companion object, so it is shared by every
                            // SingleVideoView instance and reflects whichever view connected last.
                            isArchive.set(true)

                            if (isDvrWebRTCCapable) {
                                // For archive WebRTC, init runs only for transaction video and
                                // only when skipInit is false.
                                if (!skipInit && camera.archiveTransactionVideo) init(keepAspectRatio)
                                connectArchiveWebRTC(camera, skipSetup)
                            } else {
                                // The non-null assertion holds because this branch runs only
                                // inside archiveDate?.let.
                                connectArchive(camera, date = camera.archiveDate!!, direction = direction)
                            }
                        } ?: run {
                            isArchive.set(false)

                            if (isDvrWebRTCCapable) {
                                if (!skipInit) init(keepAspectRatio)
                                connectLiveWebRTC(camera)
                            } else {
                                connectLive(camera)
                            }
                        }
                )
            } else {
                Timber.w("Camera not ready!")
            }
        } ?: run {
            Timber.w("Camera device was null!")
        }
    }

    /**
     * With skipSetup true only the loader is shown; the packet, bitmap, overlay, time, FPS,
     * bitrate and audio observers are not subscribed again.
     */
    private fun setupConnection(camera: CameraDevice, skipSetup: Boolean = false) {
        showLoader()

        if (!skipSetup) {
            observeNewRawPacket(camera.channelId)
            observeNewBitmap()
            observeTextOverlay()
            observeTime()
            observeFPS()
            observeBitrate()
            setupAudioSupporting()
        }
    }

    private fun connectLive(camera: CameraDevice): Disposable =
            UserPreferencesHelper.retrieveCurrentStreamQuality(camera.channelId, context).let { streamQuality ->
                setupConnection(camera)

                // A live stream clears userChosenDate so a later reconnect does not go back to a
                // stored archive date.
                camera.userChosenDate = false

                // With no connectionHelper, an empty Observable is subscribed so callers still
                // receive a Disposable.
                connectionHelper?.let {
                    it.getLiveStream(camera.defaultFrameRequestType, streamQuality, camera)
                            .observeOn(Schedulers.io())
                            .subscribeOn(Schedulers.io())
                            .subscribe({ webSocket ->
                                context?.runOnUIThread { contract?.changeStreamType(true) }
                                this.webSocket = webSocket
                                Timber.i("Camera connection chain completed!")
                            }, { error ->
                                Timber.e(error, "Camera connection failed: ${camera.channelId}")
                            })
                } ?: Observable.empty<WebSocket>().subscribe()
            }

    /**
     * WebRTC work is driven through the event buses and not an Rx chain, so the Disposable
     * returned is from an empty Observable and cancels nothing.
     */
    private fun connectLiveWebRTC(cameraDevice: CameraDevice, skipSetup: Boolean = false): Disposable {
        Timber.d("CALLING: connectLiveWebRTC")

        setupConnection(cameraDevice, skipSetup)

        // A camera without its own dvr falls back to the global DVR from user preferences.
        val dvr = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        Timber.tag("WEB_RTC").d("connectLiveWebRTC - VSID: ${contract?.getCamera(position)?.videoSessionId}, DVR: ${contract?.getCamera(
                position)?.dvr}")

        context?.runOnUIThread { contract?.changeStreamType(false) }

        // An existing video session id means the device is already authenticated, so only channel
        // details are requested; without one, authentication is needed first.
        if (!contract?.getCamera(position)?.videoSessionId.isNullOrEmpty()) {
            Timber.tag("WEB_RTC").d("Triggering getChannelDetails from grid view: $dvr, wChId: ${contract?.getCamera(position)?.webRTCChannelId}")
            triggerGetChannelDetails(cameraDevice, dvr.id)
        } else {
            val dataChannel = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap[dvr.id]

            // Authentication is sent only over an open data channel; any other state, or no
            // channel for this DVR, triggers a re-authorization of the single view.
            if (dataChannel?.state() == DataChannel.State.OPEN) {
                authenticate(dvr.id)
            } else {
                Timber.tag("WEB_RTC").w("Re-Auth triggered. Trying to connect live WebRTC but data channel not open.")
                controlsContract?.reAuthorizeSingleVideo()
            }
        }

        return Observable.empty<WebSocket>().subscribe()
    }

    private fun triggerGetChannelDetails(cameraDevice: CameraDevice, recorderId: String) {
        // No response handler registered for this recorder leads to reAuthorizeFallback; a handler
        // returning null for the event sends nothing.
        WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[recorderId]?.let { webRTCHandler ->
            webRTCHandler.webRTCEvent(cameraDevice, cameraDevice.videoSessionId, cameraDevice.webRTCChannelId)?.let {
                WebRTCEventBus.BUS.onNext(it)
            }
        } ?: reAuthorizeFallback()
    }

    private fun authenticate(recorderId: String) {
        // The auth event observer for this recorder is reset before sending, so it is ready for
        // the new authentication reply.
        WebRTCConnectionHelper.webRTCConnectionHelper.resetAuthEventObserver(recorderId)
        UserPreferencesHelper.retrieveGlobalDVRs(context).forEach { dvr ->
            if (dvr.id == recorderId) {
                Timber.tag("WEB_RTC").d("Sending event - authenticate: $dvr, wChId: ${contract?.getCamera(position)?.webRTCChannelId}")

                val sessionSimple = SessionProvider(context).getSessionSimple(SLDatabase.getDatabase(context))

                val token = UserPreferencesHelper.retrieveSamlToken(dvr.id, context())

                // If the camera has no WebRTC channel id, channel 1 is used for the authenticate
                // event.
                WebRTCEventBus.AUTHENTICATE_BUS.onNext(WebRTCEvent(WebRTCEventType.AUTHENTICATE_DEVICE,
                        arrayOf(WebRTCRequestTemplates.createWebRTCAuthenticateDeviceRequest(sessionSimple, dvr, token, token.toByteArray())),
                        contract?.getCamera(position)?.webRTCChannelId ?: 1,
                        CameraDevice(dvr = dvr),
                        dvr.id))

                // Only the first DVR whose id matches is authenticated; the log below is reached
                // only when none match.
                return
            }
        }

        Timber.tag("WEB_RTC").d("Auth skipped - no match for $recorderId")
    }

    private fun connectArchive(camera: CameraDevice, date: Date, direction: Int): Disposable {
        // Archive playback always starts at normal speed, so stored fast-forward and rewind speeds
        // are reset to 0.0 first.
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

        setupConnection(camera)

        return connectionHelper?.let {
            // direction is used both as the stream direction and, as a Double, as the speed handed
            // to adjustFramesToSpeed; isTransaction is the inverse of archiveTransactionVideo.
            it.getArchiveStream(adjustFramesToSpeed(direction.toDouble()), StreamQuality.MEDIUM, date, camera, direction, isTransaction = !camera.archiveTransactionVideo)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ webSocket ->
                        context?.runOnUIThread { contract?.changeStreamType(true) }
                        Timber.i("Camera connection chain completed!")
                        this.webSocket = webSocket
                    }, { error ->
                        Timber.e(error, "Camera archive connection failed: ${camera.channelId}")
                    })
        } ?: Observable.empty<WebSocket>().subscribe()
    }

    // ------------------------------------------------------------------------------------------
    // INNER
    // ------------------------------------------------------------------------------------------

    enum class ConnectionState {
        CONNECTING,
        DISCONNECTED
    }
}
