package com.pelriza.searchlight.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.relays.ObserverKiller
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.WebSocket
import timber.log.Timber

class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract,
        ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract,
        ZoomableSurfaceViewContract {

    enum class ConnectionState {
        CONNECTING,
        DISCONNECTED
    }

    private var connectionHelper: ConnectionHelper? = null

    private var webSocket: WebSocket? = null

    private var contract: SingleVideoViewContract? = null

    private val thumbnailDisposable = CompositeDisposable()

    private val archiverUtils = ArchiverUtils()

    lateinit var messageForUser: TextView

    private var connectionState = ConnectionState.DISCONNECTED

    private var isOnCam = false

    private var position: Int = 0

    /**
     * Shows the privacy patch warning after disconnecting the stream.
     */
    override fun showPrivacyPatchMessage() {
        Timber.d("Privacy patch present")

        // Observers of the connection state are stopped before disconnecting, so they do not react
        // to the teardown that follows.
        ObserverKiller.KILLER_BUS.onNext(ObserverKiller.Type.CONNECTION_STATE)
        disconnect()

        hideLoader()

        // The message is posted to the UI thread because this callback may arrive on a worker
        // thread. Unlike the other warnings, it does not call tryToAddMessageForUser first.
        context?.runOnUIThread {
            messageForUser.text = context.getString(R.string.privacy_patch_warning)
            messageForUser.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the message that the resolution is not supported by the decoder and disconnects.
     */
    override fun showResolutionNotSupportedByDecoder() {
        Timber.d("Resolution not supported: ${contract?.getCamera(position)?.cameraLabel}")
        context?.runOnUIThread {
            // The message view is added before its text is set, in case it is not yet attached to
            // this layout.
            tryToAddMessageForUser()

            messageForUser.text = context.getString(R.string.resolution_not_supported)
            messageForUser.visibility = View.VISIBLE
        }

        // The message is queued before disconnecting, so it is shown even while the teardown is
        // still running in the background.
        disconnect()
        ObserverKiller.KILLER_BUS.onNext(ObserverKiller.Type.CONNECTION_STATE)
        hideLoader()
    }

    /**
     * Shows the message that the codec is not supported and disconnects.
     */
    override fun showCodecNotSupported() {
        Timber.d("Codec not supported: ${contract?.getCamera(position)?.cameraLabel}")
        context?.runOnUIThread {
            tryToAddMessageForUser()
            messageForUser.text = context.getString(R.string.codec_not_supported_warning)
            messageForUser.visibility = View.VISIBLE
        }

        disconnect()
        ObserverKiller.KILLER_BUS.onNext(ObserverKiller.Type.CONNECTION_STATE)
        hideLoader()
    }

    /**
     * Marks this view as on-cam only when [cameraLabel] matches the camera shown here.
     * Being on-cam hides the privacy patch layer.
     */
    override fun setIsOncam(isOnCam: Boolean, cameraLabel: String) {
        Timber.d("Marking camera onCam? $isOnCam, $cameraLabel")
        // Events for other cameras are logged and ignored, so a result arriving after this view
        // has switched position cannot change isOnCam.
        if (contract?.getCamera(position)?.cameraLabel == cameraLabel) {

            this.isOnCam = isOnCam

            // The privacy patch layer is only ever hidden here; passing false updates the flag but
            // never shows the layer again.
            if (isOnCam) {
                contract?.hidePrivacyPatchLayer()
            }
        } else {
            Timber.w("Not marked onCam $cameraLabel / ${contract?.getCamera(position)?.cameraLabel}")
        }
    }

    /**
     * Retrieve the information about a camera and show a message if it is offline.
     */
    private fun checkIfCameraOnline() {
        // Only an explicit false counts as offline; a missing contract or camera gives null, which
        // takes the online branch.
        if (contract?.getCamera(position)?.isOnline == false) {

            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is offline. Hiding loader and disconnecting.")
            hideLoader()
            disconnect()
            // The camera's state text is shown in the message after the loader has been hidden and
            // the stream torn down.
            showCameraNotAvailable("Camera is ${contract?.getCamera(position)?.cameraState}")
        } else {
            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is online.")
        }
    }

    private fun wipeRecorderSessionIds(dvr: DVR) {
        // Tokens are cleared only while a current server exists. Empty strings are written for
        // every DVR in the stored map, not just the one passed in.
        if (SLDatabase.getDatabase(context).serverDao().getCurrentServer(true) != null) {

            Timber.d("Cleanup of SAMLs and VSIDs")

            for (tempDVR in UserPreferencesHelper.retrieveDVRMap(context)) {

                UserPreferencesHelper.persistSamlToken("", tempDVR.id, context)

                UserPreferencesHelper.persistVideoSessionID("", tempDVR.id, context)

            }
        }
    }

    /**
     * Marks the camera shown in this view as not streaming, tears down the stream and
     * sets the connection state to ConnectionState.DISCONNECTED.
     */
    fun disconnect() {
        // retrieve the corresponding camera
        contract?.getCamera(position)?.streamReached = false

        // These two flags are cleared synchronously, before any background work, so other code
        // reading the camera stops treating it as live right away.
        contract?.getCamera(position)?.framesAvailable = false


        // The state is set to DISCONNECTED at once, before the asynchronous teardown finishes, and
        // set again in the subscriber once the PTZ release has completed.
        connectionState = ConnectionState.DISCONNECTED

        Timber.tag("WEB_RTC").w("Disconnect of ${contract?.getCamera(position)?.channelId} started!")

        val dvr = contract?.getCamera(position)?.dvr

        // The WebRTC branch never closes webSocket; only the other branch chains
        // archiverUtils.closeWebSocket after the PTZ release, so the socket is shut only after
        // control has been handed back.
        if (isDVRWebRTCCapable(dvr)) {

            // Teardown runs on an io thread and the result is delivered on the main thread, so the
            // clear calls inside fromCallable must not touch views directly. The subscription is
            // kept in SearchlightFragment.disconnectionDisposable rather than a per-view
            // disposable, so it belongs to the fragment's lifetime, not this view's.
            SearchlightFragment.disconnectionDisposable.add(
                    Observable.fromCallable {
                        clearVideoGridEventObserving()
                        thumbnailDisposable.clear()
                        dispose()
                        clearDecoder()

                        closePreviousStream()
                        clearConnection()
                        clearSurface()

                        clearTimer()
                    }.flatMap {

                        //Release the lock
                        if (this.isPTZ()) {
                            // The lock is reset before the release request is sent, whether or not
                            // that request later succeeds.
                            contract?.resetLock()
                            contract?.getCamera(position)?.let { camera ->
                                UserPreferencesHelper.retrievePTZControlToken(context).takeIf { it.isNotEmpty() }?.let { token ->

                                    connectionHelper?.let {
                                        if (isDVRWebRTCCapable(camera.dvr)) {
                                            WebRTCConnectionHelper.getWebRTCConnectionHelper()
                                                    .ptzReleaseControl(camera, token,
                                                            camera.webRTCChannelId)
                                            // ptzReleaseControl is called for its side effect; an
                                            // empty-string Observable stands in so the flatMap
                                            // still returns a stream of the same type as
                                            // releaseControlOfPTZ.
                                            Observable.fromCallable {
                                                ""
                                            }
                                        } else {
                                            it.releaseControlOfPTZ(camera, token)
                                        }
                                    }

                                }
                            }
                        } else {
                            // A null here covers every case with nothing to release: not a PTZ
                            // view, no camera, an empty stored control token, or no
                            // connectionHelper. The elvis below then emits an empty string so the
                            // chain always continues to the subscriber.
                            null
                        } ?: Observable.fromCallable {
                            ""
                        }
                    }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                Timber.d("Released control of a PTZ camera: $it")
                                setConnectionState(ConnectionState.DISCONNECTED)
                                Timber.i("Disconnect of ${contract?.getCamera(position)?.channelId} state is: $it")
                            }, {
                                Timber.e(it)
                            })
            )
        } else {
            SearchlightFragment.disconnectionDisposable.add(
                    Observable.fromCallable {

                        clearVideoGridEventObserving()

                        thumbnailDisposable.clear()

                        dispose()
                        clearDecoder()
                        clearSurface()
                        clearConnection()
                        clearSurface()

                        clearTimer()
                    }.flatMap {
                        //Release the lock
                        if (this.isPTZ()) {
                            contract?.resetLock()
                            contract?.getCamera(position)?.let { camera ->
                                UserPreferencesHelper.retrievePTZControlToken(context).takeIf { it.isNotEmpty() }?.let { token ->

                                    connectionHelper?.let {
                                        if (isDVRWebRTCCapable(camera.dvr)) {
                                            WebRTCConnectionHelper.getWebRTCConnectionHelper()
                                                    .ptzReleaseControl(camera, token, camera.webRTCChannelId)
                                            Observable.fromCallable {
                                                ""
                                            }
                                        } else {
                                            it.releaseControlOfPTZ(camera, token)
                                        }
                                    }
                                }
                            }
                        } else {
                            null
                        } ?: Observable.fromCallable {
                            ""
                        }
                    }
                            .flatMap {
                                Timber.d("Released control of a PTZ camera: $it")
                                archiverUtils.closeWebSocket(webSocket)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                setConnectionState(ConnectionState.DISCONNECTED)
                                Timber.i("Disconnect of ${contract?.getCamera(position)?.channelId} state is: $it")
                            }, {
                                Timber.e(it)
                            })
            )
        }

    }

}
