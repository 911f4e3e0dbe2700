/*
 * Plays recorded video for one camera tile in a scrolling grid, reaching the recorder either over
 * WebRTC or over a direct web socket. Encoded frames enter `frameRelay`, either from
 * `ConnectionHelper` or from WebRTC ON_FRAME events. The decoder built in `subscribeToDecoder`
 * turns them into the callbacks below, which resize and draw onto the regular or oncam surface and
 * push frame times into `timeRelay`. Control starts when a surface is created and `setupObservers`
 * subscribes to the playback, update, time and video grid buses; a PLAY event then leads to
 * `connect`. `disconnect` tears everything down before running its callback. The companion's
 * `swipeLock` and channel-id counter are shared by every instance.
 */
package com.pelriza.searchlight.view.archiver

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.facebook.react.bridge.UiThreadUtil
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.ConnectionUtils
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCRequestTemplates
import com.pelriza.searchlight.connection.webrtc.WebRTCResponseHandler
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.databinding.ViewArchiverBinding
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.DecoderVariant
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.decode.DecodingHelperSynchronous
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.decode.patch.calculatePatch
import com.pelriza.searchlight.decode.patch.movePrivacyPatchContainer
import com.pelriza.searchlight.decode.patch.movePrivacyPatchContainerDelayed
import com.pelriza.searchlight.decode.patch.updatePatchSizeAndMargins
import com.pelriza.searchlight.decode.patch.updatePatches
import com.pelriza.searchlight.decode.patch.updatePrivacyPatchContainerSize
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.native_modules.ifOperationAudit
import com.pelriza.searchlight.preferences.TextOverlayPreferences
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.qadp.legacy.Patch
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.searchlight.archiver.isForwarding
import com.pelriza.searchlight.searchlight.archiver.isRewinding
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEvent
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEventBus
import com.pelriza.searchlight.searchlight.archiver.events.RecyclerViewArchiverContract
import com.pelriza.searchlight.searchlight.archiver.events.UpdateEvent
import com.pelriza.searchlight.searchlight.archiver.events.UpdateEventBus
import com.pelriza.searchlight.searchlight.archiver.events.VideoGridEventHandler
import com.pelriza.searchlight.ui.ext.dpToPx
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayPreferencesPresenter
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.view.ZoomableSurfaceViewContract
import com.pelriza.searchlight.view.archiver.oncam.OnCamCallback
import com.pelriza.searchlight.view.archiver.oncam.OnCamCallbackContract
import com.pelriza.searchlight.view.archiver.oncam.OnCamGestureHelper
import com.pelriza.searchlight.view.archiver.regular.ArchiverSurfaceCallback
import com.pelriza.searchlight.view.archiver.regular.ArchiverSurfaceCallbackContract
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.WebSocket
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

/**
 * Implements the callback contracts handed to the surface callbacks, the decoder,
 * `ConnectionHelper` and the dewarping view, so all of them report back into this one object.
 */
class ArchiverView : ConstraintLayout, ArchiverSurfaceCallbackContract, OnCamCallbackContract,
    ConnectionHelperContract, DeviceServiceContract, VideoGridViewContract,
    DewarperOrientationContract, ZoomableSurfaceViewContract {

    /**
     * Inflated with attach-to-parent true into this layout; as a property initializer it runs
     * before the constructor body, so `binding` is ready for `init` and `setupViews`.
     */
    private val binding: ViewArchiverBinding =
        ViewArchiverBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Subscriptions are grouped so each concern can be cleared on its own; `clearDisposables`
     * leaves this group and `disconnectionDisposable` untouched, so the UI bus subscription lives
     * as long as the view.
     */
    private val uiDisposable = CompositeDisposable()
    private val playbackDisposable = CompositeDisposable()
    private val timeDisposable = CompositeDisposable()
    private val decoderDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    /**
     * Holds only the pending web-socket close started by `disconnect`; its success branch clears
     * it.
     */
    private val disconnectionDisposable = CompositeDisposable()
    private val videoEventsDisposable = CompositeDisposable()
    private val updateEventsDisposable = CompositeDisposable()
    /**
     * Holds the polling started by `observeConnectionState`; the CONNECTION_STATE_CHECK handler
     * and `clearDisposables` clear it.
     */
    private val connectionStateObserverDisposable = CompositeDisposable()
    private val snapshotDisposable = CompositeDisposable()
    /**
     * Carries encoded frames: `ConnectionHelper` is given it in `init`, WebRTC ON_FRAME events are
     * forwarded into it, and the decoder reads from it.
     */
    private val frameRelay = PublishSubject.create<ByteArray>()
    /**
     * Written by the decoder and read by `observeFrameTime`, which filters by camera label because
     * several tiles can be decoding at once.
     */
    private val timeRelay = PublishSubject.create<TimeEvent>()
    /**
     * Handed to the decoder together with `bitrateRelay`; no subscription to either is made in
     * this class.
     */
    private val fpsRelay = PublishSubject.create<String>()
    private val bitrateRelay = PublishSubject.create<String>()

    /**
     * Keys both the persisted camera in `ArchiverUtils` and the filter on playback events, so it
     * must match this tile's row.
     */
    var adapterPosition = 0
    /**
     * Replaced from persisted storage on every `setupObservers` call, so references captured
     * earlier can point to a different object.
     */
    internal var cameraDevice: CameraDevice? = null
    private var decoder: DecoderInterface? = null
    private var bmpWidth = 0
    private var bmpHeight = 0
    private var aRatioBmp = 0f
    /**
     * Set true once the first frame has been laid out (`onSurfaceSizeChanged`, `onMJPEGAvailable`)
     * and false by `resetFlags`; both the connection polling and `shouldRequestNewStreamForR5`
     * read it.
     */
    private var framesAvailable = false
    /**
     * Set on a successful direct archive connection and closed by `disconnect`; it stays null on
     * the WebRTC path.
     */
    private var directWebSocket: WebSocket? = null
    /**
     * Archive start time seen on the first `setupObservers`; RESET and PLAY restarts jump back to
     * it.
     */
    private var initialDate: Date? = null
    private val archiverUtils = ArchiverUtils()
    private val onCamGestureHelper = OnCamGestureHelper(this)
    private var orientation = 0
    private var connectionHelper: ConnectionHelper? = null
    private val videoGridEventHandler = VideoGridEventHandler()
    var recyclerViewContract: RecyclerViewArchiverContract? = null
    private val drawingUtils = DrawingUtils()
    private var keepAspectRatio = true
    /**
     * True until the first frame has been laid out; `onPlayClick` uses it to decide whether zoom
     * should persist, and `onMJPEGAvailable` passes it to `setDimensions`.
     */
    private var firstRun = true
    /**
     * Set by `directStreamReached` or by the PEER_STREAM result; with `framesAvailable` it tells
     * whether playback has really started.
     */
    private var streamReached = false
    /**
     * Atomic so that `onPlayClick` can read and clear it in one step with `getAndSet`.
     */
    private val wasPausedByUser = AtomicBoolean(false)
    /**
     * Last WebRTC handshake stage entered, passed to the STREAM_CLOSED handler so it knows where
     * the sequence stopped.
     */
    private var currentEvent = VideoGridEventType.AUTHENTICATE
    internal var isPrivacyPatchPresent = false
    /**
     * Set by every `shouldRequestNewStreamForR5` call; while true, `changeSurfaceSize` keeps the
     * current layout once, and `onSurfaceSizeChanged` clears it.
     */
    private var shouldPersistZoomLevel = false
    internal var lastFrameTime = ""
    /**
     * 1 plays forward and -1 rewinds; `adjustPlaybackSpeed` may produce other values, and
     * `shouldRequestNewStreamForR5` also checks 0 and 2.
     */
    var playbackDirection = 1

    override fun showUI() {
        recyclerViewContract?.showUI()
    }

    private fun updateAllPatches(patchList: ArrayList<Patch>) {
        updatePatches(patchList, binding.patchContainer, context)
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // Subscribes to the UI bus first, then registers the surface callbacks and builds
        // `ConnectionHelper`, then wires the buttons; playback only starts later, when a surface
        // is created.
        observeUIEvents()
        init()
        setupViews()
    }

    /**
     * Runs on the UI thread and rebuilds each raw patch for this channel against the given size;
     * with no camera the lookup key is an empty channel id, and a missing entry yields an empty
     * list, so only the container is resized.
     */
    override fun scalePrivacyPatch(scale: Float, width: Int, height: Int) {
        runOnUIThread(context) {
            val rawPatchList = BaseDecoder.patchMap[cameraDevice?.channelId.orEmpty()]
                ?: ArrayList()
            rawPatchList.forEachIndexed { index, it ->
                val patch = calculatePatch(width, height, it)
                updatePatchSizeAndMargins(patch, index, binding.patchContainer, context)
            }
            updatePrivacyPatchContainerSize(binding.patchContainer, width, height)
            movePrivacyPatchContainerDelayed(binding.patchContainer, binding.archiverSurfaceView)
        }
    }

    /**
     * Same as `scalePrivacyPatch`, except that the size is read from the regular surface's current
     * width and height instead of being passed in.
     */
    override fun refreshPatch() {
        runOnUIThread(context) {
            val rawPatchList = BaseDecoder.patchMap[cameraDevice?.channelId.orEmpty()]
                ?: ArrayList()
            val width = binding.archiverSurfaceView.width
            val height = binding.archiverSurfaceView.height
            rawPatchList.forEachIndexed { index, it ->
                val patch = calculatePatch(width, height, it)
                updatePatchSizeAndMargins(patch, index, binding.patchContainer, context)
            }
            updatePrivacyPatchContainerSize(binding.patchContainer, width, height)
            movePrivacyPatchContainerDelayed(binding.patchContainer, binding.archiverSurfaceView)
        }
    }

    override fun movePrivacyPatchContainer(x: Float, y: Float) {
        // The member takes two floats, so this three-argument call resolves to the imported
        // top-level function of the same name and does not recurse.
        movePrivacyPatchContainer(context, binding.patchContainer, binding.archiverSurfaceView)
    }

    /**
     * Maps 0, 1 and 2 to wall, ceiling and table, and any other byte to ceiling. A wall mount sets
     * the default pan to 90.0 and every other mount to 0.0; for example, byte 0 gives wall and
     * 90.0, and byte 7 gives ceiling and 0.0.
     */
    override fun changeMountType(mountType: Byte) {
        when (mountType.toInt()) {
            0 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall
            1 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
            2 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Table
            else -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
        }.let { mount ->
            binding.oncamSurfaceView.cameraMount = mount
            when (mount) {
                DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall -> binding.oncamSurfaceView.defaultPan =
                    90.0

                else -> binding.oncamSurfaceView.defaultPan = 0.0
            }
        }
    }

    override fun markPrivacyPatch(isPresent: Boolean) {
        isPrivacyPatchPresent = isPresent
    }

    /**
     * Starts the regular surface with `isLocked` true, matching the unchecked lock box that
     * `setupLock` toggles. `ArchiverSurfaceCallback` calls `onSurfaceCreated`, which begins
     * observing. `ConnectionHelper` receives `this` twice, once for each contract it needs.
     */
    private fun init() {
        binding.archiverSurfaceView.holder.addCallback(ArchiverSurfaceCallback(this))
        binding.archiverSurfaceView.isLocked = true
        binding.oncamSurfaceView.dewarperOrientationContract = this
        binding.oncamSurfaceView.holder.addCallback(OnCamCallback(this))
        onCamGestureHelper.setGestureListener(binding.oncamSurfaceView, context)
        connectionHelper = ConnectionHelper(context, frameRelay, this, this)
        binding.archiverSurfaceView.contract = this
    }

    /**
     * Returns the stream to its not-started state for the polling and the new-stream check, and
     * through `setIsOncam` shows the patch container again and persists the camera.
     */
    private fun resetFlags() {
        streamReached = false
        framesAvailable = false
        cameraDevice?.isOncam = false
        setIsOncam(
            isOnCam = false,
            cameraLabel = cameraDevice?.cameraLabel.orEmpty()
        )
    }

    private fun restoreInitialSurfacesVisibility() {
        binding.oncamSurfaceView.visibility = View.GONE
        binding.archiverSurfaceView.visibility = View.VISIBLE
    }

    private fun setupViews() {
        setupLock()
        setupFullscreen()
        setupLabel()
        setupSnapshot()
        setupTextOverlay()
    }

    /**
     * Resets whichever surface is currently showing video, chosen by the camera's oncam flag.
     */
    private fun resetImageZoom() {
        if (cameraDevice?.isOncam == true) {
            binding.oncamSurfaceView.resetImage()
        } else {
            binding.archiverSurfaceView.resetImage()
        }
    }

    /**
     * Persists the current camera before reading it back, so that `restoreOrUpdateCameraDevice`
     * sees the latest state. It must run before the subscriptions, because
     * `observeVideoGridEvents` captures the refreshed camera and its channel id. It adds
     * subscriptions without clearing old ones, so callers that restart clear them first.
     */
    private fun setupObservers(playbackEventType: PlaybackEventBus.EventType) {
        cameraDevice?.let {
            archiverUtils.updatePersistedCamera(context, adapterPosition, it)
        }
        restoreOrUpdateCameraDevice(playbackEventType)
        Timber.i("Setting up observers, retrieved camera is: $cameraDevice")
        observePlaybackEvents()
        observeUpdateEvents()
        observeFrameTime()
        observeVideoGridEvents(cameraDevice)
    }

    /**
     * The first call only records the archive date. Later, forward and rewind keep the persisted
     * date, which `observeFrameTime` keeps at the last shown frame, while any other event type
     * restores `initialDate`. For example, after starting at 10:00 and playing to 10:05, REWIND
     * resumes near 10:05 but RESET returns to 10:00.
     */
    private fun restoreOrUpdateCameraDevice(playbackEventType: PlaybackEventBus.EventType) {
        cameraDevice = archiverUtils.retrieveCameraDevice(context, adapterPosition)
        if (initialDate == null) {
            initialDate = cameraDevice?.archiveDate
        } else {
            if (playbackEventType.isForwarding() || playbackEventType.isRewinding()) {
                cameraDevice?.incrementChannelId()
            } else {
                cameraDevice?.archiveDate = initialDate
                cameraDevice?.incrementChannelId()
            }
        }
    }

    /**
     * When maximized, the surface keeps its initial size, spans the full width and is centred
     * vertically: with a view height of 1000 and an initial height of 600, top is 200 and bottom
     * is 800. Otherwise it keeps its current bounds. The cast requires the view's context to be an
     * Activity.
     */
    private fun reAdjustDimensionsForSurface(isMaximized: Boolean) {
        if (isMaximized) {
            val displaySize = Point()
            (context as Activity).window?.windowManager?.defaultDisplay?.getSize(displaySize)
            val viewHeight = height
            val surfaceViewMeasuredHeight = binding.archiverSurfaceView.initialHeight
            val surfaceViewLeft = 0
            val surfaceViewTop = (viewHeight / 2) - (surfaceViewMeasuredHeight / 2)
            val surfaceViewRight = width
            val surfaceViewBottom = (viewHeight / 2) + (surfaceViewMeasuredHeight / 2)
            binding.archiverSurfaceView.setDimensions(
                binding.archiverSurfaceView.initialWidth,
                binding.archiverSurfaceView.initialHeight,
                surfaceViewLeft,
                surfaceViewTop,
                surfaceViewRight,
                surfaceViewBottom,
                orientation,
                true
            )
        } else {
            binding.archiverSurfaceView.setDimensions(
                binding.archiverSurfaceView.width,
                binding.archiverSurfaceView.height,
                binding.archiverSurfaceView.left,
                binding.archiverSurfaceView.top,
                binding.archiverSurfaceView.right,
                binding.archiverSurfaceView.bottom,
                orientation,
                true
            )
        }
    }

    /**
     * Does nothing until a decoder exists. On oncam frames the decoder is flagged to take the
     * screenshot itself; otherwise the surface bitmap is read on an IO thread (`subscribeOn`
     * applies to `fromCallable`), converted and saved, and the save result is handled on the main
     * thread.
     */
    private fun setupSnapshot() {
        binding.snapshot?.setOnClickListener {
            decoder?.let { decoder ->
                if (isCameraOnCam()) {
                    decoder.screenshotRequested = true
                } else {
                    snapshotDisposable.add(
                        Observable
                            .fromCallable {
                                binding.archiverSurfaceView.bitmap
                            }
                            .flatMap { bitmap -> ArchiverViewSnapshotBitmapToSource(this@ArchiverView, decoder)(bitmap) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({ snapshotSaved -> ArchiverViewSnapshotSaveHandler(this@ArchiverView, decoder)(snapshotSaved) }, { throwable -> ArchiverViewSnapshotErrorLogger(throwable) })
                    )
                }
            }
        }
    }

    /**
     * Checking the box sets the shared `swipeLock`, stops list scrolling, unlocks the surface and,
     * outside fullscreen, moves the header down before re-applying the current bounds. Unchecking
     * reverses all of this and also resets any zoom.
     */
    private fun setupLock() {
        binding.lock?.setOnClickListener { view ->
            Timber.d("Swiping locked? ${(view as CheckBox).isChecked}")
            if (view.isChecked) {
                swipeLock.set(true)
                recyclerViewContract?.disableScrollAndHideControls()
                binding.archiverSurfaceView.isLocked = false
                if (recyclerViewContract?.isFullscreen == false) {
                    moveHeaderToTheBottom()
                }
                reAdjustDimensionsForSurface(false)
            } else {
                swipeLock.set(false)
                binding.archiverSurfaceView.isLocked = true
                recyclerViewContract?.enableScrollAndShowControls()
                resetImageZoom()
                if (recyclerViewContract?.isFullscreen == false) {
                    moveHeaderToTheTop()
                }
            }
        }
    }

    private fun adjustFullscreenButtonVisibility() {
        binding.enterExitFullscreen.visibility = View.VISIBLE
    }

    /**
     * When fullscreen is left and the last requested page passes `ifOperationAudit`, the lock is
     * released first, so the later lock check is skipped and the connection is closed by the
     * contract. Otherwise fullscreen is left normally, and a still-checked lock moves the header
     * down.
     */
    private fun setupFullscreen() {
        adjustFullscreenButtonVisibility()
        binding.enterExitFullscreen?.setOnClickListener { view ->
            val opPageName = UserPreferencesHelper.retrieveLastRequestedSLPage(context)
            if ((view as CheckBox).isChecked) {
                recyclerViewContract?.enterFullScreenVideoMode()
                recyclerViewContract?.enableRotationForFullscreenVideoInReact()
                if (binding.lock?.isChecked == true) {
                    moveHeaderToTheTop()
                    recyclerViewContract?.moveControlsToTheBottomOfVideoContainer()
                }
            } else {
                if (opPageName != null && opPageName.ifOperationAudit()) {
                    binding.lock?.isChecked = false
                    recyclerViewContract?.exitFullScreenVideoModeAndCloseConnection()
                } else {
                    recyclerViewContract?.exitFullScreenVideoMode()
                    recyclerViewContract?.disableRotationForFullscreenVideoInReact()
                }
                if (binding.lock?.isChecked == true) {
                    moveHeaderToTheBottom()
                    recyclerViewContract?.moveControlsBetweenVideoAndReact()
                }
            }
        }
    }

    /**
     * Pins the header to the parent's bottom and stretches the text overlay from the parent's top
     * to the header's bottom, with a 40 dp bottom margin.
     */
    private fun moveHeaderToTheBottom() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.archiverParent)
        constraintSet.clear(R.id.header, ConstraintSet.TOP)
        constraintSet.connect(R.id.header, ConstraintSet.BOTTOM, R.id.archiverParent, ConstraintSet.BOTTOM)
        constraintSet.clear(R.id.archiveViewTextOverlay, ConstraintSet.TOP)
        constraintSet.clear(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.archiveViewTextOverlay, ConstraintSet.TOP, R.id.archiverParent, ConstraintSet.TOP)
        constraintSet.connect(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM, R.id.header, ConstraintSet.BOTTOM)
        constraintSet.setMargin(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM, 40.dpToPx())
        constraintSet.applyTo(binding.archiverParent)
    }

    /**
     * Pins the header to the parent's top and places the text overlay between the header's bottom
     * and the parent's bottom, with a 40 dp bottom margin.
     */
    private fun moveHeaderToTheTop() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.archiverParent)
        constraintSet.clear(R.id.header, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.header, ConstraintSet.TOP, R.id.archiverParent, ConstraintSet.TOP)
        constraintSet.clear(R.id.archiveViewTextOverlay, ConstraintSet.TOP)
        constraintSet.clear(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.archiveViewTextOverlay, ConstraintSet.TOP, R.id.header, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM, R.id.archiverParent, ConstraintSet.BOTTOM)
        constraintSet.setMargin(R.id.archiveViewTextOverlay, ConstraintSet.BOTTOM, 40.dpToPx())
        constraintSet.applyTo(binding.archiverParent)
    }

    private fun setupLabel() {
        binding.title?.text = cameraDevice?.cameraLabel
    }

    /**
     * The UI bus is shared, so every tile reacts to each action. Both fullscreen actions sync the
     * checkbox without firing its click listener and re-centre the surface at its initial size.
     */
    private fun observeUIEvents() {
        uiDisposable.add(
            ArchiverUIBus.ARCHIVER_UI_BUS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    when (it) {
                        ArchiverUIBus.ArchiverUIAction.FULL_SCREEN_VIDEO_OFF -> {
                            binding.enterExitFullscreen.isChecked = false
                            reAdjustDimensionsForSurface(true)
                        }

                        ArchiverUIBus.ArchiverUIAction.FULL_SCREEN_VIDEO_ON -> {
                            binding.enterExitFullscreen.isChecked = true
                            reAdjustDimensionsForSurface(true)
                        }

                        ArchiverUIBus.ArchiverUIAction.HIDE_TITLE_BAR -> binding.header.visibility =
                            View.GONE

                        ArchiverUIBus.ArchiverUIAction.SHOW_TITLE_BAR -> binding.header.visibility =
                            View.VISIBLE
                    }
                }, { throwable -> ArchiverViewObserveUIEventsErrorLogger(throwable) })
        )
    }

    /**
     * Only events for this tile's adapter position are handled, on the main thread.
     */
    private fun observePlaybackEvents() {
        playbackDisposable.add(
            PlaybackEventBus.PLAYBACK_BUS
                .filter { it.itemPosition == adapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ playbackEvents -> handlePlaybackEvent(playbackEvents) }, { throwable -> ArchiverViewObservePlaybackEventsErrorLogger(throwable) })
        )
    }

    /**
     * Update events are not filtered here; `handleUpdateEvent` drops those for other recorders by
     * comparing ids.
     */
    private fun observeUpdateEvents() {
        updateEventsDisposable.add(
            UpdateEventBus.UPDATE_BUS
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ updateEvent -> handleUpdateEvent(updateEvent) }, { throwable -> ArchiverViewObserveUpdateEventsErrorLogger(throwable) })
        )
    }

    /**
     * Consecutive equal time events are dropped. Each new one updates the time label and the
     * camera's archive date and persists the camera with the extra true flag, so a later forward
     * or rewind resumes from the last shown frame.
     */
    private fun observeFrameTime() {
        timeDisposable.add(
            timeRelay
                .filter { it.cameraLabel == cameraDevice?.cameraLabel }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ timeCallback ->
                    binding.time?.text = timeCallback.timeString
                    lastFrameTime = timeCallback.timeString
                    val date = Date(timeCallback.latestFrameTime)
                    cameraDevice?.archiveDate = date
                    cameraDevice?.let {
                        archiverUtils.updatePersistedCamera(context, adapterPosition, it, true)
                    }
                }, { throwable -> ArchiverViewObserveFrameTimeErrorLogger(throwable)})
        )
    }

    /**
     * Does nothing without a camera. Events are matched by WebRTC channel id and handled on an IO
     * thread, so UI work inside goes through the `runOnUIThread` helpers. The handshake normally
     * moves through authenticate, channel details, live request and peer stream before ON_FRAME
     * events carry video.
     */
    private fun observeVideoGridEvents(cameraDevice: CameraDevice?) {
        if (cameraDevice == null) return
        Timber.tag("WEB_RTC").d("Observing Video Grid Events of cam: $cameraDevice")
        videoEventsDisposable.add(
            VideoGridEventBus.BUS
                .filter { videoGridEvent -> filterVideoGridEvents(videoGridEvent, cameraDevice) }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ videoGridEvent ->
                    val webRTCResponseHandler =
                        WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[videoGridEvent.recorderId] as WebRTCResponseHandler?
                    when (videoGridEvent.eventType) {
                        VideoGridEventType.CONNECTION_STATE_CHECK -> {
                            // Stops the current polling before the handler runs; the handler is
                            // given callbacks to start polling again and to reconnect over WebRTC.
                            connectionStateObserverDisposable.clear()
                            currentEvent = VideoGridEventType.AUTHENTICATE
                            videoGridEventHandler.onConnectionCheckEvent(
                                ArchiverViewObserveConnectionStateCall(this),
                                ArchiverViewConnectArchiveOverWebRtcCall(this),
                                videoGridEvent
                            )
                        }

                        VideoGridEventType.AUTHENTICATE -> {
                            currentEvent = VideoGridEventType.AUTHENTICATE
                            findAndAuthenticateRecorder(videoGridEvent.recorderId)
                        }

                        VideoGridEventType.BROADCAST_GET_CHANNEL_DETAILS -> {
                            // A broadcast records the stage as GET_CHANNEL_DETAILS and reuses the
                            // same handler, but unlike the direct GET_CHANNEL_DETAILS case it
                            // keeps the shared `ConnectionUtils.videoDetailsArray`.
                            currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                            videoGridEventHandler.onGetChannelDetails(
                                videoGridEvent,
                                cameraDevice,
                                webRTCResponseHandler
                            )
                        }

                        VideoGridEventType.GET_CHANNEL_DETAILS -> {
                            ConnectionUtils.videoDetailsArray = null
                            currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                            videoGridEventHandler.onGetChannelDetails(
                                videoGridEvent,
                                cameraDevice,
                                webRTCResponseHandler
                            )
                        }

                        VideoGridEventType.CREATE_LIVE_REQUEST -> {
                            // Passes the current direction so that the live request starts playing
                            // the right way.
                            currentEvent = VideoGridEventType.CREATE_LIVE_REQUEST
                            videoGridEventHandler.onCreateLiveRequest(
                                videoGridEvent,
                                cameraDevice,
                                webRTCResponseHandler,
                                playbackDirection
                            )
                        }

                        VideoGridEventType.PEER_STREAM -> {
                            currentEvent = VideoGridEventType.PEER_STREAM
                            videoGridEventHandler.onPeerStream(
                                videoGridEvent,
                                cameraDevice,
                                webRTCResponseHandler
                            ).let {
                                // The handler returns a pair: whether the stream was reached, and
                                // the stream address that `modifyArchiveStream` later uses.
                                streamReached = it.first
                                this@ArchiverView.cameraDevice?.streamAddress = it.second
                            }
                        }

                        // Passing `frameRelay` lets the handler feed WebRTC frames into the same
                        // decoder input that the direct path uses.
                        VideoGridEventType.ON_FRAME -> videoGridEventHandler.onFrameEvent(
                            videoGridEvent,
                            cameraDevice,
                            webRTCResponseHandler,
                            frameRelay
                        )

                        VideoGridEventType.GET_RECORD_COVERAGE_ERROR -> {
                            videoGridEventHandler.onRecordCoverageError(context)
                            hideLoader()
                            disconnect()
                        }

                        // Given the stage reached so far and the view's current camera, which can
                        // differ from the camera captured when this subscription was made.
                        VideoGridEventType.STREAM_CLOSED -> videoGridEventHandler.onStreamClosed(
                            videoGridEvent,
                            currentEvent,
                            this@ArchiverView.cameraDevice
                        )

                        VideoGridEventType.FAULT_RESPONSE -> {
                            showCameraNotAvailable()
                            disconnect()
                        }

                        else -> {}
                    }
                }, { throwable -> ArchiverViewObserveVideoGridEventsErrorLogger(throwable) })
        )
    }

    /**
     * Picks the synchronous or asynchronous helper from `DecoderVariant`; both get the same
     * relays, channel id, callbacks and the regular surface, and the new decoder replaces the
     * field. Reset and new-stream paths dispose the old decoder before this runs.
     */
    private fun subscribeToDecoder() {
        cameraDevice?.let { cameraDevice ->
            decoder = if (DecoderVariant.synchronousDecoderMode()) {
                DecodingHelperSynchronous(
                    frameRelay,
                    timeRelay,
                    fpsRelay,
                    bitrateRelay,
                    cameraDevice.channelId,
                    this,
                    null,
                    binding.archiverSurfaceView.holder.surface,
                    TimeFormat.SINGLE_VIDEO,
                    cameraDevice,
                    true,
                    true
                )
            } else {
                DecodingHelperAsynchronous(
                    frameRelay,
                    timeRelay,
                    fpsRelay,
                    bitrateRelay,
                    cameraDevice.channelId,
                    this,
                    null,
                    binding.archiverSurfaceView.holder.surface,
                    TimeFormat.SINGLE_VIDEO,
                    cameraDevice,
                    true,
                    true
                )
            }
            decoder?.let {
                decoderDisposable.add(it.subscribe())
            }
        }
    }

    /**
     * Posts a CONNECTION_STATE_CHECK with an empty payload on the shared bus, tagged with this
     * camera's channel id, so it comes back through this tile's own `observeVideoGridEvents`
     * filter.
     */
    private fun getConnectionCheckEvent(cameraDevice: CameraDevice) {
        VideoGridEventBus.BUS.onNext(
            VideoGridEvent(
                eventType = VideoGridEventType.CONNECTION_STATE_CHECK,
                webRTCChannelId = cameraDevice.webRTCChannelId,
                bytes = ByteArray(0),
                stringResponse = "",
                recorderId = cameraDevice.recorderId().toString()
            )
        )
    }

    /**
     * Polls the connection while the stream has not yet produced frames. interval(2, 5) emits 0 at
     * 2 s, then 1 at 7 s, 2 at 12 s, 3 at 17 s, and so on. Tick 0 matches no check, so the first
     * probe can only be sent at 7 s. Tick 1 only needs the stream to be missing. Ticks 2 to 9 also
     * need frames to be missing; tick 10 stops the polling.
     */
    internal fun observeConnectionState() {
        // Each probe, once it returns through `observeVideoGridEvents`, clears this subscription;
        // further ticks happen only if polling is started again.
        connectionStateObserverDisposable.add(
            Observable.interval(2, 5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.i("Checking state of connection. #$it")
                cameraDevice?.let { cameraDevice ->
                    when (it) {
                        1L -> {
                            if (!streamReached) getConnectionCheckEvent(cameraDevice)
                        }

                        2L -> {
                            if (!streamReached && !framesAvailable) getConnectionCheckEvent(
                                cameraDevice
                            )
                        }

                        else -> {
                            if (it in 3..9) {
                                if (!streamReached && !framesAvailable) getConnectionCheckEvent(
                                    cameraDevice
                                )
                            } else if (it >= 10) {
                                // Tick 10 arrives 52 s after subscription (2 + 10 × 5).
                                connectionStateObserverDisposable.clear()
                            }
                        }
                    }
                }
            }, { throwable -> ArchiverViewObserveConnectionStateErrorLogger(throwable) })
        )
    }

    /**
     * Only recorder updates are applied. The camera takes the parsed recorder only when its id
     * matches the camera's current recorder.
     */
    private fun handleUpdateEvent(updateEvent: UpdateEvent) {
        when (updateEvent.type) {
            UpdateEventBus.EventType.DVR -> {
                // Gson may return null; when the camera also has no recorder, both ids are null,
                // so the match succeeds and `dvr` stays null.
                val updatedDvr = TextTools.gson.fromJson(updateEvent.dataToParse, DVR::class.java)
                if (updatedDvr?.id == cameraDevice?.dvr?.id) {
                    cameraDevice?.dvr = updatedDvr
                    Timber.i("Recorder updated @ $cameraDevice")
                }
            }

            else -> {}
        }
    }

    private fun handlePlaybackEvent(playbackEvent: PlaybackEvent) {
        when (playbackEvent.type) {
            PlaybackEventBus.EventType.PLAY -> onPlayClick()
            PlaybackEventBus.EventType.PAUSE -> onPauseClick()
            PlaybackEventBus.EventType.REWIND -> onRewindClick()
            PlaybackEventBus.EventType.FORWARD -> onForwardClick()
            PlaybackEventBus.EventType.RESET -> onResetClick()
            PlaybackEventBus.EventType.DISCONNECT -> onDisconnect()
            PlaybackEventBus.EventType.DISPLAY_OVERLAY -> onDisplayOverlayClick()
            PlaybackEventBus.EventType.HIDE_OVERLAY -> onHideOverlayClick()
            else -> {}
        }
    }

    /**
     * Logs every event except ON_FRAME, which arrives for every frame, and keeps only events on
     * this camera's WebRTC channel.
     */
    private fun filterVideoGridEvents(event: VideoGridEvent, cameraDevice: CameraDevice): Boolean {
        if (event.eventType != VideoGridEventType.ON_FRAME) {
            Timber.i("New event $event @ $cameraDevice")
        }
        return event.webRTCChannelId == cameraDevice.webRTCChannelId
    }

    /**
     * Resets the recorder's auth observer, then reuses any stored video session id. With a session
     * the handshake skips straight to channel details; without one it starts from authentication.
     */
    internal fun connectArchiveOverWebRTC(recorderId: String) {
        WebRTCConnectionHelper.webRTCConnectionHelper.resetAuthEventObserver(recorderId)
        UserPreferencesHelper.retrieveVideoSessionID(context, recorderId)?.let {
            cameraDevice?.videoSessionId = it
        }
        if (cameraDevice?.videoSessionId.isNullOrEmpty()) {
            findAndAuthenticateRecorder(recorderId)
        } else {
            Timber.i("Video session already exists. $cameraDevice")
            cameraDevice?.let { triggerGetChannelDetails(it, recorderId) }
                ?: findAndAuthenticateRecorder(recorderId)
        }
    }

    /**
     * Finds the first global recorder with a matching id and posts one AUTHENTICATE_DEVICE request
     * built from the current session and that recorder's token. The event carries a new
     * `CameraDevice` wrapping only the recorder, and the channel id defaults to 1 when there is no
     * camera. When nothing matches, the call only logs.
     */
    private fun findAndAuthenticateRecorder(recorderId: String) {
        val recorders = UserPreferencesHelper.retrieveGlobalDVRs(context)
        recorders?.forEach {
            if (it.id == recorderId) {
                Timber.tag("WEB_RTC")
                    .d("Sending event - authenticate: $it, wChId: ${cameraDevice?.webRTCChannelId}")
                val session = SessionProvider(context).getSessionSimple(SLDatabase.getDatabase(context))
                val samlToken =
                    UserPreferencesHelper.retrieveSamlToken(it.id, context())
                WebRTCEventBus.AUTHENTICATE_BUS.onNext(
                    WebRTCEvent(
                        eventType = WebRTCEventType.AUTHENTICATE_DEVICE,
                        request = arrayOf(
                            WebRTCRequestTemplates.createWebRTCAuthenticateDeviceRequest(
                                session = session,
                                dvr = it,
                                token = samlToken,
                                tokenBytes = samlToken.toByteArray(charset = Charsets.UTF_8)
                            )
                        ),
                        webRTCChannelId = cameraDevice?.webRTCChannelId ?: 1,
                        cameraDevice = CameraDevice(dvr = it),
                        recorderId = it.id.toString()
                    )
                )
                return
            }
        }
        Timber.tag("WEB_RTC").d("Auth skipped - no match for $recorderId")
    }

    /**
     * Asks the recorder's response handler to build the channel-details event from the session id
     * and channel; when the handler or the event is null, only a warning is logged.
     */
    private fun triggerGetChannelDetails(cameraDevice: CameraDevice, recorderId: String) {
        (WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[recorderId] as WebRTCResponseHandler?)?.webRTCEvent(
            cameraDevice, cameraDevice.videoSessionId,
            cameraDevice.webRTCChannelId
        )?.let {
            WebRTCEventBus.BUS.onNext(it)
        } ?: Timber.tag("WEB_RTC").w("Get Channel Details not triggered - event was null!")
    }

    /**
     * Replaces the camera's recorder with the persisted entry of the same id. `return@forEach`
     * ends only the current iteration, so with duplicate ids the last match is kept.
     */
    private fun getMostRecentDVRObject() {
        val globalDvrMap = UserPreferencesHelper.retrieveDVRMap(context)
        globalDvrMap?.forEach { globalDvr ->
            if (globalDvr.id == cameraDevice?.dvr?.id) {
                cameraDevice?.dvr = globalDvr
                return@forEach
            }
        }
    }

    /**
     * On the first PLAY, frames and stream are both absent, so `shouldRequestNewStreamForR5` is
     * true and a fresh forward stream is requested, with zoom persistence off because `firstRun`
     * is still true. Later, a user pause is resumed in place, and any other case reconnects with
     * `connect`.
     */
    private fun onPlayClick() {
        getMostRecentDVRObject()
        Timber.i("Playing $cameraDevice")
        if (shouldRequestNewStreamForR5(PlaybackEventBus.EventType.FORWARD, !firstRun)) {
            cameraDevice?.let {
                if (it.webRTC()) {
                    playbackDirection = 1
                    requestNewWebRTCStream(1, it, PlaybackEventBus.EventType.FORWARD)
                } else {
                    playbackDirection = 1
                    requestNewDirectStream(1, PlaybackEventBus.EventType.FORWARD)
                }
            }
        } else {
            if (wasPausedByUser.getAndSet(false)) {
                cameraDevice?.let {
                    if (it.webRTC()) {
                        modifyWebRTCArchiveStream(PlaybackEventBus.EventType.PLAY, it)
                    } else {
                        modifyArchiveStream(PlaybackEventBus.EventType.PLAY)
                    }
                }
            } else {
                connect()
            }
        }
    }

    /**
     * The first call seeds the shared counter from the camera's channel id, or 1 without a camera;
     * later calls add one modulo 255 for all tiles. Seeded at 253, the next values are 254, 0, 1.
     */
    private fun getValidWebRTCChannelId(): Int {
        if (globalWebRTCChannelId == -1) {
            globalWebRTCChannelId = cameraDevice?.webRTCChannelId ?: 1
        } else {
            globalWebRTCChannelId += 1
            globalWebRTCChannelId %= 255
        }
        return globalWebRTCChannelId
    }

    /**
     * Everything runs only when the camera is not reported offline. The decoder subscribes before
     * connecting because `frameRelay` does not replay earlier frames. The chosen channel id is
     * registered in the shared camera map so that WebRTC responses can find this camera. Nothing
     * connects without an archive date and a recorder, and the transport is chosen by the
     * recorder's `isWebRTC`.
     */
    private fun connect(forcedDirection: Int? = null) {
        checkIfCameraOnline {
            resetFlags()
            showLoader()
            subscribeToDecoder()
            observeConnectionState()
            if (forcedDirection != null) {
                playbackDirection = forcedDirection
            } else {
                playbackDirection = 1
            }
            WebRTCConnectionHelper.webRTCConnectionHelper.playbackRate = playbackDirection
            cameraDevice?.webRTCChannelId = getValidWebRTCChannelId()
            cameraDevice?.let { cameraDevice ->
                (WebRTCConnectionHelper.webRTCConnectionHelper.cameraDevicesMap as MutableMap<Int, CameraDevice>)[cameraDevice.webRTCChannelId] =
                    cameraDevice
                cameraDevice.archiveDate?.let {
                    cameraDevice.dvr?.let { dvr ->
                        if (dvr.isWebRTC) {
                            connectArchiveOverWebRTC(dvr.id)
                        } else {
                            connectToArchiveStream(cameraDevice, it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the pause so that the next PLAY resumes the same stream instead of reconnecting.
     */
    private fun onPauseClick() {
        Timber.i("Pausing $cameraDevice")
        wasPausedByUser.set(true)
        cameraDevice?.let {
            if (it.webRTC()) {
                modifyWebRTCArchiveStream(PlaybackEventBus.EventType.PAUSE, it)
            } else {
                modifyArchiveStream(PlaybackEventBus.EventType.PAUSE)
            }
        }
    }

    /**
     * Reconnects only after the web socket has closed, with RESET so the camera returns to
     * `initialDate`; the overlay is cleared at once, before the reconnect.
     */
    private fun onResetClick() {
        Timber.i("Resetting $cameraDevice")
        disconnect {
            setupObservers(PlaybackEventBus.EventType.RESET)
            connect()
        }
        clearTextOverlay()
    }

    /**
     * Opens a new forward stream when `shouldRequestNewStreamForR5` requires it; otherwise it asks
     * the open stream to change speed.
     */
    private fun onForwardClick() {
        Timber.i("Forwarding $cameraDevice")
        if (shouldRequestNewStreamForR5(PlaybackEventBus.EventType.FORWARD)) {
            cameraDevice?.let {
                if (it.webRTC()) {
                    playbackDirection = 1
                    requestNewWebRTCStream(1, it, PlaybackEventBus.EventType.FORWARD)
                } else {
                    playbackDirection = 1
                    requestNewDirectStream(1, PlaybackEventBus.EventType.FORWARD)
                }
            }
        } else {
            cameraDevice?.let {
                if (it.webRTC()) {
                    modifyWebRTCArchiveStream(PlaybackEventBus.EventType.FORWARD, it)
                } else {
                    modifyArchiveStream(PlaybackEventBus.EventType.FORWARD)
                }
            }
        }
        clearTextOverlay()
    }

    /**
     * Same decision as forward, but a new stream is opened with direction -1.
     */
    private fun onRewindClick() {
        Timber.i("Rewinding $cameraDevice")
        if (shouldRequestNewStreamForR5(PlaybackEventBus.EventType.REWIND)) {
            cameraDevice?.let {
                if (it.webRTC()) {
                    playbackDirection = -1
                    requestNewWebRTCStream(-1, it, PlaybackEventBus.EventType.REWIND)
                } else {
                    playbackDirection = -1
                    requestNewDirectStream(-1, PlaybackEventBus.EventType.REWIND)
                }
            }
        } else {
            cameraDevice?.let {
                if (it.webRTC()) {
                    modifyWebRTCArchiveStream(PlaybackEventBus.EventType.REWIND, it)
                } else {
                    modifyArchiveStream(PlaybackEventBus.EventType.REWIND)
                }
            }
        }
        clearTextOverlay()
    }

    /**
     * The visibility change is posted to the overlay's queue. Scrolling is only touched when no
     * tile holds the swipe lock, since the lock already disables it.
     */
    private fun onDisplayOverlayClick() {
        binding.archiveViewTextOverlay.post {
            binding.archiveViewTextOverlay.visibility = View.VISIBLE
        }
        if (!swipeLock.get()) {
            recyclerViewContract?.disableScrollAndHideControls()
        }
    }

    private fun onHideOverlayClick() {
        binding.archiveViewTextOverlay.post {
            binding.archiveViewTextOverlay.visibility = View.GONE
        }
        if (!swipeLock.get()) {
            recyclerViewContract?.enableScrollAndShowControls()
        }
    }

    /**
     * `&&` binds tighter than `||`. For R5 recorders a new stream is needed when moving forward
     * while rewinding, when the direction is 0, or when rewinding while the direction is 1 or 2.
     * For any recorder it is needed when nothing has started yet, and for R5 also after a user
     * pause. Example: R5 at direction 1 and REWIND gives true, while a non-R5 stream with frames
     * flowing gives false and is modified in place.
     */
    private fun shouldRequestNewStreamForR5(
        playbackEventType: PlaybackEventBus.EventType,
        shouldPersistZoomLevel: Boolean = true
    ): Boolean {
        // Falls back to the globally stored recorder when the camera has none.
        val dvr = cameraDevice?.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        if (dvr.isR5) {
            if (playbackEventType.isForwarding() && playbackDirection == -1) {
                this.shouldPersistZoomLevel = shouldPersistZoomLevel
                return true
            } else if (playbackDirection == 0 || playbackDirection == 1 && playbackEventType.isRewinding() || playbackDirection == 2 && playbackEventType.isRewinding()) {
                this.shouldPersistZoomLevel = shouldPersistZoomLevel
                return true
            }
        }
        this.shouldPersistZoomLevel = shouldPersistZoomLevel
        return (!framesAvailable && !streamReached) || (dvr.isR5 && wasPausedByUser.get())
    }

    /**
     * Closes the channel and disposes the decoder, then clears every subscription before
     * re-observing and connecting in the given direction; unlike `requestNewDirectStream`, it does
     * not wait for a close callback.
     */
    private fun requestNewWebRTCStream(
        playbackDirection: Int,
        cameraDevice: CameraDevice,
        playbackEventType: PlaybackEventBus.EventType
    ) {
        closeWebRTCChannel()
        dispose()
        clearDisposables()
        cameraDevice.incrementChannelId()
        setupObservers(playbackEventType)
        connect(playbackDirection)
    }

    /**
     * Waits until the direct web socket has closed or failed to close before observing again and
     * reconnecting.
     */
    private fun requestNewDirectStream(
        playbackDirection: Int,
        playbackEventType: PlaybackEventBus.EventType
    ) {
        disconnect {
            setupObservers(playbackEventType)
            connect(playbackDirection)
        }
    }

    /**
     * Posts to the UI thread because callers include handlers running on IO threads.
     */
    private fun showLoader() {
        Timber.i("Showing loader $cameraDevice")
        context?.let {
            runOnUIThread(it) {
                binding.loader.visibility = View.VISIBLE
            }
        }
    }

    private fun hideLoader() {
        context?.let {
            runOnUIThread(it) {
                binding.loader.visibility = View.INVISIBLE
            }
        }
    }

    private fun hideErrorMessage() {
        context?.let {
            runOnUIThread(it) {
                binding.errorMessage.visibility = View.GONE
            }
        }
    }

    /**
     * Uses `clear` rather than `dispose`, so each composite can accept new subscriptions after a
     * restart.
     */
    private fun clearDisposables() {
        decoderDisposable.clear()
        connectionDisposable.clear()
        playbackDisposable.clear()
        timeDisposable.clear()
        snapshotDisposable.clear()
        videoEventsDisposable.clear()
        updateEventsDisposable.clear()
        connectionStateObserverDisposable.clear()
    }

    /**
     * Closes the stream on the camera's current WebRTC channel; nothing happens without a camera
     * or recorder id.
     */
    private fun closeWebRTCChannel() {
        cameraDevice?.let { cameraDevice ->
            cameraDevice.recorderId()?.let {
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .closeStream(cameraDevice.webRTCChannelId, it.toString())
            }
        }
    }

    /**
     * Quality is always MEDIUM and the frame type follows the current direction. Bias time is
     * requested unless the camera is an archive transaction video; on success the socket is kept
     * so `disconnect` can close it.
     */
    private fun connectToArchiveStream(cameraDevice: CameraDevice, archiveDate: Date) {
        connectionHelper?.let { helper ->
            val frames = archiverUtils.adjustFramesToSpeed(playbackDirection)
            val validatedStreamQuality = StreamQuality.MEDIUM
            connectionDisposable.add(
                helper
                    .getArchiveStream(
                        frameType = frames,
                        quality = validatedStreamQuality,
                        dateTime = archiveDate,
                        cameraDevice = cameraDevice,
                        direction = playbackDirection,
                        biasTime = cameraDevice.archiveTransactionVideo.not()
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        directWebSocket = it
                        Timber.d("Connected to archive stream.")
                    },
                        { throwable -> ArchiverViewConnectStreamErrorLogger(throwable) })
            )
        }
    }

    /**
     * Computes the new direction from the current one and the event before sending it. It uses the
     * stream address stored from the peer stream result and sends the speed as a Double.
     */
    private fun modifyArchiveStream(playbackEventType: PlaybackEventBus.EventType) {
        playbackDirection = archiverUtils.adjustPlaybackSpeed(playbackDirection, playbackEventType)
        val mCameraDevice = cameraDevice
        if (mCameraDevice != null && connectionHelper != null) {
            val frames = archiverUtils.adjustFramesToSpeed(playbackDirection)
            val streamAddress = mCameraDevice.streamAddress
            connectionHelper
                ?.modifyArchiveStream(frames, mCameraDevice, streamAddress, playbackDirection.toDouble())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe({ result -> Timber.d("Modified stream $result to $playbackDirection speed.") }
                ) { throwable -> Timber.d("Failed to modify stream with $playbackDirection speed. ${throwable.message}") }
        }
    }

    /**
     * Publishes the new rate on the shared WebRTC helper as well as in the modify request for this
     * channel.
     */
    private fun modifyWebRTCArchiveStream(
        playbackEventType: PlaybackEventBus.EventType,
        cameraDevice: CameraDevice
    ) {
        playbackDirection =
            archiverUtils.adjustPlaybackSpeed(
                playbackDirection,
                playbackEventType
            )
        WebRTCConnectionHelper.webRTCConnectionHelper.playbackRate = playbackDirection
        WebRTCConnectionHelper.webRTCConnectionHelper.modifyStream(
            frameRequestType = archiverUtils.adjustFramesToSpeed(playbackDirection),
            playbackRate = playbackDirection,
            webRTCChannelId = cameraDevice.webRTCChannelId,
            cameraDevice = cameraDevice
        )
    }

    /**
     * Resets flags, disposes the decoder and clears subscriptions before closing the WebRTC
     * channel and the socket, so no late frame is decoded. `onCallback` runs after the socket
     * close succeeds or fails; no `observeOn` is used, so it runs on the thread where
     * `closeWebSocket` signals.
     */
    fun disconnect(onCallback: (() -> Unit)? = null) {
        resetFlags()
        decoder?.dispose()
        clearDisposables()
        closeWebRTCChannel()
        wasPausedByUser.set(false)
        disconnectionDisposable.add(
            archiverUtils.closeWebSocket(directWebSocket)
                .subscribe({ closed ->
                    Timber.i("Closed direct webSocket ($closed) of $cameraDevice")
                    disconnectionDisposable.clear()
                    onCallback?.invoke()
                }, { error ->
                    Timber.w("Failed to close webSocket $cameraDevice, ${error.message}")
                    clearDisposables()
                    onCallback?.invoke()
                })
        )
    }

    /**
     * Only an explicit offline report stops the connection; with no camera the check passes and
     * `onCameraOnline` runs.
     */
    private fun checkIfCameraOnline(onCameraOnline: () -> Unit) {
        if (cameraDevice?.isOnline() == false) {
            Timber.w("Camera (${cameraDevice?.cameraLabel}) is offline. Hiding loader and disconnecting.")
            disconnect {
                hideLoader()
            }
            showCameraNotAvailable()
        } else {
            Timber.w("Camera (${cameraDevice?.cameraLabel}) is online.")
            onCameraOnline.invoke()
        }
    }

    fun onDisconnect() {
        disconnect()
    }

    /**
     * Only prepares the subscriptions; playback starts with the next PLAY event. PLAY is neither
     * forward nor rewind, so a re-created surface returns the camera to `initialDate`.
     */
    override fun onSurfaceCreated() {
        Timber.i("Surface created. $cameraDevice")
        setupObservers(PlaybackEventBus.EventType.PLAY)
    }

    /**
     * Disconnects only for a known camera that is not in oncam mode, since oncam playback
     * continues on the other surface.
     */
    override fun onSurfaceDestroyed() {
        Timber.w("Surface destroyed. $cameraDevice")
        if (cameraDevice?.isOncam == false) {
            disconnect()
        }
    }

    override fun adapterPosition(): Int {
        return adapterPosition
    }

    override fun isCameraOnCam(): Boolean {
        return when (val currentDecoder = decoder) {
            is DecodingHelperSynchronous -> currentDecoder.isOnCam
            is DecodingHelperAsynchronous -> currentDecoder.isOnCam
            else -> false
        }
    }

    override fun directStreamReached() {
        streamReached = true
    }

    override fun reAuthorizeFallback() {
        recyclerViewContract?.reAuthorizeArchiver()
    }

    /**
     * Ignores sizes reported for other cameras' labels. While the lock is unchecked and zoom is
     * not being kept, the surface is re-laid out and the patches are rebuilt from the new
     * container size; otherwise the current layout stays and the frame is only marked as shown.
     */
    override fun changeSurfaceSize(
        aspectRatioBmp: Float,
        bmpWidth: Int,
        bmpHeight: Int,
        isOnCamFrame: Boolean,
        startSavingThumbnails: Boolean,
        cameraLabel: String?,
        patchArrayList: ArrayList<RawPatch>
    ) {
        if (cameraLabel != cameraDevice?.cameraLabel) return
        this.bmpWidth = bmpWidth
        this.bmpHeight = bmpHeight
        aRatioBmp = aspectRatioBmp
        if (!binding.lock.isChecked &&
            !shouldPersistZoomLevel
        ) {
            drawingUtils.changeSurfaceSize(
                context,
                binding.archiverSurfaceView,
                width,
                height,
                aRatioBmp,
                bmpWidth,
                bmpHeight,
                isOnCamFrame,
                startSavingThumbnails,
                cameraDevice,
                keepAspectRatio,
                orientation,
                firstRun,
                ArchiverViewChangeSurfaceSizeAction(this),
                patchArrayList
            ) { patchList, containerRelativeWidth, containerRelativeHeight ->
                updateAllPatches(
                    patchList
                )
                updatePrivacyPatchContainerSize(
                    binding.patchContainer,
                    containerRelativeWidth,
                    containerRelativeHeight
                )
            }
        } else {
            onSurfaceSizeChanged()
        }
    }

    /**
     * Clears the zoom flag so the next size change re-lays out, and enables the lock button now
     * that video is visible.
     */
    internal fun onSurfaceSizeChanged() {
        shouldPersistZoomLevel = false
        framesAvailable = true
        firstRun = false
        binding.lock.isEnabled = true
        hideLoader()
        hideErrorMessage()
    }

    override fun context(): Context {
        return context
    }

    /**
     * A privacy patch takes precedence over an unsupported codec; either stops playback. A null
     * bitmap is skipped.
     */
    override fun onDecodedFrame(
        bitmap: Bitmap?,
        isOnCamFrame: Boolean,
        isPrivacyPatchPresent: Boolean,
        isCodecSupported: Boolean
    ) {
        this.isPrivacyPatchPresent = isPrivacyPatchPresent
        if (isPrivacyPatchPresent || !isCodecSupported) {
            if (isPrivacyPatchPresent) showPrivacyPatchMessage() else if (!isCodecSupported) showCodecNotSupported()
            disconnect()
            hideLoader()
        } else {
            bitmap?.let {
                drawingUtils.drawJPEGFrame(
                    binding.archiverSurfaceView.holder.surface,
                    it,
                    keepAspectRatio
                )
            }
        }
    }

    /**
     * The MJPEG path has no size callback, so frames are marked available here; the bounds are
     * applied with `firstRun`, which is then cleared.
     */
    override fun onMJPEGAvailable() {
        framesAvailable = true
        hideLoader()
        binding.archiverSurfaceView.setDimensions(
            binding.archiverSurfaceView.width,
            binding.archiverSurfaceView.height,
            binding.archiverSurfaceView.left,
            binding.archiverSurfaceView.top,
            binding.archiverSurfaceView.right,
            binding.archiverSurfaceView.bottom,
            orientation,
            firstRun
        )
        firstRun = false
    }

    /**
     * Hands the YUV planes with their strides to the oncam view, which draws them.
     */
    override fun renderImage(
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yStride: Int,
        uStride: Int,
        vStride: Int,
        actualWidth: Int,
        actualHeight: Int
    ) {
        drawingUtils.renderImage(
            binding.oncamSurfaceView,
            yBuffer,
            uBuffer,
            vBuffer,
            yStride,
            uStride,
            vStride,
            actualWidth,
            actualHeight
        )
    }

    /**
     * Only a matching label changes the oncam flag and the patch container, which is hidden in
     * oncam mode; the camera is persisted in either case.
     */
    override fun setIsOncam(isOnCam: Boolean, cameraLabel: String) {
        if (cameraDevice?.cameraLabel == cameraLabel) {
            cameraDevice?.isOncam = isOnCam
            UiThreadUtil.runOnUiThread {
                binding.patchContainer.visibility = if (isOnCam) View.GONE else View.VISIBLE
            }
        }
        cameraDevice?.let {
            archiverUtils.updatePersistedCamera(context, adapterPosition, it)
        }
    }

    /**
     * Hiding the regular SurfaceView releases its surface, so `onSurfaceDestroyed()` runs and
     * disconnects unless the camera is already marked oncam.
     */
    override fun swapSurfaces() {
        context?.let {
            runOnUIThread(it) {
                binding.archiverSurfaceView.visibility = View.GONE
                binding.oncamSurfaceView.visibility = View.VISIBLE
            }
        }
    }

    override fun orientation(): Int {
        return ONCAM_ARCHIVER_ORIENTATION
    }

    /**
     * Redirects decoder output to the oncam surface and re-subscribes only when the camera is in
     * oncam mode.
     */
    override fun onSurfaceCreated(holder: SurfaceHolder) {
        Timber.i("Oncam Surface created. $cameraDevice")
        if (cameraDevice?.isOncam == true) {
            decoder?.surface = binding.oncamSurfaceView.holder.surface
            binding.oncamSurfaceView.resetImage()
            setupObservers(PlaybackEventBus.EventType.PLAY)
        }
    }

    /**
     * Restores the regular surface only after the disconnect has finished.
     */
    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        Timber.w("Oncam Surface destroyed. $cameraDevice")
        if (cameraDevice?.isOncam == true) {
            disconnect {
                restoreInitialSurfacesVisibility()
            }
        }
    }

    override fun dispose() {
        decoder?.dispose()
    }

    override fun framesAvailable() = framesAvailable

    /**
     * Like the resolution and codec messages, this one also stops playback; the archive and camera
     * availability messages below only show text.
     */
    override fun showPrivacyPatchMessage() {
        Timber.w("Privacy patch present.")
        context?.let {
            runOnUIThread(it) {
                with(binding.errorMessage) {
                    text = context.getString(R.string.privacy_patch_warning)
                    visibility = View.VISIBLE
                }
            }
        }
        disconnect()
        hideLoader()
    }

    override fun showResolutionNotSupportedByDecoder() {
        Timber.w("Resolution not supported for: ${cameraDevice?.cameraLabel}")
        context?.let {
            runOnUIThread(it) {
                with(binding.errorMessage) {
                    text = context.getString(R.string.resolution_not_supported)
                    visibility = View.VISIBLE
                }
            }
        }
        disconnect()
        hideLoader()
    }

    override fun showCodecNotSupported() {
        Timber.w("Codec not supported.")
        context?.let {
            runOnUIThread(it) {
                with(binding.errorMessage) {
                    text = context.getString(R.string.codec_not_supported_warning)
                    visibility = View.VISIBLE
                }
            }
        }
        disconnect()
        hideLoader()
    }

    private fun showArchiveVideoIsNotAvailable() {
        Timber.w("Archive video is not available offline.")
        context?.let {
            runOnUIThread(it) {
                with(binding.errorMessage) {
                    text = context.getString(R.string.archive_video_unavailable)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showCameraNotAvailable() {
        Timber.w("Camera offline.")
        context?.let {
            runOnUIThread(it) {
                with(binding.errorMessage) {
                    text = context.getString(R.string.camera_unavailable)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The preferences helper instance must also implement `TextOverlayPreferences`, or the cast
     * throws. The overlay starts hidden, and tapping it shows the list controls.
     */
    private fun setupTextOverlay() {
        binding.archiveViewTextOverlay.apply {
            setPreferencesPresenter(
                TextOverlayPreferencesPresenter(
                    textOverlayPreferences = UserPreferencesHelper.getInstance(
                        context
                    ) as TextOverlayPreferences
                )
            )
            visibility = View.GONE
            onScrollRootClickCallback = {
                recyclerViewContract?.showUI()
            }
        }
    }

    /**
     * Shows the placeholder text until a new overlay arrives.
     */
    private fun clearTextOverlay() {
        binding.archiveViewTextOverlay.text = context.getString(R.string.text_overlay_empty)
    }

    /**
     * May be called from a decoding thread, so the text is set on the UI thread.
     */
    override fun onTextOverlay(textOverlay: String) {
        Timber.i("Text overlay is: $textOverlay")
        runOnUIThread(context) {
            binding.archiveViewTextOverlay.text = textOverlay
        }
    }

    /**
     * Null packets need no action in this view.
     */
    override fun onNullPacket() {
    }

    companion object {
        /**
         * Shared by every tile: one tile's lock decides whether the others' overlay actions change
         * list scrolling.
         */
        val swipeLock = AtomicBoolean(false)
        const val ONCAM_ARCHIVER_ORIENTATION = 3
        /**
         * -1 means not yet seeded; `getValidWebRTCChannelId` seeds it and then increments it for
         * every connect on any tile.
         */
        private var globalWebRTCChannelId = -1

        /**
         * Makes the next `getValidWebRTCChannelId` call seed again from the camera's own channel
         * id.
         */
        fun resetGlobalWebRTCChannelId() {
            globalWebRTCChannelId = -1
        }
    }
}
