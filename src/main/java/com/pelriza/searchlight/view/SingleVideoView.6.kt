package com.pelriza.searchlight.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.CameraDeviceCallback
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.WebSocket
import timber.log.Timber

class SingleVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {

    private var frameRelay = PublishSubject.create<ByteArray>()

    private var initialPlaybackRate = 0

    private var isOnCam = false

    private var closeStreamReceived = false

    var callback: CameraDeviceCallback? = null
    var contract: SingleVideoViewContract? = null

    var controlsContract: SingleVideoControlsContract? = null
    var keepAspectRatio: Boolean = false
    var position: Int = 0

    var isPaused = AtomicBoolean()

    private lateinit var loader: View
    private lateinit var glview: DewarperGLSurfaceView

    private var connectionHelper: ConnectionHelper? = null
    private var decodingHelper: DecoderInterface? = null
    private var webSocket: WebSocket? = null

    private val surfaceDisposable = CompositeDisposable()
    private val timerDisposable = CompositeDisposable()
    private val decoderDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()

    private val archiverUtils: ArchiverUtils = ArchiverUtils()

    private fun clearTimer() {
        Timber.d("Clearing timer!")
        timerDisposable.clear()
    }

    private fun closeCurrentWebRTCStream() {
        contract?.getCamera(position)?.dvr?.let {
            WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(VideoGridView.globalWebRTCChannelId, it.id)
        }
    }

    private fun disconnectFromLiveStream() {
        val camera = contract?.getCamera(position)
        val currentDVR = camera?.dvr
        if (currentDVR.isDVRWebRTCCapable()) {
            closeCurrentWebRTCStream()
        } else {
            val observable = archiverUtils.closeWebSocket(webSocket)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
            // On the non-WebRTC path the decoder is disposed only after the socket close
            // completes. The WebRTC path closes the stream but leaves the decoder and connection
            // untouched.
            connectionDisposable.add(observable.subscribe({
                Timber.i("Disconnect and reverse of ${contract?.getCamera(position)?.channelId} state is: $it")
                clearConnection()
                dispose()
            }, Timber::e))
        }
    }

    private fun disconnectAndReverseStream(playRate: Int) {
        val camera = contract?.getCamera(position)
        if (camera?.archiveTransactionVideo == true) {
            clearVideoGridEventObserving()
        }
        Timber.w("Disconnect and reverse of ${contract?.getCamera(position)?.channelId} started!")
        // The requested rate is kept before the old socket closes, so the completion handler and
        // the WebRTC helper both see the new rate.
        initialPlaybackRate = playRate
        WebRTCConnectionHelper.webRTCConnectionHelper.setPlaybackRate(playRate)
        val observable = archiverUtils.closeWebSocket(webSocket)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
        // Teardown runs only after the old socket finishes closing, so the old decoder is disposed
        // and the connection disposables cleared before the new stream starts. A close error goes
        // only to the error log, and the switch never happens.
        connectionDisposable.add(observable.subscribe({
            Timber.i("Disconnect and reverse to $initialPlaybackRate of ${contract?.getCamera(position)?.channelId} state is: $it")
            dispose()
            clearDecoder()
            // This clears connectionDisposable while its own subscription is still delivering. Any
            // later subscriptions added to the same container stay unaffected.
            clearConnection()
            callback?.startConnectionStateObserver()

            // Rates 1 and 2 play forward, any other rate rewinds
            if (playRate == 2 || playRate == 1) {
                switchStreamToFF()
            } else {
                // Any rate other than 1 or 2 (including 0 or negative values) takes the rewind
                // path.
                switchStreamToFR()
            }

            // The paused flag is cleared only once the new stream has been requested, so
            // resetArchiveDate keeps the archive position while the switch is in progress.
            isPaused.set(false)
        }, Timber::e))
    }

    private fun clearConnection() {
        connectionDisposable.clear()
    }

    override fun dispose() {
        decodingHelper?.dispose()
    }

    fun clearSurface() {
        surfaceDisposable.clear()
    }

    fun clearDecoder() {
        decoderDisposable.clear()
    }

    fun hideLoader() {
        context?.runOnUIThread {
            Timber.w("Hiding loader ${contract?.getCamera(position)?.cameraLabel}")
            // The loader is removed from the layout as well as hidden, and showLoader re-adds it
            // through tryToAddLoader.
            loader.visibility = View.INVISIBLE
            removeView(loader)
        }
    }

    fun showLoader() {
        Timber.i("Showing loader: ${contract?.getCamera(position)?.cameraLabel}")
        context?.runOnUIThread {
            tryToAddLoader()
            loader.visibility = VISIBLE
        }
        contract?.hidePrivacyPatchLayer()
    }

    fun setup() {
        val currentDVR = UserPreferencesHelper.retrieveGlobalDVR(context)
        // The session id lookup uses the camera's own DVR id when present, otherwise the global
        // DVR's id.
        val globalsVSID = UserPreferencesHelper.retrieveVideoSessionID(context, (contract?.getCamera(position)?.dvr ?: currentDVR).id)
        Timber.d("Retrieved globals vsid: $globalsVSID dvr: $currentDVR")
        // A session id already on the camera always wins. The stored one fills it only when the
        // camera has none and the stored value is non-empty.
        if (contract?.getCamera(position)?.videoSessionId.isNullOrEmpty() && globalsVSID.isNullOrEmpty().not()) {
            contract?.getCamera(position)?.videoSessionId = globalsVSID
        }

        // This runs after the session id lookup, which has already applied the same fallback, so
        // both steps use the same DVR.
        if (contract?.getCamera(position)?.dvr == null) {
            contract?.getCamera(position)?.dvr = currentDVR
        }
        contract?.getCamera(position)?.let {
            contract?.updateCameraReferences(it, true, "setup")
        }
    }

    private fun init(aspectRatio: Boolean) {
        val camera = contract?.getCamera(position)
        camera?.setFramesAvailable(false)
        observeLabelVisibility()
        observeVideoInfoVisibility()
        observeTextOverlayVisibility()
        // setup runs before the ConnectionHelper is built, so the camera has its DVR and session
        // id before any connection uses them.
        setup()
        observeNullPackets()
        controlsContract?.changePlayPauseState(false)
        connectionHelper = ConnectionHelper(context, frameRelay, deviceServiceContract = this)
        keepAspectRatio = aspectRatio
        // Each init resets the stored fast-rewind speed to 0.0, so a new view does not inherit a
        // previous rewind speed.
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)
        val camera1 = contract?.getCamera(position)
        // Only an explicit false counts as offline. A null camera is treated as online.
        if (camera1?.isOnline == false) {
            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is offline. Hiding loader and disconnecting.")
            hideLoader()
            disconnect()
        } else {
            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is online.")
        }

        contract?.getCamera(position)?.let {
            contract?.updateCameraReferences(it, true, "init")
        }
    }

    // Falls back to the global DVR when no DVR is given
    private fun DVR?.isDVRWebRTCCapable(): Boolean {
        var isWebRTCCapable = false
        val dvrs = UserPreferencesHelper.retrieveDVRMap(this@SingleVideoView.context)
        // With no DVR given, the capability check runs against the globally stored DVR rather than
        // failing.
        val currentDVR = this ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        for (dvr in dvrs) {
            // A match needs the same id in the stored DVR map, and then either the stored entry or
            // the given DVR flagged as WebRTC, so a DVR absent from the map is never treated as
            // WebRTC capable, whatever its own flag says.
            if (dvr.id == currentDVR.id && (dvr.isWebRTC || currentDVR.isWebRTC)) {
                isWebRTCCapable = true
                break
            }
        }
        Timber.d("DVR $currentDVR is webRTCCapable? $isWebRTCCapable")
        return isWebRTCCapable
    }

    private fun closePreviousStream() {
        val camera = contract?.getCamera(position)
        val currentDVR = camera?.dvr
        if (currentDVR.isDVRWebRTCCapable()) {
            // The capability check accepts null by falling back to the global DVR, but the close
            // itself needs the camera's own DVR id, so nothing is closed when the camera has none.
            if (currentDVR != null) {
                WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(previousWebRTCChannelId, currentDVR.id)
            }
        }
    }

    private fun resetFlags() {
        isOnCam = false
        contract?.getCamera(position)?.oncam = isOnCam
        closeStreamReceived = false
        contract?.getCamera(position)?.streamReached = false
        contract?.getCamera(position)?.setFramesAvailable(false)
        contract?.getCamera(position)?.let {
            // The reset flags are persisted before the camera references are updated, so observers
            // never see flags newer than the stored camera.
            archiverUtils.updatePersistedCamera(context, position, it)
            contract?.updateCameraReferences(it, true, "resetFlags")
        }
    }

    private fun resetArchiveDate() {
        contract?.resetLock()
        // While paused, or until the next resolution reconfiguration, the archive date is kept so
        // playback can resume from the same point. Only otherwise are the user-chosen flag and
        // both dates cleared and persisted.
        if (isPaused.get() || skipArchiveDateResetUntilNextResolutionReconfiguration.get()) {
            Timber.w("Skipped resetting archive date. Paused? $isPaused, Waiting until reconfiguration? $skipArchiveDateResetUntilNextResolutionReconfiguration")
        } else {
            Timber.w("Resetting archive date.")
            contract?.getCamera(position)?.userChosenDate = false
            contract?.getCamera(position)?.archiveDate = null
            contract?.getCamera(position)?.startingArchiveDate = null
            contract?.getCamera(position)?.let {
                archiverUtils.updatePersistedCamera(context, position, it)
                contract?.updateCameraReferences(it, true, "resetArchiveDate")
            }
        }
    }

    private fun hideGlView() {
        context?.runOnUIThread {
            glview.visibility = View.GONE
        }
        // Hiding the video always brings up the loader, which also hides the privacy patch layer.
        showLoader()
    }

    private fun showGlView() {
        context?.runOnUIThread {
            glview.visibility = View.VISIBLE
        }
    }

}
