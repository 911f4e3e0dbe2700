/*
 * Shows one camera's live video on a wrapped surface by creating and tearing down a decoder as the
 * surface and player state change. The state flow moves from Idle through Initialized (Stopped,
 * Loading, Playing) to Idle or Error. initialize must come before play, and release undoes it. A
 * decoder is built only when the surface is not being created: from play, or from surfaceCreated
 * while Loading or Playing. stop, surface destruction and release dispose it. Times from the time
 * relay update positionMs and emit Progress events rounded to whole seconds, while the decoder
 * reports frame size, text and failures back through the grid contract.
 */
package com.pelriza.searchlight.video.player

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import android.view.SurfaceHolder

import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.DecoderVariant
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.decode.DecodingHelperSynchronous
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.ui.view.camera.CameraVideoPlayer
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView.WrappedSurfaceHolder
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.view.archiver.DrawingUtils
import com.pelriza.searchlight.view.grid.VideoGridViewContract

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class CameraVideoPlayerImpl(
    private val isAudioSupported: Boolean,
    private val is360CameraSupported: Boolean,
) : CameraVideoPlayer {
    private val logTag = "CameraVideoPlayer"

    /**
     * Starts Idle. Only initialize moves it from Idle or Error into Initialized, and only release
     * moves it back to Idle or Error.
     */
    private val _stateFlow = MutableStateFlow<CameraVideoPlayer.State>(CameraVideoPlayer.State.Idle)
    override val stateFlow = _stateFlow.asStateFlow()

    /**
     * The extra buffer of 4 lets tryEmit succeed without suspending while lagging collectors catch
     * up. Once that buffer is full, tryEmit returns false and the event is dropped.
     */
    private val _eventsFlow = MutableSharedFlow<CameraVideoPlayer.Event>(extraBufferCapacity = 4)
    override val eventsFlow = _eventsFlow.asSharedFlow()

    private val context = MNApplication.applicationContext
    /**
     * Set by initialize and cleared by release. createDecoder calls requireNotNull on it, so a
     * decoder can only be built between those two calls.
     */
    private var frameRelay: PublishSubject<ByteArray>? = null

    /**
     * Created once and handed to every decoder. The subscriptions on it live in disposable and end
     * on each disposeDecoder.
     */
    private val timeRelay: PublishSubject<TimeEvent> = PublishSubject.create()
    private val fpsRelay: PublishSubject<String> = PublishSubject.create()
    private val bitrateRelay: PublishSubject<String> = PublishSubject.create()
    /**
     * Holds the decoder subscription and the time-to-progress subscription of the current decoder
     * only.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    private val drawingUtils = DrawingUtils()

    private var surfaceHolder: WrappedSurfaceHolder? = null
    /**
     * Marks that a JPEG was drawn straight onto the surface, so disposeDecoder knows the surface
     * must be reset.
     */
    private var jpegRendered = false
    private var cameraDevice: CameraDevice? = null

    private var decoder: BaseDecoder? = null

    /**
     * Set from each time event and from the start positions passed to play and stop. initialize
     * and release reset it to zero.
     */
    override var positionMs = 0L
        private set

    /**
     * Registered in initialize and removed in release, so surface changes only drive decoding
     * while the player is initialized.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val state = _stateFlow.value
            Log.v(logTag, "videoCreated: state=$state thread=${Thread.currentThread().name}")
            // A surface that appears while Stopped does not start decoding. play later picks it up
            // through createDecoderIfHasSurface.
            when (state) {
                is CameraVideoPlayer.State.Initialized.Loading,
                is CameraVideoPlayer.State.Initialized.Playing,
                -> {
                    createDecoder(holder.surface)
                }

                else -> {}
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val state = _stateFlow.value
            Log.v(logTag, "surfaceDestroyed: state=$state thread=${Thread.currentThread().name}")
            // The decoder must not outlive its surface. It is rebuilt on the next surfaceCreated
            // if the state is still Loading or Playing.
            disposeDecoder()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    private val contract = object : VideoGridViewContract {
        override fun context(): Context = context

        override fun onDecodedFrame(bitmap: Bitmap?, isOnCam: Boolean, isPrivacyPatchPresent: Boolean, isCodecSupported: Boolean) {
            if (!isCodecSupported) {
                // Release tears down the decoder and surface callback and sets the error state.
                release("Codec not supported")
                return
            }
            // With no holder the player has been released, so the frame is dropped. While the
            // surface is still being created, nothing is drawn either.
            val creatingSurface = surfaceHolder?.isCreating ?: return
            if (!creatingSurface) {
                val surface = surfaceHolder?.surface
                if (bitmap != null) {
                    Log.v(logTag, "drawJPEG: w=${bitmap.width} h=${bitmap.height}")
                    if (surface != null) {
                        // Set before drawing so that a later disposeDecoder resets the surface.
                        jpegRendered = true
                        drawingUtils.drawJPEGFrame(surface, bitmap, false)
                    }
                }
            }
        }

        override fun changeSurfaceSize(aRatioBmp: Float, bmpWidth: Int, bmpHeight: Int, isOnCam: Boolean, startSavingThumbnails: Boolean, cameraLabel: String?, patchArrayList: ArrayList<RawPatch>) {
            Log.d(logTag, "changeSurfaceSize w=$bmpWidth h=$bmpHeight isOnCam=$isOnCam p.s=${patchArrayList.size}")

            val state = _stateFlow.value
            // Keeps the current playback rate, or 0 from any other state. For example, Loading(2)
            // followed by a 1920x1080 frame gives Playing(2, 1920, 1080).
            val rate = when (state) {
                is CameraVideoPlayer.State.Initialized.Loading -> state.playbackRate
                is CameraVideoPlayer.State.Initialized.Playing -> state.playbackRate
                else -> 0
            }
            _stateFlow.value = CameraVideoPlayer.State.Initialized.Playing(rate, bmpWidth, bmpHeight)
        }

        override fun onMJPEGAvailable() {
            Log.d(logTag, "onMJPEGAvailable")
        }

        override fun showPrivacyPatchMessage() {
            Log.w(logTag, "showPrivacyPatchMessage")
        }

        override fun showResolutionNotSupportedByDecoder() {
            Log.w(logTag, "showResolutionNotSupportedByDecoder")
            release("Resolution not supported")
        }

        // A dispose request from the decoder is treated as a codec failure and ends in
        // Error("Codec error").
        override fun dispose() {
            Log.d(logTag, "dispose")
            release("Codec error")
        }

        override fun onTextOverlay(textOverlay: String) {
            // Text overlays go out as events and do not change the state.
            _eventsFlow.tryEmit(CameraVideoPlayer.Event.Text(textOverlay))
        }

        override fun markPrivacyPatch(isPrivacyPatchPresent: Boolean) {}
        override fun changeMountType(mountType: Byte) {}
        override fun refreshPatch() {}
    }

    override fun initialize(surfaceHolder: WrappedSurfaceHolder, frameRelay: PublishSubject<ByteArray>, cameraId: String) {
        val state = _stateFlow.value
        Log.v(logTag, "initialize: current state=$state")
        // Calling initialize while already Initialized is ignored. From Idle or Error it starts
        // over with fresh holder, relay and device.
        when (state) {
            CameraVideoPlayer.State.Idle,
            is CameraVideoPlayer.State.Error,
            -> {}
            is CameraVideoPlayer.State.Initialized -> return
        }

        Log.d(logTag, "initialize: cameraId=$cameraId")

        positionMs = 0L

        // Starts Stopped at rate 1 until play supplies a rate.
        _stateFlow.value = CameraVideoPlayer.State.Initialized.Stopped(1)

        this.surfaceHolder = surfaceHolder
        this.frameRelay = frameRelay
        this.cameraDevice = CameraDevice(channelId = cameraId)

        // Decoding does not start here. It waits for play, or for surfaceCreated once play has
        // moved the state to Loading.
        surfaceHolder.addCallback(surfaceCallback)
    }

    override fun release(error: String?) {
        val state = _stateFlow.value
        Log.v(logTag, "release: current state=$state")
        // From Idle or Error there is nothing to tear down, so only the state is replaced. Passing
        // a null error here turns an earlier Error into Idle.
        when (state) {
            CameraVideoPlayer.State.Idle,
            is CameraVideoPlayer.State.Error,
            -> {
                _stateFlow.value = if (error != null) {
                    CameraVideoPlayer.State.Error(error)
                } else {
                    CameraVideoPlayer.State.Idle
                }
                return
            }
            is CameraVideoPlayer.State.Initialized -> {}
        }

        Log.d(logTag, "release: error=$error")

        // Runs while surfaceHolder is still set, so disposeDecoder can still reset the surface
        // after a JPEG draw.
        disposeDecoder()

        positionMs = 0L

        // Removing the callback stops later surface events from rebuilding a decoder after
        // release.
        surfaceHolder?.removeCallback(surfaceCallback)
        surfaceHolder = null

        cameraDevice = null
        frameRelay = null

        _stateFlow.value = if (error != null) {
            CameraVideoPlayer.State.Error(error)
        } else {
            CameraVideoPlayer.State.Idle
        }
    }

    override fun play(playbackRate: Int, startPositionMs: Long?) {
        val state = _stateFlow.value
        Log.v(logTag, "play: current state=$state")
        // play is ignored in Idle or Error. initialize must come first.
        if (state !is CameraVideoPlayer.State.Initialized) return

        // Null when there is no holder. It is only used for logging.
        val hasSurface = surfaceHolder?.isCreating?.not()
        Log.v(logTag, "play $playbackRate hasSurface=$hasSurface")

        if (startPositionMs != null) positionMs = startPositionMs

        // Runs before the state update. If the surface is not ready yet, surfaceCreated builds the
        // decoder later, because the state is by then Loading or Playing.
        createDecoderIfHasSurface()

        // Stopped becomes Loading until changeSurfaceSize reports a frame size and moves to
        // Playing. Playing keeps its known size and takes the new rate.
        _stateFlow.value = when (state) {
            is CameraVideoPlayer.State.Initialized.Loading -> CameraVideoPlayer.State.Initialized.Loading(playbackRate)
            is CameraVideoPlayer.State.Initialized.Playing -> CameraVideoPlayer.State.Initialized.Playing(playbackRate, state.videoWidth, state.videoHeight)
            is CameraVideoPlayer.State.Initialized.Stopped -> CameraVideoPlayer.State.Initialized.Loading(playbackRate)
        }
    }

    private fun createDecoderIfHasSurface() {
        // The holder's surface is only used once it has finished being created.
        val holder = surfaceHolder?.takeIf { !it.isCreating } ?: return
        createDecoder(holder.surface)
    }

    override fun stop(startPositionMs: Long?) {
        val state = _stateFlow.value
        Log.v(logTag, "stop: current state=$state")
        if (state !is CameraVideoPlayer.State.Initialized) return

        val hasSurface = surfaceHolder?.isCreating?.not()
        Log.v(logTag, "stop (${state::class.simpleName}): hasSurface=$hasSurface")

        if (startPositionMs != null) positionMs = startPositionMs

        // Stop always tears down the decoder. Loading becomes Stopped, so a surface created later
        // waits for play.
        disposeDecoder()

        // The rate is kept so the Stopped state still carries it. Stopping an already Stopped
        // player leaves the state unchanged.
        _stateFlow.value = when (state) {
            is CameraVideoPlayer.State.Initialized.Loading -> CameraVideoPlayer.State.Initialized.Stopped(playbackRate = state.playbackRate)
            is CameraVideoPlayer.State.Initialized.Playing -> CameraVideoPlayer.State.Initialized.Stopped(playbackRate = state.playbackRate)
            is CameraVideoPlayer.State.Initialized.Stopped -> state
        }
    }

    private fun createDecoder(surface: Surface) {
        // A decoder that already exists is reused, so repeated play calls or surfaceCreated events
        // do not build a second one.
        if (decoder != null) return

        // DecoderVariant selects the synchronous or asynchronous helper. Both receive the same
        // relays, contract, surface and audio and 360 flags.
        val decoder = if (DecoderVariant.synchronousDecoderMode()) {
            DecodingHelperSynchronous(
                frameRelay = requireNotNull(frameRelay),
                timeRelay = timeRelay,
                fpsRelay = fpsRelay,
                bitRateRelay = bitrateRelay,
                channelId = cameraDevice?.channelId ?: "",
                contract = contract,
                textureView = null,
                surface = surface,
                timeFormat = TimeFormat.COMMON,
                cameraDevice = cameraDevice,
                skipAudio = isAudioSupported.not(),
                isOnCamSupported = is360CameraSupported,
            )
        } else {
            DecodingHelperAsynchronous(
                frameRelay = requireNotNull(frameRelay),
                timeRelay = timeRelay,
                fpsRelay = fpsRelay,
                bitrateRelay = bitrateRelay,
                channelId = cameraDevice?.channelId ?: "",
                contract = contract,
                textureView = null,
                surface = surface,
                timeFormat = TimeFormat.COMMON,
                cameraDevice = cameraDevice,
                skipAudio = isAudioSupported.not(),
                isOnCamSupported = is360CameraSupported,
            )
        }
        this.decoder = decoder

        // The decoder's subscription is added to disposable, so clearing it in disposeDecoder
        // stops decoding.
        disposable.add(decoder.subscribe())

        // For example, latestFrameTime 12345 sets positionMs to 12345 and emits Progress(12000). A
        // later 12900 maps to 12000 again and is suppressed by distinctUntilChanged. Then 13010
        // emits 13000 on the main thread.
        disposable.add(
            timeRelay
                .map {
                    val time = it.latestFrameTime
                    // This side effect inside map updates positionMs on every time event, even
                    // when distinctUntilChanged suppresses the Progress event.
                    positionMs = time
                    // Round to seconds
                    time / 1000 * 1000
                }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { timeMs -> _eventsFlow.tryEmit(CameraVideoPlayer.Event.Progress(timeMs)) },
        )
    }

    private fun disposeDecoder() {
        // clear ends the current subscriptions but leaves the composite usable, so the next
        // createDecoder can add to it.
        disposable.clear()

        decoder?.dispose()
        // Resetting to null lets the guard in createDecoder build a new decoder later.
        decoder = null

        // The surface is reset only after a JPEG was drawn directly on it, and the flag is cleared
        // so this happens once per draw.
        if (jpegRendered) {
            jpegRendered = false
            surfaceHolder?.resetSurface()
        }
    }
}
