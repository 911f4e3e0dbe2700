/*
 * Shows one camera's video and runs its connection lifecycle: regular frames go to a zoomable
 * SurfaceView, dewarped on-camera frames go to a GL view, and a loader, a message and two
 * joysticks sit above them. Surface-holder callbacks call connectToCamera, which takes a new
 * shared WebRTC channel id and opens a live or archive stream over a WebRTC data channel (answered
 * on VideoGridEventBus) or a websocket from ConnectionHelper. Packets reach the decoder through
 * frameRelay, and the decoder calls back through the implemented contracts to draw, resize or
 * report failures. Subscriptions are grouped into CompositeDisposables by lifetime, and gestures
 * reach the recorder as PTZ commands via motionEventRelay.
 */
package com.pelriza.searchlight.view

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GestureDetectorCompat

import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.ConnectionUtils
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCRequestTemplates
import com.pelriza.searchlight.connection.webrtc.WebRTCResponseHandler
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.DecoderVariant
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.decode.DecodingHelperSynchronous
import com.pelriza.searchlight.decode.dewarp.DewarperDemoGestureListener
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap
import com.pelriza.searchlight.decode.patch.applyPrivacyPatches
import com.pelriza.searchlight.decode.patch.drawPatches
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.extensions.getVerticalConstraintHeightForAvailableSpaceCalculation
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.video.PTZ
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.ObserverKiller
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.relays.PTZControlModeEventBus
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.relays.SurfaceEventBus
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.SurfaceEventType
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.VideoGridEventType.*
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.video_access.singlevideo.CameraDeviceCallback
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.SurfaceEvent
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable

import io.github.controlwear.virtual.joystick.android.JoystickView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.WebSocket
import org.webrtc.DataChannel

import timber.log.Timber

/**
 * Implements the callback contracts of the connection helpers, the decoders, the dewarper and the
 * zoomable surface, so all of them report back into this one view. The context passed in must be
 * an Activity, because init and several resize methods cast it to one and would throw a
 * ClassCastException otherwise.
 */
class SingleVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), VideoGridViewContract, WebRTCConnectionHelperContract,
        ConnectionHelperContract, DeviceServiceContract,
        DewarperOrientationContract,
        ZoomableSurfaceViewContract {

    /**
     * Host of the on-screen controls. It receives showUI, PTZ menu visibility, play/pause state
     * and the re-authorisation request that connectLiveWebRTC makes when the data channel is
     * closed.
     */
    internal var controlsContract: SingleVideoControlsContract? = null
    /**
     * Surface for regular streams. drawFrame locks its holder's canvas for each bitmap, and
     * observeNewRawPacket hands its Surface to each new decoding helper.
     */
    var surfaceView: ZoomableSurfaceView = ZoomableSurfaceView(context)
    /**
     * Dewarping surface used while the stream is on-camera. renderImage feeds it YUV planes, and
     * it is given this view as its orientation source.
     */
    private var glview: DewarperGLSurfaceView = DewarperGLSurfaceView(context, this)
    /**
     * Inflated with attachToRoot false, so it joins the hierarchy only through tryToAddLoader.
     * hideLoader removes it again rather than only hiding it.
     */
    private var loader: View = LayoutInflater.from(context).inflate(R.layout.item_video_loader, this, false)
    internal var messageForUser: TextView = TextView(context)
    /**
     * Both joysticks are inflated detached. tryToAddZoomControl and tryToAddMoveControl remove and
     * re-add them before use.
     */
    private var zoomControl: JoystickView = LayoutInflater.from(context).inflate(R.layout.item_zoom_joystick, this, false) as JoystickView
    private var moveControl: JoystickView = LayoutInflater.from(context).inflate(R.layout.item_move_joystick, this, false) as JoystickView

    /* == VARIABLES == */
    internal var position = -1
    /**
     * Starts from the last value seen on the orientation bus. It is compared with
     * Configuration.ORIENTATION_LANDSCAPE when the surface is resized and when the info-bar height
     * is derived.
     */
    private var orientation = OrientationEventBus.lastOrientation
    /**
     * Used by the dewarp touch listener. It becomes 2 as soon as a two-finger event is seen, which
     * stops the following ACTION_UP from counting as a tap; ACTION_UP then sets it back to 1.
     */
    private var pointerCount = 1
    /**
     * Time string of the last decoded frame. shareScreenshot appends it to the camera label to
     * form the share caption.
     */
    private var lastFrameTime = ""
    /**
     * Last TimeEvent for this camera. Pause, FF and REW copy its frame time into the archive date.
     * switchStreamToFF and switchStreamToFR reconnect only when it is non-null.
     */
    private var lastTimeEvent: TimeEvent? = null
    /**
     * swapSurfaces sets this before the regular surface is removed, so that surface's
     * surfaceDestroyed callback skips its full teardown while the GL view takes over.
     */
    var doNotDisconnect: Boolean = false
    /**
     * True when the decoder reports an on-camera stream. It picks the GL view over the surface
     * view for resets, orientation resizing and screenshots, and it disables privacy-patch
     * scaling.
     */
    var isOnCam: Boolean = false
    /**
     * While true, showCameraNotAvailable leaves the message hidden; the loader is still removed.
     */
    var messageShouldBeHidden: Boolean = false
    /**
     * Counts thumbnails found identical to an empty bitmap. saveThumbnailEachFiveSeconds resets it
     * to 0 once it reaches 3.
     */
    var blackBitmapCounter = 0
    /**
     * Incremented and read by the decoder through the contract methods below. Nothing in this
     * class resets it.
     */
    var decoderFailureCount = 0
    /**
     * Incremented by checkNullPacketsAmount only after the stream was reached.
     */
    private var nullPacketCounter = 0
    private var closeStreamReceived = false
    /**
     * Bitmap aspect ratio and size from the last changeSurfaceSize call. All three are 0 until
     * that call. adjustSurfaceSizeOnOrientationChange derives the new surface size from aRatioBmp.
     */
    private var aRatioBmp = 0f
    private var bmpWidth = 0
    private var bmpHeight = 0
    private var callback: CameraDeviceCallback? = null

    /* == CONNECTION STATE == */
    enum class ConnectionState {
        CONNECTING, DISCONNECTED
    }

    /**
     * CONNECTING is set at the start of connectToCamera. disconnect, pause and the FF, REW, B2LIVE
     * and ON_CLOSED handlers set DISCONNECTED. The dewarp surfaceCreated callback connects only
     * while the state is DISCONNECTED.
     */
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED

    /* == SUBJECTS == */
    private var frameRelay = PublishSubject.create<ByteArray>()
    /**
     * Subscribed in observeNewBitmap with an empty consumer, so nothing is drawn from it.
     */
    private val bitmapRelay = PublishSubject.create<Bitmap>()
    /**
     * The decoding helper pushes frame times, FPS, bitrate and overlay text into these relays. The
     * observe* methods forward each value to the contract on the main thread. frameRelay above
     * carries the raw packets from ConnectionHelper and from WebRTC ON_FRAME events into the
     * decoder.
     */
    private val timeRelay = PublishSubject.create<TimeEvent>()
    private val fpsRelay = PublishSubject.create<String>()
    private val bitrateRelay = PublishSubject.create<String>()
    private val textOverlayRelay = PublishSubject.create<String>()
    /**
     * Carries PTZ requests from the gesture detectors and the move joystick. Type 1 carries pan
     * and tilt, type 0 carries zoom. A pan or tilt of -1 means there is no offset to apply.
     */
    private val motionEventRelay = PublishSubject.create<PTZ>()

    /* == DISPOSABLES == */
    private val surfaceDisposable = CompositeDisposable()
    /**
     * Subscriptions are grouped by lifetime. surfaceDisposable holds bus observers and PTZ command
     * calls and is cleared by clearSurface. The others hold the thumbnail timer, the null-packet
     * watchdog, the decoder subscription, and the stream, time, FPS and label observers (cleared
     * by clearConnection).
     */
    private val thumbnailDisposable = CompositeDisposable()
    private val timerDisposable = CompositeDisposable()
    private val decoderDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    private val videoEventsCompositeDisposable = CompositeDisposable()
    /**
     * While non-null, observeVideoGridEvents returns early, so a camera has only one grid-event
     * subscription. clearVideoGridEventObserving disposes it and sets it back to null.
     */
    private var videoEventsDisposable: Disposable? = null

    //HELPERS

    private var decodingHelper: DecoderInterface? = null
    /**
     * Created in init(). Until then the non-WebRTC PTZ, live and archive calls do nothing.
     * performPTZMove also needs it on the WebRTC path.
     */
    private var connectionHelper: ConnectionHelper? = null
    /**
     * Stored when a live or archive websocket subscription succeeds. disconnect,
     * disconnectFromLiveStream and disconnectAndReverseStream close it.
     */
    private var webSocket: WebSocket? = null
    /**
     * Direction or rate for reconnects: 1 plays forward, 2 is the first fast-forward step, and -1
     * rewinds. It is also passed to createStreamRequest when a live request is built.
     */
    private var initialPlaybackRate = 1
    /**
     * Guard flags so each surface is added to the layout only once. They are never cleared in this
     * class.
     */
    var surfaceViewInit = false
    var dewarpSurfaceViewInit = false
    private var isSizeAdjusted = false
    var isPrivacyPatchPresent = false
    /**
     * Last WebRTC stage seen for this camera. The 15 s watchdog in observeNullPackets reads it to
     * choose between retrying, warning and giving up.
     */
    private var currentEvent: VideoGridEventType = VideoGridEventType.AUTHENTICATE
    /**
     * Passed to the surface's setDimensions. lockSurface skips resetting the image while it is
     * true. The first MJPEG frame or the first size change clears it.
     */
    private var firstRun = true
    /**
     * Ensures the joysticks and the regular surface callback are set up once. tryToAddSurfaceView
     * adds the holder callback only on that first pass, so the stream is not connected twice per
     * surfaceCreated.
     */
    var reInitedControls = false
    /**
     * When true, drawFrame and changeSurfaceSize scale the video to fit and keep its ratio. When
     * false, the video is stretched to the full surface or display.
     */
    internal var keepAspectRatio = false
    /**
     * The flag object itself is replaceable through setPaused. Pause sets it true;
     * disconnectAndReverseStream sets it false after reconnecting.
     */
    private var isPaused = AtomicBoolean(false)
    /**
     * Empty until a paused screenshot exists. While paused, takeScreenshot and shareScreenshot
     * reuse this path instead of capturing again.
     */
    private var pausedScreenshotPath = ""

    /**
     * onScale subtracts this base from the detector's factor. A factor of 1.2 is sent as zoom 0.2,
     * and 0.8 as -0.2.
     */
    private var baseScaleFactor = 1f // factor of 1 at the beginning (before we can retrieve factor in onScale from detector)
    /**
     * True from scale begin until unlockScale runs; scroll and fling read it to decide whether
     * to recompute offsets.
     */
    internal var scaleLock = AtomicBoolean(false)

    /**
     * observeMotionEvent compares each PTZ request with this one to drop the first pan or tilt
     * after a zoom.
     */
    private var previousPTZ: PTZ = PTZ()
    /**
     * Parent grid or host. Nearly every method looks up this view's camera through
     * getCamera(position), where position starts at -1 until setPosition runs. When the contract
     * is null, those steps do nothing.
     */
    internal var contract: SingleVideoViewContract? = null

    private val archiverUtils = ArchiverUtils()
    private val audioSupporting = AudioSupporting()

    /**
     * Companion fields are shared by every SingleVideoView, so one view's MJPEG or archive state
     * is seen by all the others.
     */
    companion object {
        // Set true by onMJPEGAvailable and never set false here. While true, the privacy-patch
        // scale, move and refresh requests are not forwarded.
        var isJPEG: Boolean = false

        // While true, resetArchiveDate keeps the camera's archive date on surface teardown.
        // changeSurfaceSize sets it false again.
        var skipArchiveDateResetUntilNextResolutionReconfiguration: AtomicBoolean = AtomicBoolean(false)
        // Set by connectToCamera on each connect, true for an archive date and false for live. It
        // is separate from the isArchive() method, which reads the camera's date.
        var isArchive: AtomicBoolean = AtomicBoolean(false)

        // Becomes the surface's maxScale once the stream turns out to be MJPEG.
        private const val MAX_SCALE_MJPEG = 3
    }

    /**
     * Sizes the GL view to the full display in pixels, centres the loader and the message, and
     * pins each joystick to a bottom corner. The joysticks are square, 10BU on each side, and
     * inset 2BU from the side and 8BU from the bottom.
     */
    init {
        val activity = context as Activity
        // let's first get the screen size:
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val mScreenWidth = displaymetrics.widthPixels
        val mScreenHeight = displaymetrics.heightPixels

        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        loader.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        messageForUser.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        messageForUser.setTextColor(resources.getColor(R.color.colorWhite))
        messageForUser.text = context.getString(R.string.camera_unavailable)
        messageForUser.visibility = View.GONE
        messageForUser.gravity = Gravity.CENTER

        glview.layoutParams = LayoutParams(mScreenWidth, mScreenHeight, Gravity.CENTER)

        // The !! throws if the loader layout has no view with this id. The progress bar gets a
        // white circular drawable with a stroke width of 10.
        loader.findViewById<ProgressBar>(R.id.videoLoaderProgressCirce)!!.setIndeterminateDrawableTiled(
                CircularProgressDrawable.Builder(context)
                        .color(context.getColor(R.color.colorWhite))
                        .sweepSpeed(1f)
                        .strokeWidth(10f).build())

        // joysticks and its params
        zoomControl.layoutParams = LayoutParams(activity.resources.getDimension(R.dimen.dp_10BU).toInt(), activity.resources.getDimension(R.dimen.dp_10BU).toInt(), Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = activity.resources.getDimension(R.dimen.dp_2BU).toInt()
            bottomMargin = activity.resources.getDimension(R.dimen.dp_8BU).toInt()
        }
        // Sets the joystick knob to half the joystick's size.
        zoomControl.setButtonSizeRatio(0.5f)

        moveControl.layoutParams = LayoutParams(activity.resources.getDimension(R.dimen.dp_10BU).toInt(), activity.resources.getDimension(R.dimen.dp_10BU).toInt(), Gravity.BOTTOM or Gravity.START).apply {
            marginStart = activity.resources.getDimension(R.dimen.dp_2BU).toInt()
            bottomMargin = activity.resources.getDimension(R.dimen.dp_8BU).toInt()
        }
        moveControl.setButtonSizeRatio(0.5f)

        // let the surface view report back to this view
        surfaceView.contract = this
    }

    /**
     * Calls the interface's default implementation only.
     */
    override fun directStreamReached() {
        super<ConnectionHelperContract>.directStreamReached()
    }

    /* =========================================================================================================== */
    /* ==== GESTURE LISTENERS ==== */
    var mDetector: GestureDetectorCompat? = null // swipe gesture
    /**
     * The dewarp gesture listener and its detector are created in tryToAddDewarpSurfaceView. The
     * GL touch listener calls mDetector with !!, on the UI thread, after that method has assigned
     * it.
     */
    var mDewarperDemoGestureListener: DewarperDemoGestureListener? = null // PTZ gesture
    private var localScaleFactor = 0f // scaleFactor (GLview size) of current scale
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Pan and tilt offsets from gesture start. -1 marks them as reset, and observeMotionEvent does
     * not send a move for a -1 offset.
     */
    private var diffX = 0f // "x-axis" center offset
    private var diffY = 0f // "y-axis" center offset
    /**
     * Number of touch events in the current GL gesture, from down to up. Fewer than 15 with a
     * single finger counts as a tap.
     */
    private var eventCount = 0
    private var touchEventFingerCount = 0 // number of fingers placed on the screen
    private var swipingLocked = false

    /**
     * Drives gesture PTZ on the regular surface. Scroll and fling each publish the total offset
     * from the gesture's first point, not the distance since the last event.
     */
    private val gestureListener = object : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean {
            Timber.tag("GESTURE").d("onDown")
            return true
        }

        override fun onShowPress(e: MotionEvent) {
            Timber.tag("GESTURE").d("onShowPress")
        }

        // A single tap brings the control UI back.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            Timber.tag("GESTURE").d("onSingleTapUp")
            controlsContract?.showUI()
            return true
        }

        // Example: start at (100, 200) and current point at (160, 170) gives pan 60 and tilt -30.
        // movePTZWithGesture later divides these by the surface size. A missing start event
        // returns false and publishes nothing.
        override fun onScroll(startEvent: MotionEvent?, endEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            startEvent ?: return false
            Timber.tag("GESTURE").d("onScroll start: [${startEvent.x} / ${startEvent.y}]")
            Timber.tag("GESTURE").d("onScroll end: [${endEvent.x} / ${endEvent.y}]")
            // While a pinch holds scaleLock, the offsets stay at the -1 set by the scale listener,
            // so the published pan is filtered out downstream.
            if(!scaleLock.get()) {
                diffX = endEvent.x - startEvent.x
                diffY = endEvent.y - startEvent.y
            }
            motionEventRelay.onNext(PTZ().apply {
                type = 1
                pan = diffX
                tilt = diffY
                zoom = 0f
            })

            return true
        }

        // A fling publishes the same total offset as a scroll ending at the fling's last point.
        override fun onFling(startEvent: MotionEvent?, endEvent: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            startEvent ?: return false
            Timber.tag("GESTURE").d("onFling start: [${startEvent.x} / ${startEvent.y}]")
            Timber.tag("GESTURE").d("onFling end: [${endEvent.x} / ${endEvent.y}]")

            if(!scaleLock.get()) {
                diffX = endEvent.x - startEvent.x
                diffY = endEvent.y - startEvent.y
            }

            motionEventRelay.onNext(PTZ().apply {
                type = 1
                pan = diffX
                tilt = diffY
                zoom = 0f
            })


            return true
        }

        override fun onLongPress(event: MotionEvent) {
        }
    }

    private val gestureDetector: GestureDetectorCompat = GestureDetectorCompat(context, gestureListener)



    /**
     * Pinch-to-zoom handler. It locks out panning for the pinch and publishes zoom deltas as
     * type-0 PTZ requests.
     */
    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Resets the offsets to -1 so that scroll events raised during the pinch cannot move the
        // camera.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            localScaleFactor = 0f
            scaleLock.set(true)

            // reset x, y, diffX and diffY
            lastX = -1f
            lastY = -1f
            diffX = -1f
            diffY = -1f

            Timber.tag("GESTURE").w("Scale locked.")

            return super.onScaleBegin(detector)
        }

        /* function will give us detector that allows us to get the scale factor */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // reset x, y, diffX and diffY
            lastX = -1f
            lastY = -1f
            diffX = -1f
            diffY = -1f

            // ScaleGestureDetector's scaleFactor is the ratio since the previous scale event.
            // Spreading the fingers 10% since the last event gives 1.1, which is sent as zoom 0.1.
            val currentScaleFactor = detector.scaleFactor
            // updating the scale factor
            localScaleFactor = currentScaleFactor - baseScaleFactor

            // send the value of scaling factor
            motionEventRelay.onNext(PTZ().apply {
                type = 0
                pan = 0f
                tilt = 0f
                zoom =  localScaleFactor
            })

            Timber.tag("GESTURE").d("ScaleFactor: $currentScaleFactor, localScaleFactor: $localScaleFactor")

            return true // returns true lets us know that we've consumed it
        }

        // Publishes the last delta once more before clearing it. observeMotionEvent ignores a zoom
        // of 0, so nothing else is sent for a pinch that ended without change.
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // send the value of scaling factor
            motionEventRelay.onNext(PTZ().apply {
                type = 0
                pan = 0f
                tilt = 0f
                zoom =  localScaleFactor
            })

            localScaleFactor = 0f

            // The scale lock set in onScaleBegin is released only by unlockScale, which runs on
            // a background coroutine after the gesture ends; until then scroll and fling keep
            // sending the last pan and tilt offsets instead of new ones.
            GlobalScope.launch {
                unlockScale(this@SingleVideoView)
            }

            Timber.tag("GESTURE").w("Scale unlocked.")

            super.onScaleEnd(detector)
        }
    }

    private val scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, scaleListener)


    /* startregion getters & setters */
    fun getCurrentEvent(): VideoGridEventType {
        // Plain accessors follow. The gesture, patch and motion code outside this class reads and
        // writes the view's state through them.
        return currentEvent
    }

    fun setCurrentEvent(currentEvent: VideoGridEventType) {
        this.currentEvent = currentEvent
    }

    /**
     * Callers share the AtomicBoolean they pass in rather than a copy.
     */
    fun isPaused(): AtomicBoolean? {
        return isPaused
    }

    /**
     * Replaces the flag object, so later set calls from disconnectAndReverseStream and onPause act
     * on the instance passed here.
     */
    fun setPaused(paused: AtomicBoolean) {
        isPaused = paused
    }

    fun getPausedScreenshotPath(): String? {
        return pausedScreenshotPath
    }

    fun setPausedScreenshotPath(pausedScreenshotPath: String) {
        this.pausedScreenshotPath = pausedScreenshotPath
    }

    fun getPreviousPTZ(): PTZ {
        return previousPTZ
    }

    fun setPreviousPTZ(previousPTZ: PTZ) {
        this.previousPTZ = previousPTZ
    }

    fun getCloseStreamReceived(): Boolean {
        return closeStreamReceived
    }

    fun setCloseStreamReceived(closeStreamReceived: Boolean) {
        this.closeStreamReceived = closeStreamReceived
    }

    fun getNullPacketCounter(): Int {
        return nullPacketCounter
    }

    fun setNullPacketCounter(packetCounter: Int) {
        this.nullPacketCounter = packetCounter
    }

    fun getDecodingHelper(): DecoderInterface? {
        return decodingHelper
    }

    fun setDecodingHelper(decodingHelper: DecoderInterface?) {
        this.decodingHelper = decodingHelper
    }

    fun getEventCount(): Int {
        return eventCount
    }

    fun setEventCount(eventCount: Int) {
        this.eventCount = eventCount
    }

    fun getPointerCount(): Int {
        return pointerCount
    }

    fun setPointerCount(pointerCount: Int) {
        this.pointerCount = pointerCount
    }

    fun getSwipingLocked(): Boolean {
        return swipingLocked
    }

    fun setSwipingLocked(swipingLocked: Boolean) {
        this.swipingLocked = swipingLocked
    }

    fun getControlsContract(): SingleVideoControlsContract? {
        return controlsContract
    }

    fun setControlsContract(controlsContract: SingleVideoControlsContract?) {
        this.controlsContract = controlsContract
    }

    fun getContract(): SingleVideoViewContract? {
        return contract
    }

    fun setContract(contract: SingleVideoViewContract?) {
        this.contract = contract
    }

    fun getCallback(): CameraDeviceCallback? {
        return callback
    }

    fun setCallback(callback: CameraDeviceCallback?) {
        this.callback = callback
    }

    fun getPosition(): Int {
        return position
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun getOrientation(): Int {
        return orientation
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun getKeepAspectRatio(): Boolean {
        return keepAspectRatio
    }

    fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        this.keepAspectRatio = keepAspectRatio
    }
    /* endregion */

    /* startregion initialization */
    private fun tryToAddZoomControl(camera: CameraDevice, visibility: Int = View.GONE) {
        // Each joystick move zooms by a fixed step. Angles 1 to 179 send +0.25 and 181 to 359 send
        // -0.25, while exactly 0 or 180 sends nothing. The view is removed before being added so a
        // second call does not fail because the child already has a parent. The visibility is
        // applied even when the mode is not JOYSTICK.
        if (camera.isPTZ) {
            this.controlsContract?.showOrHidePTZControlModeDropDownMenu(View.VISIBLE)
            if (UserPreferencesHelper.retrievePTZControlMode(context) === PTZControlMode.JOYSTICK) {
                try {
                    removeView(zoomControl)
                    addView(zoomControl)
                    zoomControl.apply {
                        setOnMoveListener { angle, strength ->
                            Timber.d("Zoom strength: $strength, angle: $angle")
                            if (angle in 1..179) {
                                zoomPTZ(camera, 0.25f)
                            } else if (angle in 181..359) {
                                zoomPTZ(camera, -0.25f)
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    Timber.w("Failed to add zoomControl")
                }
            }
            zoomControl.visibility = visibility
        } else {
            this.controlsContract?.showOrHidePTZControlModeDropDownMenu(View.GONE)
            Timber.w("Camera not PTZ! zoom")
        }
    }

    /**
     * Forwards a request from the zoomable surface to the host.
     */
    override fun showUI() {
        contract?.showUI()
    }

    override fun scalePrivacyPatch(scale: Float, width: Int, height: Int) {
        // Privacy patches are only scaled or moved when the stream is neither on-camera nor JPEG;
        // isJPEG is in the companion object, so one view's value affects every instance.
        if (!isOnCam && !isJPEG) {
            contract?.scalePrivacyPatch(scale, width, height)
        }
    }

    override fun movePrivacyPatchContainer(distanceX: Float, distanceY: Float) {
        if (!isOnCam && !isJPEG) {
            contract?.movePrivacyPatchContainer(distanceX, distanceY)
        }
    }

    /**
     * Rescales the patch layer to the surface's current scale and size.
     */
    override fun refreshPatch() {
        if (!isOnCam && !isJPEG) {
            contract?.scalePrivacyPatch(
                surfaceView.scale,
                surfaceView.getWidth(),
                surfaceView.getHeight()
            )
        }
    }

    /**
     * One below the shared counter, computed without wrapping: a counter of 67 gives 66.
     */
    private val previousWebRTCChannelId: Int
        get() = VideoGridView.globalWebRTCChannelId - 1

    private val currentWebRTCChannelId: Int
        get() = VideoGridView.globalWebRTCChannelId

    /**
     * Example: with the counter at -1 and no camera id, the first read gives 66 and the next gives
     * 67. From 254, a read yields 0.
     */
    private val validWebRTCChannelId: Int
        get() {
            // First use: start from the camera's channel id, or 66 if there is none
            if (VideoGridView.globalWebRTCChannelId == -1) {
                VideoGridView.globalWebRTCChannelId = contract?.getCamera(position)?.webRTCChannelId ?: 66
                return VideoGridView.globalWebRTCChannelId
            } else {
                // Every read of validWebRTCChannelId advances the shared counter, so reading it
                // twice for one connection consumes two ids. Like its twins it wraps modulo 255.
                VideoGridView.globalWebRTCChannelId = (VideoGridView.globalWebRTCChannelId + 1) % 255
                return VideoGridView.globalWebRTCChannelId
            }
        }

    /**
     *  Add the surfaceView, the progressBar(loader) and the message for the user.
     */
    fun addViews() {
        // FrameLayout draws later children on top, so adding the surface first keeps the loader
        // and the message above the video.
        tryToAddSurfaceView()
        tryToAddLoader()
        tryToAddMessageForUser()
    }

    /**
     * Tries to add a textView to this view for displaying messages to the user
     */
    private fun tryToAddMessageForUser() {
        // A failure to attach the message also disconnects the stream.
        try {
            removeView(messageForUser)
            addView(messageForUser)
        } catch (e: Exception) {
            Timber.w(e, "Failed to add message for user textView")
            disconnect()
        }
    }

    // Dewarper
    /**
     * Adds the dewarper-specific SurfaceView to the layout hierarchy.
     */
    private fun tryToAddDewarpSurfaceView() {
        // Swaps the regular surface for the GL view once. It installs the GL touch handling and
        // the dewarp gesture detector, and registers the holder callback that starts and stops the
        // on-camera stream. The PTZ controls are added afterwards, also only once.
        try {
            Timber.d("Trying to add dewarp (${contract?.getCamera(position)?.cameraLabel}) surface view!")
            if (!dewarpSurfaceViewInit) {
                removeView(surfaceView)
                removeView(glview)

                addView(glview)
                showGlView()

                // Returning false lets the touch pass to other handlers while swiping is locked or
                // no frames have arrived.
                glview.setOnTouchListener(OnTouchListener { v, event ->
                    if (swipingLocked) return@OnTouchListener false

                    if (contract?.getCamera(position)?.framesAvailable == false) return@OnTouchListener false

                    if (event != null) {
                        val pointCount = event.pointerCount

                        // Example: a quick tap is DOWN then UP, two events with one pointer, so
                        // the UI is shown. A slow drag produces many MOVE events and reaches 15
                        // first.
                        eventCount++

                        if (event.pointerCount == 2)
                            pointerCount = 2

                        if (event.action == MotionEvent.ACTION_UP) {
                            if (pointerCount == 1 && eventCount < 15) {
                                contract?.showUI()
                                Timber.d("Showing UI; Pointer count: $pointerCount, action: ${event.action}")
                            } else {
                                Timber.w("Skipping; Pointer count: $pointerCount, action: ${event.action}")
                            }
                            pointerCount = 1
                            eventCount = 0
                        }

                        // Going from one finger to two restarts the pinch from the current zoom.
                        // Going from two fingers to one restarts the pan from the remaining finger
                        // and the current pan and tilt, so the view does not jump.
                        if (touchEventFingerCount == 1 && pointCount == 2) {
                            mDewarperDemoGestureListener?.initialTwoFingerDistance = -1.0
                            mDewarperDemoGestureListener?.zoomBaseValue = glview.zoom
                        }

                        if (touchEventFingerCount == 2 && pointCount == 1) {
                            mDewarperDemoGestureListener?.startX = event.x.toDouble()
                            mDewarperDemoGestureListener?.startY = event.y.toDouble()
                            mDewarperDemoGestureListener?.panBaseValue = glview.pan
                            mDewarperDemoGestureListener?.tiltBaseValue = glview.tilt
                        }

                        touchEventFingerCount = pointCount
                        mDetector!!.onTouchEvent(event)

                        return@OnTouchListener true
                    }
                    return@OnTouchListener false
                })

                mDewarperDemoGestureListener = DewarperDemoGestureListener(glview)
                mDetector = GestureDetectorCompat(context, mDewarperDemoGestureListener)

                // Destroying the GL surface tears down the on-camera stream completely. Creating
                // it reconnects only when the stream is still on-camera.
                glview.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        Timber.d("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) destroyed VSID: ${contract?.getCamera(position)?.videoSessionId}, tag: ${contract?.getCamera(position)?.channelId}")
                        resetFlags()
                        resetArchiveDate()
                        hideGlView()
                        disconnect()
                        clearTimer()
                        clearSurface()
                        clearDecoder()
                        clearVideoGridEventObserving()
                        thumbnailDisposable.clear()
                    }

                    override fun surfaceCreated(holder: SurfaceHolder) {
                        Timber.d("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) created - isOnCam? $isOnCam - (${holder.surfaceFrame?.width()} x ${holder.surfaceFrame?.height()})  created VSID: ${contract?.getCamera(position)?.videoSessionId}, tag: ${contract?.getCamera(position)?.channelId}, surface: ${holder.surface}")

                        // If the view is no longer on-camera, its observers are dropped and
                        // GL_SURFACE_NOT_CREATED is published with the archive date and position.
                        // No connection is attempted.
                        if (!isOnCam) {
                            Timber.w("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) exists but the view is not onCam. Resetting the view.")
                            disconnect()
                            clearSurface()
                            clearDecoder()
                            clearVideoGridEventObserving()
                            thumbnailDisposable.clear()
                            SurfaceEventBus.instance.onNext(SurfaceEvent(SurfaceEventType.GL_SURFACE_NOT_CREATED, contract?.getCamera(position)?.archiveDate, position))
                            return
                        }
                        VideoUtils().loadThumbnail(contract?.getCamera(position), position, loader, surfaceView, this@SingleVideoView::hideLoader, context)

                        // The existing decoding helper is pointed at the GL surface before
                        // reconnecting.
                        decodingHelper?.surface = glview.holder.surface

                        showLoader()
                        // Orientation and stream-control events are observed here only for
                        // recorders that are not WebRTC-capable.
                        if (!CommandUtils().isDVRWebRTCCapable(contract?.getCamera(position)?.dvr, context)) {
                            observeOrientation()
                            observeStreamControlEvents()
                        }
                        if (contract?.getCamera(position)?.isPTZ ?: false) {
                            observeMotionEvent()
                            observePTZControllerMode()
                        }
                        contract?.validateStreamQualityUniqueness()

                        // Connect only while disconnected
                        if(connectionState == ConnectionState.DISCONNECTED){
                            connectToCamera(keepAspectRatio, whoCalls = "Dewarp Surface's surfaceCreated")
                            checkIfCameraOnline()
                        }else{
                            Timber.w("connectToCamera skipped, not disconnected yet.")
                        }

                        // Applies the saved pan, tilt and zoom after the connect attempt, whether
                        // or not a connect was made.
                        setPanTiltZoomToOncam()
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                })

                // lockSurface(false) sets swipingLocked to true and surfaceView.isLocked to true.
                // The GL touch listener ignores touches until lockSurface(true) runs.
                lockSurface(false)
                dewarpSurfaceViewInit = true
            }
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to add dewarp surface!")
        }

        if (dewarpSurfaceViewInit && !reInitedControls) {
            contract?.getCamera(position)?.let {
                // The controls are visible only outside GESTURES mode and only while a PTZ control
                // token is stored.
                val showControls = if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()) View.VISIBLE else View.GONE
                tryToAddZoomControl(it, showControls)
                tryToAddMoveControl(it, showControls)
            }
            reInitedControls = true
        }
    }

    /**
     * Sets pan, tilt and zoom from the camera's cell metadata.
     */
    private fun setPanTiltZoomToOncam() {
        glview.isSavedView =
                contract?.getCamera(position)?.cellMetaData?.hasValidPTZ() ?: false

        glview.pan = getAdjustedPan()
        glview.tilt = contract?.getCamera(position)?.cellMetaData?.virtualTilt?.toDouble() ?: 0.0
        val zoom = contract?.getCamera(position)?.cellMetaData?.virtualZoom?.toDouble() ?: 160.0
        // The GL zoom is stored as 160 minus the metadata zoom: a metadata zoom of 40 gives 120,
        // and missing metadata gives 160 - 160 = 0.
        glview.zoom = 160 - zoom
    }

    /**
     * Moves a negative pan into 0..360, then mirrors it around 90. Example: -30 becomes 330 and
     * then -240; 45 stays 45; 0 becomes 90.
     */
    private fun getAdjustedPan(): Double {
        var pan = contract?.getCamera(position)?.cellMetaData?.virtualPan?.toDouble() ?: 0.0
        if (pan < 0)
            pan += 360
        pan = 90 - pan
        return pan
    }

    // Regular
    private fun tryToAddSurfaceView() {
        // The gravity is updated on every call. The surface itself is added once, after its old
        // subscriptions, decoder and connection are cleared.
        archiverUtils.adjustSurfaceGravity(surfaceView, contract?.getCamera(position)?.cellMetaData)
        try {
            if (!surfaceViewInit) {
                removeView(surfaceView)

                clearSurface()
                clearDecoder()
                clearConnection()

                addView(surfaceView)
                surfaceView.contract = this

                lockSurface(false)
                surfaceViewInit = true
            }
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to add regular surface!")
        }

        if (!reInitedControls) {
            contract?.getCamera(position)?.let {
                val showControls = if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()) View.VISIBLE else View.GONE
                tryToAddZoomControl(it, showControls)
                tryToAddMoveControl(it, showControls)
            }

            addSurfaceViewCallback()
            reInitedControls = true
        }
    }

    /**
     * While the camera has an archive date, this reports one below the shared counter; otherwise
     * it reports the counter itself.
     */
    override val webRTCChannelId: Int
        get() {
            Timber.d("Current WebRTCChannelId id is: ${currentWebRTCChannelId}")
            return if (isArchive()) previousWebRTCChannelId
            else currentWebRTCChannelId
        }

    /**
     * On WebRTC recorders the request goes through the shared helper, and nothing here handles its
     * reply. Otherwise the reply token is stored and the controls are shown. Other PTZ calls and
     * the control-visibility checks read that stored token.
     */
    fun takeControlOverPTZ() {
        contract?.getCamera(position)?.let { camera ->
            if (CommandUtils().isDVRWebRTCCapable(camera.dvr, context)) {
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .ptzTakeControl(camera, camera.webRTCChannelId)
            } else {
                connectionHelper?.let { connectionHelper ->
                    val connection = connectionHelper.takeControlOverPTZ(camera, camera.ptzDomeIdentifier)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())

                    surfaceDisposable.add(connection.subscribe(
                        { response ->
                            Timber.i("Take Control response received")
                            showPTZControls()
                            UserPreferencesHelper.persistPTZControlToken(response, context)
                        },
                        PtzTakeControlErrorLogger
                    ))
                }
            }
        }
    }

    /**
     * Runs only while a token is stored. The controls are hidden and the token cleared right away,
     * before any reply arrives. The non-WebRTC reply hides the controls again on the main thread.
     */
    fun releasePTZ() {
        contract?.getCamera(position)?.let { camera ->
            UserPreferencesHelper.retrievePTZControlToken(context).takeIf { it.isNotEmpty() }?.let { token ->
                if (isDVRWebRTCCapable(camera.dvr)) {
                    WebRTCConnectionHelper.webRTCConnectionHelper
                        .ptzReleaseControl(camera, token, camera.webRTCChannelId)
                } else {
                    connectionHelper?.let { connectionHelper ->
                        val connection = connectionHelper.releaseControlOfPTZ(camera, token)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())

                        connectionDisposable.add(connection.subscribe(
                            { response ->
                                hidePTZControls()
                                Timber.i("Release Control response: $response")
                            },
                            PtzReleaseErrorLogger
                        ))
                    }
                }
                hidePTZControls()
                UserPreferencesHelper.persistPTZControlToken("", context)
            }
        }
    }

    /**
     * The offset becomes a fraction of the surface size and is negated. Example: 270 px right on a
     * 1080 px surface sends pan -0.25. 60 px up on a 600 px surface gives tilt -0.1, which is
     * negated here and again in performPTZMove, so -0.1 is sent.
     */
    private fun movePTZWithGesture(pointF: PointF, cameraDevice: CameraDevice) {
        Timber.tag("GESTURE").i("Diff on x axis: ${pointF.x}, y axis: ${pointF.y}")

        val pan = pointF.x / surfaceView.width
        val tilt = pointF.y / surfaceView.height

        Timber.tag("GESTURE").i("Pan: $pan")
        Timber.tag("GESTURE").i("Tilt: $tilt")

        performPTZMove(cameraDevice, pan = -pan, tilt = -tilt)
    }

    /**
     * Joystick coordinates are measured from the joystick's centre and divided by its half size,
     * giving -1..1 at its edges. Example: on a 200 px joystick, a touch at (150, 50) gives pan 0.5
     * and tilt -0.5. performPTZMove sends the tilt as 0.5.
     */
    private fun movePTZ(pointF: PointF, cameraDevice: CameraDevice) {
        val surfaceViewXMiddle = moveControl.width.toFloat() / 2
        val surfaceViewYMiddle = moveControl.height.toFloat() / 2
        Timber.i("Clicked on x: ${pointF.x}, y: ${pointF.y}")
        Timber.i("Surface middle is: ($surfaceViewXMiddle,$surfaceViewYMiddle)")

        val relativeX = pointF.x - surfaceViewXMiddle
        val relativeY = pointF.y - surfaceViewYMiddle

        val pan = relativeX / surfaceViewXMiddle
        val tilt = relativeY / surfaceViewYMiddle

        Timber.i("Pan: $pan, relativeX: $relativeX")
        Timber.i("Tilt: ${tilt}, relativeX: $relativeY")

        performPTZMove(cameraDevice, pan = pan, tilt = tilt)
    }

    /**
     * The tilt is always sent negated and the zoom as 0. Nothing is sent while connectionHelper is
     * null, even on the WebRTC path.
     */
    private fun performPTZMove(cameraDevice: CameraDevice, pan: Float, tilt: Float) {
        connectionHelper?.let { connectionHelper ->
            if (isDVRWebRTCCapable(cameraDevice.dvr)) {
                val token = UserPreferencesHelper.retrievePTZControlToken(context)
                WebRTCConnectionHelper.webRTCConnectionHelper.ptzMove(
                    cameraDevice, token, pan, -tilt, 0f, cameraDevice.webRTCChannelId)
            } else {
                val connection = connectionHelper.movePTZ(cameraDevice, pan, -tilt, 0f)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

                surfaceDisposable.add(connection.subscribe(
                    PtzMoveResponseLogger,
                    PtzMoveErrorLogger(cameraDevice)
                ))
            }
        }
    }

    /**
     * On WebRTC recorders, a zoom is a ptzMove with pan and tilt at 0. Unlike performPTZMove, that
     * path does not require connectionHelper.
     */
    private fun zoomPTZ(cameraDevice: CameraDevice, zoomLevel: Float) {
        if (isDVRWebRTCCapable(cameraDevice.dvr)) {
            val token = UserPreferencesHelper.retrievePTZControlToken(context)
            WebRTCConnectionHelper.webRTCConnectionHelper.ptzMove(
                cameraDevice, token, 0f, 0f, zoomLevel, cameraDevice.webRTCChannelId)
        } else {
            connectionHelper?.let { connectionHelper ->
                val connection = connectionHelper.zoomPTZ(cameraDevice, zoomLevel)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

                surfaceDisposable.add(connection.subscribe(
                    ZoomInResponseLogger,
                    ZoomInErrorLogger(cameraDevice)
                ))
            }
        }
    }

    /**
     * Removing before adding keeps repeated calls from failing because the loader already has a
     * parent.
     */
    private fun tryToAddLoader() {
        try {
            removeView(loader)
            addView(loader)
        } catch (e: IllegalStateException) {
            Timber.w("Failed to add loader")
        }
    }

    /**
     * In GESTURES mode, the surface's touches feed the scale and gesture detectors. The mode and
     * token are read again on each event, and the listener returns false when either no longer
     * applies. In joystick mode, the raw touch coordinates are published on DOWN and MOVE. UP only
     * resets the offsets and publishes no stop.
     */
    private fun tryToAddMoveControl(cameraDevice: CameraDevice, visibility: Int = View.GONE) {
        if (cameraDevice.isPTZ) {
            Timber.d("isPTZ")
            controlsContract?.showOrHidePTZControlModeDropDownMenu(View.VISIBLE)
            when (UserPreferencesHelper.retrievePTZControlMode(context)) {
                PTZControlMode.GESTURES -> {
                    surfaceView.setOnTouchListener { view, event ->
                        val token = UserPreferencesHelper.retrievePTZControlToken(context())
                        if (token == null || token.isEmpty()) {
                            return@setOnTouchListener false
                        }

                        when (UserPreferencesHelper.retrievePTZControlMode(context)) {
                            PTZControlMode.GESTURES -> {
                                scaleDetector.onTouchEvent(event)
                                gestureDetector.onTouchEvent(event)

                                // A finger lifted outside a pinch resets the last point, so the
                                // next gesture starts fresh.
                                if (!scaleLock.get()
                                    && event?.action == MotionEvent.ACTION_UP
                                ) {
                                    lastX = -1f
                                    lastY = -1f
                                }

                                return@setOnTouchListener true
                            }
                            else -> {

                            }
                        }

                        false
                    }
                    moveControl.visibility = visibility
                }
                else -> {
                    try {
                        removeView(moveControl)
                        addView(moveControl)

                        moveControl.setOnTouchListener { _, event ->
                            when (event?.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    lastX = event.x
                                    lastY = event.y

                                    motionEventRelay.onNext(PTZ().apply {
                                        this.type = 1
                                        this.pan = lastX
                                        this.tilt = lastY
                                        this.zoom = 0f
                                    })
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    lastX = event.x
                                    lastY = event.y

                                    motionEventRelay.onNext(PTZ().apply {
                                        this.type = 1
                                        this.pan = lastX
                                        this.tilt = lastY
                                        this.zoom = 0f
                                    })
                                }
                                MotionEvent.ACTION_UP -> {
                                    lastX = -1f
                                    lastY = -1f
                                    diffX = -1f
                                    diffY = -1f
                                }
                            }

                            // Returning false lets the JoystickView also handle the same events
                            // for its own knob drawing.
                            false
                        }
                        moveControl.visibility = visibility
                    } catch (e: IllegalStateException) {
                        Timber.w("Failed to add zoomControl")
                    }
                }
            }
        } else {
            controlsContract?.showOrHidePTZControlModeDropDownMenu(View.GONE)
            Timber.w("Camera not PTZ! move")
        }
    }

    /**
     * Read by the GL view as its orientation source.
     */
    override fun orientation(): Int {
        return orientation
    }

    override fun framesAvailable(): Boolean {
        return contract?.getCamera(position)?.framesAvailable == true
    }

    override fun showLockIcon() {
        contract?.showLockIcon()
    }

    /**
     * Switches this view to MJPEG handling: it sets the shared isJPEG flag, sets the zoom limit to
     * 3, hides the patch layer, marks frames available, starts thumbnails and clears firstRun.
     */
    override fun onMJPEGAvailable() {
        isJPEG = true
        contract?.showLockIcon(false)
        surfaceView.maxScale = MAX_SCALE_MJPEG.toFloat()
        contract?.hidePrivacyPatchLayer()
        val camera = contract?.getCamera(position)
        camera?.framesAvailable = true
        contract?.getCamera(position)?.let { cameraDevice ->
            contract?.updateCameraReferences(cameraDevice, true, "onMJPEGAvailable")
        }
        hideLoader()
        hideMessageForUser()
        saveThumbnailEachFiveSeconds()
        firstRun = false
    }

    /**
     * Completes the on-camera pause path started by the PAUSE stream-control event.
     */
    override fun onPausedOnCamSnapshot(path: String) {
        pausedScreenshotPath = path
        onPause()
    }

    /**
     * An unsupported codec shows a warning and disconnects. A null bitmap with a supported codec
     * is ignored.
     */
    override fun onDecodedFrame(bitmap: Bitmap?, isOnCam: Boolean, isPrivacyPatchPresent: Boolean, isCodecSupported: Boolean) {
        this.isPrivacyPatchPresent = isPrivacyPatchPresent
        contract?.getCamera(position)?.privacyPatched = isPrivacyPatchPresent

        if (!isCodecSupported) {
            messageForUser.text = context.getString(com.pelriza.searchlight.R.string.codec_not_supported_warning)
            messageForUser.visibility = View.VISIBLE
            disconnect()
            hideLoader()
        } else if (bitmap != null) {
            drawFrame(bitmap, keepAspectRatio)
        }
    }

    override fun context(): Context {
        return context
    }

    override fun onTextOverlay(textOverlay: String) {
        textOverlayRelay.onNext(textOverlay)
    }

    /**
     * Runs on the UI thread. The visibility rule is the same one used when the surfaces are first
     * set up.
     */
    override fun showPTZControls() {
        contract?.getCamera(position)?.let {
            context?.run {
                runOnUIThread {
                    var visibility = View.GONE

                    if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES
                        && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()
                    ) {
                        visibility = View.VISIBLE
                    }


                    tryToAddZoomControl(it, visibility)
                    tryToAddMoveControl(it, visibility)
                }
            }
        }

    }

    override fun hidePTZControls() {
        context?.let {
            it.runOnUIThread {
                moveControl.visibility = View.GONE
                zoomControl.visibility = View.GONE
            }
        }
    }

    override fun onNullPacket() {
        checkNullPacketsAmount()
    }

    override fun notifyItemChanged() {
        contract?.notifyItemChanged()
    }

    /**
     * Shows the decoder-failure message and removes the loader.
     */
    override fun notifyDecoderInitFailed() {
        showDecoderFailedToInit("Decoder init failed.")
    }

    override fun increaseDecoderFailureCounter() {
        decoderFailureCount++
    }

    override fun getDecoderFailureCounter(): Int {
        return decoderFailureCount
    }

    /**
     * Clears the stored SAML tokens and video session ids before asking the host to authorise
     * again.
     */
    override fun reAuthorizeFallback() {
        Timber.w("Triggering re-auth.")
        contract?.getCamera(position)?.let { camera ->
            camera.dvr?.let {
                wipeRecorderSessionIds(it)
            }
        }
        contract?.reAuthorize()
    }

    /**
     * Shows the privacy patch warning after disconnecting the stream.
     */
    override fun showPrivacyPatchMessage() {
        // The connection-state observers are killed before disconnecting. The warning text is set
        // on the UI thread.
        Timber.d("Privacy patch present")

        ObserverKiller.KILLER_BUS.onNext(ObserverKiller.Type.CONNECTION_STATE)
        disconnect()

        hideLoader()

        context?.runOnUIThread {
            messageForUser.text = context.getString(R.string.privacy_patch_warning)
            messageForUser.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the message that the resolution is not supported by the decoder and disconnects.
     */
    override fun showResolutionNotSupportedByDecoder() {
        // The message view is re-added first, so the warning is visible even if it was detached.
        Timber.d("Resolution not supported: ${contract?.getCamera(position)?.cameraLabel}")
        context?.runOnUIThread {
            tryToAddMessageForUser()

            messageForUser.text = context.getString(R.string.resolution_not_supported)
            messageForUser.visibility = View.VISIBLE
        }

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
        // The label check ignores calls meant for another camera, so a view is not marked
        // on-camera by another camera's decoder.
        Timber.d("Marking camera onCam? $isOnCam, $cameraLabel")
        if (contract?.getCamera(position)?.cameraLabel == cameraLabel) {

            this.isOnCam = isOnCam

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
        // Only an explicit isOnline() of false counts as offline; a null camera passes as online.
        if (contract?.getCamera(position)?.isOnline() == false) {

            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is offline. Hiding loader and disconnecting.")
            hideLoader()
            disconnect()
            showCameraNotAvailable("Camera is ${contract?.getCamera(position)?.cameraState}")
        } else {
            Timber.w("Camera (${contract?.getCamera(position)?.cameraLabel}) is online.")
        }
    }

    /**
     * Works only when the database has a current server. The tokens and ids are cleared for every
     * DVR in the persisted map, not only the one passed in.
     */
    private fun wipeRecorderSessionIds(dvr: DVR) {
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

        // The camera flags and connectionState change at once on the calling thread. The teardown
        // runs later, on an io thread, inside an Observable added to
        // SearchlightFragment.disconnectionDisposable. The cleanup steps clear this view's own
        // composites, but that subscription is held outside them, so it still runs.
        contract?.getCamera(position)?.framesAvailable = false


        connectionState = ConnectionState.DISCONNECTED

        Timber.tag("WEB_RTC").w("Disconnect of ${contract?.getCamera(position)?.channelId} started!")

        val dvr = contract?.getCamera(position)?.dvr

        // Both branches clear the observers, the decoder and the surface, and then release the PTZ
        // lock. The WebRTC branch also closes the stream on the previous channel id. The other
        // branch closes the websocket after the release.
        if (isDVRWebRTCCapable(dvr)) {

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
                            // The release Observable is used only for a PTZ camera with a stored
                            // token and a connectionHelper. Every other case ends in null and
                            // falls through to a single empty string, so the chain still
                            // completes.
                            contract?.resetLock()
                            contract?.getCamera(position)?.let { camera ->
                                UserPreferencesHelper.retrievePTZControlToken(context).takeIf { it.isNotEmpty() }?.let { token ->

                                    connectionHelper?.let {
                                        if (isDVRWebRTCCapable(camera.dvr)) {
                                            WebRTCConnectionHelper.webRTCConnectionHelper
                                                    .ptzReleaseControl(camera, token,
                                                            camera.webRTCChannelId)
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
                            // This null goes to the elvis fallback below, which emits one empty
                            // string.
                            null
                        } ?: Observable.fromCallable {
                            ""
                        }
                    }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                Timber.d("Released control of a PTZ camera: $it")
                                connectionState = ConnectionState.DISCONNECTED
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
                                            WebRTCConnectionHelper.webRTCConnectionHelper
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
                                // Closing the websocket follows the PTZ release, so the release is
                                // sent while the socket is still open.
                                Timber.d("Released control of a PTZ camera: $it")
                                archiverUtils.closeWebSocket(webSocket)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                connectionState = ConnectionState.DISCONNECTED
                                Timber.i("Disconnect of ${contract?.getCamera(position)?.channelId} state is: $it")
                            }, {
                                Timber.e(it)
                            })
            )
        }

    }

    /**
     * Stops the 15 s watchdog from observeNullPackets.
     */
    private fun clearTimer() {
        Timber.d("Clearing timer!")
        timerDisposable.clear()
    }

    /**
     * Closes the stream on the shared counter's current id, not on the camera's own channel id.
     */
    private fun closeCurrentWebRTCStream() {
        contract?.getCamera(position)?.dvr?.let {
            WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(VideoGridView.globalWebRTCChannelId, it.id)
        }
    }

    /**
     * Used by pause. WebRTC recorders close their stream through the shared helper. Websocket
     * streams close the socket, then clear the connection and dispose the decoder.
     */
    private fun disconnectFromLiveStream() {
        val camera = contract?.getCamera(position)
        val currentDVR = camera?.dvr
        if (isDVRWebRTCCapable(currentDVR)) {
            closeCurrentWebRTCStream()
        } else {
            val observable = archiverUtils.closeWebSocket(webSocket)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
            connectionDisposable.add(observable.subscribe({
                Timber.i("Disconnect and reverse of ${contract?.getCamera(position)?.channelId} state is: $it")
                clearConnection()
                dispose()
            }, Timber::e))
        }
    }

    /**
     * Sets the new rate and closes the websocket. When the close emits, it tears down the decoder
     * and connection and reconnects from the last frame. Example: disconnectAndReverseStream(2)
     * reconnects forward, and -1 reconnects in rewind.
     */
    private fun disconnectAndReverseStream(playRate: Int) {
        val camera = contract?.getCamera(position)
        if (camera?.archiveTransactionVideo == true) {
            clearVideoGridEventObserving()
        }
        Timber.w("Disconnect and reverse of ${contract?.getCamera(position)?.channelId} started!")
        initialPlaybackRate = playRate
        WebRTCConnectionHelper.webRTCConnectionHelper.playbackRate = playRate
        val observable = archiverUtils.closeWebSocket(webSocket)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
        connectionDisposable.add(observable.subscribe({
            Timber.i("Disconnect and reverse to $initialPlaybackRate of ${contract?.getCamera(position)?.channelId} state is: $it")
            dispose()
            clearDecoder()
            clearConnection()
            callback?.startConnectionStateObserver()

            // Rates 1 and 2 play forward, any other rate rewinds
            if (playRate == 2 || playRate == 1) {
                switchStreamToFF()
            } else {
                switchStreamToFR()
            }

            isPaused.set(false)
        }, Timber::e))
    }

    private fun clearConnection() {
        connectionDisposable.clear()
    }

    /**
     * Disposes only the decoding helper; the subscriptions in the composites stay.
     */
    override fun dispose() {
        decodingHelper?.dispose()
    }

    fun clearSurface() {
        surfaceDisposable.clear()
    }

    fun clearDecoder() {
        decoderDisposable.clear()
    }

    /**
     * The loader is removed from the layout as well as hidden. showLoader adds it back through
     * tryToAddLoader.
     */
    fun hideLoader() {
        context?.runOnUIThread {
            Timber.w("Hiding loader ${contract?.getCamera(position)?.cameraLabel}")
            loader.visibility = View.INVISIBLE
            removeView(loader)
        }
    }

    /**
     * The privacy patch layer is hidden on the calling thread, outside the UI-thread block.
     */
    fun showLoader() {
        Timber.i("Showing loader: ${contract?.getCamera(position)?.cameraLabel}")
        context?.runOnUIThread {
            tryToAddLoader()
            loader.visibility = VISIBLE
        }
        contract?.hidePrivacyPatchLayer()
    }

    /**
     * Fills a missing video session id from the id stored for the camera's DVR, or for the global
     * DVR when the camera has none. A missing DVR is set to the global DVR.
     */
    fun setup() {
        val currentDVR = UserPreferencesHelper.retrieveGlobalDVR(context)
        val globalsVSID = UserPreferencesHelper.retrieveVideoSessionID(context, (contract?.getCamera(position)?.dvr ?: currentDVR).id)
        Timber.d("Retrieved globals vsid: $globalsVSID dvr: $currentDVR")
        if (contract?.getCamera(position)?.videoSessionId.isNullOrEmpty() && !globalsVSID.isNullOrEmpty()) {
            contract?.getCamera(position)?.videoSessionId = globalsVSID
        }

        if (contract?.getCamera(position)?.dvr == null) {
            contract?.getCamera(position)?.dvr = currentDVR
        }
        contract?.getCamera(position)?.let {
            contract?.updateCameraReferences(it, true, "setup")
        }
    }

    /**
     * Connection-scoped setup. It starts the label, info and overlay observers, fills in the
     * session and DVR, starts another 15 s watchdog and creates a ConnectionHelper that pushes
     * fetched packets into frameRelay. Each call adds new subscriptions, so the number of calls
     * per connect matters.
     */
    private fun init(aspectRatio: Boolean) {
        val camera = contract?.getCamera(position)
        camera?.framesAvailable = false
        observeLabelVisibility()
        observeVideoInfoVisibility()
        observeTextOverlayVisibility()
        setup()
        observeNullPackets()
        controlsContract?.changePlayPauseState(false)
        connectionHelper = ConnectionHelper(context, frameRelay, deviceServiceContract = this)
        keepAspectRatio = aspectRatio
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)
        val camera1 = contract?.getCamera(position)
        if (camera1?.isOnline() == false) {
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
    private fun isDVRWebRTCCapable(dvr: DVR?): Boolean {
        // Capability needs the DVR's id to be in the persisted map, with either copy flagged as
        // WebRTC. A DVR that is absent from the map counts as not capable even when its own flag
        // is set.
        var isWebRTCCapable = false
        val dvrs = UserPreferencesHelper.retrieveDVRMap(this@SingleVideoView.context)
        val currentDVR = dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        for (dvr in dvrs) {
            if (dvr.id == currentDVR.id && (dvr.isWebRTC || currentDVR.isWebRTC)) {
                isWebRTCCapable = true
                break
            }
        }
        Timber.d("DVR $currentDVR is webRTCCapable? $isWebRTCCapable")
        return isWebRTCCapable
    }

    /**
     * Closes the previous channel id's stream on WebRTC recorders; for other recorders it does
     * nothing.
     */
    private fun closePreviousStream() {
        val camera = contract?.getCamera(position)
        val currentDVR = camera?.dvr
        if (isDVRWebRTCCapable(currentDVR)) {
            if (currentDVR != null) {
                WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(previousWebRTCChannelId, currentDVR.id)
            }
        }
    }

    /**
     * Clears the on-camera, stream and frame flags, then persists the camera and pushes it back to
     * the host.
     */
    private fun resetFlags() {
        isOnCam = false
        contract?.getCamera(position)?.isOncam = isOnCam
        closeStreamReceived = false
        contract?.getCamera(position)?.streamReached = false
        contract?.getCamera(position)?.framesAvailable = false
        contract?.getCamera(position)?.let {
            archiverUtils.updatePersistedCamera(context, position, it)
            contract?.updateCameraReferences(it, true, "resetFlags")
        }
    }

    /**
     * The lock is always reset. The archive date and user choice are cleared only when playback is
     * not paused and no resolution reconfiguration is pending.
     */
    private fun resetArchiveDate() {
        contract?.resetLock()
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

    /**
     * Hiding the GL view also brings the loader back.
     */
    private fun hideGlView() {
        context?.runOnUIThread {
            glview.visibility = View.GONE
        }
        showLoader()
    }

    private fun showGlView() {
        context?.runOnUIThread {
            glview.visibility = View.VISIBLE
        }
    }

    /**
     * Order matters: the current channel id is recorded and a new one taken, the flags are reset,
     * the stream on the old id is closed, and the new id is assigned before any request uses it.
     * The connect then goes live or archive, over WebRTC or a websocket. direction is used only by
     * the non-WebRTC archive connect.
     */
    private fun connectToCamera(keepAspectRatio: Boolean, direction: Int = 1, skipInit: Boolean = false, skipSetup: Boolean = false, whoCalls: String = "") {
        if (whoCalls.isNotEmpty()) Timber.d("connectToCamera called by: $whoCalls")

        connectionState = ConnectionState.CONNECTING

        val chosenDateCamera = archiverUtils.retrieveCameraDevice(context, position)
        val dateCamera = if (chosenDateCamera.userChosenDate) chosenDateCamera else null

        // Example: with the counter at 70, this closes stream 70 and the camera gets 71.
        val currentWebRTCChannelId = VideoGridView.globalWebRTCChannelId
        val newWebRTCChannelId = validWebRTCChannelId

        resetFlags()

        WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(currentWebRTCChannelId, contract?.getCamera(position)?.dvr?.id.toString())

        // Both the in-memory camera and the persisted copy get the new id, so later lookups
        // through either one match the grid events.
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
            // A date stored with a user choice overrides the in-memory date. Otherwise the camera
            // keeps its own date and flag.
            contract?.getCamera(position)?.userChosenDate = dateCamera?.userChosenDate ?: camera.userChosenDate
            contract?.updateCameraReferences(dateCamera ?: camera, true, "connectToCamera")
        }

        Timber.tag("WEB_RTC DIRECT").i("ConnectToCamera wChId: $newWebRTCChannelId, channelId: ${contract?.getCamera(position)?.channelId}")

        // From here on, traffic on the new channel id is no longer ignored.
        WebRTCConnectionHelper.webRTCConnectionHelper.stopIgnoringChannel(newWebRTCChannelId)

        contract?.getCamera(position)?.let { camera ->
            if (camera.isReady()) {
                // Cameras that are not ready are skipped with a warning; connectionState stays
                // CONNECTING.
                val isDvrWebRTCCapable = isDVRWebRTCCapable(camera.dvr)

                if (!isDvrWebRTCCapable) init(keepAspectRatio)
                // skipObservingEvents is single-use: it is cleared right after being checked.
                if (!camera.skipObservingEvents) observeVideoGridEvents(camera) else Timber.i("Skipped observing video grid events.")
                camera.skipObservingEvents = false

                val webRTCConfig = UserPreferencesHelper.retrieveWebRTCConfig(context)
                Timber.d("Connecting to camera - (skipInit? $skipInit, trans? ${camera.archiveTransactionVideo}, skipSetup? $skipSetup)\n WebRTC config: $webRTCConfig, capable: $isDvrWebRTCCapable, date ${camera.archiveDate}")

                // The WebRTC variants return an already-completed disposable. Their stream
                // actually proceeds through the event buses.
                connectionDisposable.add(
                        camera.archiveDate?.let {
                            // A non-null archive date selects archive playback. This sets the
                            // shared flag that every instance reads.
                            isArchive.set(true)

                            if (isDvrWebRTCCapable) {
                                if (!skipInit && camera.archiveTransactionVideo) init(keepAspectRatio)
                                connectArchiveWebRTC(camera, skipSetup)
                            } else {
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
     * With skipSetup, the existing decoder and its observers are kept, so no second decoding
     * helper is created for the same channel.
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

    /**
     * The stream quality is read per channel. A successful subscription stores the websocket and
     * switches the host to the websocket stream type. The user-chosen date flag is cleared because
     * this is live.
     */
    private fun connectLive(camera: CameraDevice): Disposable =
            UserPreferencesHelper.retrieveCurrentStreamQuality(camera.channelId, context).let { streamQuality ->
                setupConnection(camera)

                camera.userChosenDate = false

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
     * With a video session id, it asks for channel details straight away. Without one, it
     * authenticates when the DVR's data channel is open, or asks the controls for re-authorisation
     * when it is not.
     */
    private fun connectLiveWebRTC(cameraDevice: CameraDevice, skipSetup: Boolean = false): Disposable {
        Timber.d("CALLING: connectLiveWebRTC")

        setupConnection(cameraDevice, skipSetup)

        val dvr = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        Timber.tag("WEB_RTC").d("connectLiveWebRTC - VSID: ${contract?.getCamera(position)?.videoSessionId}, DVR: ${contract?.getCamera(
                position)?.dvr}")

        context?.runOnUIThread { contract?.changeStreamType(false) }

        if (!contract?.getCamera(position)?.videoSessionId.isNullOrEmpty()) {
            Timber.tag("WEB_RTC").d("Triggering getChannelDetails from grid view: $dvr, wChId: ${contract?.getCamera(position)?.webRTCChannelId}")
            triggerGetChannelDetails(cameraDevice, dvr.id)
        } else {
            val dataChannel = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap[dvr.id]

            if (dataChannel?.state() == DataChannel.State.OPEN) {
                authenticate(dvr.id)
            } else {
                Timber.tag("WEB_RTC").w("Re-Auth triggered. Trying to connect live WebRTC but data channel not open.")
                controlsContract?.reAuthorizeSingleVideo()
            }
        }

        return Observable.empty<WebSocket>().subscribe()
    }

    /**
     * No response handler for the recorder leads to the re-auth fallback. A handler that returns
     * no event sends nothing.
     */
    private fun triggerGetChannelDetails(cameraDevice: CameraDevice, recorderId: String) {
        WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[recorderId]?.let { webRTCHandler ->
            webRTCHandler.webRTCEvent(cameraDevice, cameraDevice.videoSessionId, cameraDevice.webRTCChannelId)?.let {
                WebRTCEventBus.BUS.onNext(it)
            }
        } ?: reAuthorizeFallback()
    }

    /**
     * Sends one authenticate request for the first global DVR whose id matches, carrying the
     * stored SAML token both as text and as bytes. The channel id defaults to 1 when the camera is
     * missing.
     */
    private fun authenticate(recorderId: String) {
        WebRTCConnectionHelper.webRTCConnectionHelper.resetAuthEventObserver(recorderId)
        UserPreferencesHelper.retrieveGlobalDVRs(context).forEach { dvr ->
            if (dvr.id == recorderId) {
                Timber.tag("WEB_RTC").d("Sending event - authenticate: $dvr, wChId: ${contract?.getCamera(position)?.webRTCChannelId}")

                val sessionSimple = SessionProvider(context).getSessionSimple(SLDatabase.getDatabase(context))

                val token = UserPreferencesHelper.retrieveSamlToken(dvr.id, context())

                WebRTCEventBus.AUTHENTICATE_BUS.onNext(WebRTCEvent(WebRTCEventType.AUTHENTICATE_DEVICE,
                        arrayOf(WebRTCRequestTemplates.createWebRTCAuthenticateDeviceRequest(sessionSimple, dvr, token, token.toByteArray())),
                        contract?.getCamera(position)?.webRTCChannelId ?: 1,
                        CameraDevice(dvr = dvr),
                        dvr.id))

                return
            }
        }

        Timber.tag("WEB_RTC").d("Auth skipped - no match for $recorderId")
    }

    /**
     * Both stored speeds go back to 0. The frame type comes from direction: 1 requests all frames
     * and -1 requests I-frames. Time biasing is used except for transaction videos.
     */
    private fun connectArchive(camera: CameraDevice, date: Date, direction: Int): Disposable {
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

        setupConnection(camera)

        return connectionHelper?.let {
            it.getArchiveStream(adjustFramesToSpeed(direction.toDouble()), StreamQuality.MEDIUM, date, camera, direction, biasTime = !camera.archiveTransactionVideo)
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

    /**
     * Without a video session id and an open data channel, this only logs; unlike the live path,
     * it does not re-authorise.
     */
    private fun connectArchiveWebRTC(cameraDevice: CameraDevice, skipSetup: Boolean): Disposable {
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)
        setupConnection(cameraDevice, skipSetup)
        val dvr = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        Timber.tag("WEB_RTC").d("connectArchiveWebRTC - date: "
                + cameraDevice.archiveDate + " VSID: " + contract?.getCamera(position)?.videoSessionId + ", DVR: " + contract?.getCamera(position)?.dvr)
        context?.runOnUIThread { contract?.changeStreamType(true) }
        if (contract?.getCamera(position)?.videoSessionId.isNullOrEmpty()) {
            val dvrId = dvr!!.id
            val dataChannel = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap[dvrId]
            if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
                authenticate(dvrId)
            } else {
                Timber.tag("WEB_RTC").w("Trying to connect archive WebRTC but data channel not open.")
            }
        } else {
            Timber.tag("WEB_RTC").d("Triggering getChannelDetails from grid view: " + dvr + ", wChId: " + contract?.getCamera(position)?.webRTCChannelId)
            triggerGetChannelDetails(cameraDevice, dvr!!.id)
        }
        return Observable.empty<WebSocket>().subscribe()
    }

    /**
     * The WebRTC path passes the rate truncated to an Int, so -4.0 is sent as -4. The non-WebRTC
     * subscription is not added to any composite, so clearing does not cancel it.
     */
    private fun changeArchiveStreamSpeed(rate: Double) {
        contract?.getCamera(position)?.let { camera ->
            if (isDVRWebRTCCapable(camera.dvr)) {
                Timber.d("WebRTC modifyStream frameRate: $rate")
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .modifyStream(
                        adjustFramesToSpeed(rate),
                        rate.toInt(),
                        camera.webRTCChannelId,
                        camera
                    )
            } else {
                modifyArchiveStream(camera, rate)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ Timber.d("modifyArchiveStream for ${camera.cameraLabel}: $it") }) {
                        Timber.e(it, "modifyArchiveStream failed for ${camera.cameraLabel}")
                    }
            }
        }
    }

    private fun modifyArchiveStream(camera: CameraDevice, rate: Double): Observable<String> {
        val connectionHelper = connectionHelper
        return connectionHelper?.modifyArchiveStream(adjustFramesToSpeed(rate), camera, camera.streamAddress, rate)
            ?: Observable.empty()
    }

    /**
     * Examples: -2 gives i_frame, 1 gives all, 2 gives all, 3 gives i_p_frame, 8 gives i_frame,
     * and 0 falls to the final branch, i_frame.
     */
    private fun adjustFramesToSpeed(rate: Double): FrameRequestType {
        val speed = Math.abs(rate)
        when {
            rate < 0.0 -> {
                return FrameRequestType.i_frame
            }
            rate > 0.0 && rate <= 2.0 -> {
                return FrameRequestType.all
            }
            rate > 2.0 && rate <= 4.0 -> {
                return FrameRequestType.i_p_frame
            }
            rate > 4.0 -> {
                return FrameRequestType.i_frame
            }
            else -> return FrameRequestType.i_frame
        }
    }

    /**
     * A null canvas (surface not ready) drops the frame. Otherwise the canvas is cleared to
     * transparent, the bitmap is drawn centred and the result is posted.
     */
    private fun drawFrame(bmp: Bitmap, keepAspectRatio: Boolean) {
        val canvas = surfaceView.holder.lockCanvas()
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val halfHeight: Int = surfaceView.height / 2
            val halfWidth: Int = surfaceView.width / 2
            val scaleX: Float = bmp.width.toFloat() / surfaceView.width
            val scaleY: Float = bmp.height.toFloat() / surfaceView.height
            drawOriginal(surfaceView.height, surfaceView.width, halfHeight, halfWidth, canvas, bmp, scaleX, scaleY)
            surfaceView.holder.unlockCanvasAndPost(canvas)
        } else {
            Timber.tag("WEB_RTC").w("Canvas was null!")
        }
    }

    /**
     * Runs only for this camera's label. The fit is chosen by the limiting side. Example: a 1080
     * px wide display, a 1920 px tall view and a 1920x1080 video give a view ratio of 0.5625,
     * below 1.78. With scale 1920/1080 = 1.78, the width is 1080 and the height 1080/1.78 = 607.
     */
    override fun changeSurfaceSize(aRatioBmp: Float, bmpWidth: Int, bmpHeight: Int,
                                   isOnCam: Boolean, startSavingThumbnails: Boolean, cameraLabel: String?,
                                   patchArrayList: ArrayList<RawPatch>) {
        if (cameraLabel != contract?.getCamera(position)?.cameraLabel) return
        this.bmpWidth = bmpWidth
        this.bmpHeight = bmpHeight
        this.aRatioBmp = aRatioBmp
        val aRatioContainerView = width.toFloat() / height
        val size = Point()
        (context as Activity).getWindow()?.windowManager?.defaultDisplay?.getSize(size)
        val displayWidth = size.x
        val isArchive = contract?.getCamera(position)?.archiveTransactionVideo == true
        val displayHeight = if (isArchive) if (context.isTablet()) height else height else height
        val params: ViewGroup.LayoutParams? = surfaceView.layoutParams
        var scaledHeight: Float = displayHeight.toFloat()
        var scaledWidth: Float = displayWidth.toFloat()
        val scaleX: Float = bmpWidth.toFloat() / displayWidth
        val scaleY: Float = bmpHeight.toFloat() / displayHeight
        if (aRatioContainerView > aRatioBmp) {
            scaleY.takeIf { it != 0f }?.let { scale ->
                scaledHeight = if (keepAspectRatio) bmpHeight / scale else displayHeight.toFloat()
                scaledWidth = if (keepAspectRatio) bmpWidth / scale else displayWidth.toFloat()
            }
        } else {
            scaleX.takeIf { it != 0f }?.let { scale ->
                scaledHeight = if (keepAspectRatio) bmpHeight / scale else displayHeight.toFloat()
                scaledWidth = if (keepAspectRatio) bmpWidth / scale else displayWidth.toFloat()
            }
        }
        params?.height = scaledHeight.toInt()
        params?.width = scaledWidth.toInt()

        Timber.d("Setting new params to surface - ratio: $aRatioBmp, w: ${params?.width}, h: ${params?.height}")

        // Applied on the UI thread: the new size, the frames-available flag, the surface
        // dimensions and the crop. Each call also adds another time observer to
        // connectionDisposable.
        if (null != params) {
            context?.runOnUIThread {
                surfaceView.layoutParams = params
                contract?.getCamera(position)?.framesAvailable = true
                contract?.getCamera(position)?.let { camera ->
                    contract?.updateCameraReferences(camera, true, "changeSurfaceSize")
                }
                surfaceView.setDimensions(
                    scaledWidth.toInt(),
                    scaledHeight.toInt(),
                    surfaceView.left,
                    surfaceView.top,
                    surfaceView.right,
                    surfaceView.bottom,
                    orientation,
                    firstRun
                )
                firstRun = false
                cropImageIfCellMetaDataArePresent()
                observeTime()
                // Privacy patches are drawn only when the camera has not applied them itself
                if (!isOnCam) {
                    applyPrivacyPatches(
                        scaledWidth.toInt(),
                        scaledHeight.toInt(),
                        patchArrayList,
                        ChangeSurfaceSizePatches(this@SingleVideoView, scaledWidth, scaledHeight)
                    )
                } else {
                    hideLoader()
                    hideMessageForUser()
                }
            }
        } else {
            hideLoader()
            hideMessageForUser()
        }

        // The first resolution reconfiguration ends the window in which teardown keeps the archive
        // date.
        skipArchiveDateResetUntilNextResolutionReconfiguration.set(false)
    }

    /**
     * doNotDisconnect must be set before the regular surface is removed, or its destroy callback
     * would tear the stream down.
     */
    override fun swapSurfaces() {
        context?.runOnUIThread {
            doNotDisconnect = true
            thumbnailDisposable.clear()
            tryToAddDewarpSurfaceView()
        }
    }

    /**
     * 0 maps to wall, 1 to ceiling and 2 to table; any other value maps to ceiling. A wall mount
     * starts at pan 90, every other mount at 0.
     */
    override fun changeMountType(mountType: Byte) {
        val type: DewarperGLSurfaceView.OG_CameraMount = when (mountType.toInt()) {
            0 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall
            1 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
            2 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Table
            else -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
        }
        glview.cameraMount = type

        when (type) {
            DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall -> glview.defaultPan = 90.0
            else -> glview.defaultPan = 0.0
        }
    }

    override fun markPrivacyPatch(isPrivacyPatchPresent: Boolean) {
        this.isPrivacyPatchPresent = isPrivacyPatchPresent
    }

    /**
     * Frames that arrive before the GL view is ready are dropped. The planes are uploaded on the
     * GL thread through queueEvent, and the negative Z translation keeps the GL view drawn beneath
     * the loader, message and joysticks.
     */
    override fun renderImage(
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yStride: Int,
        uStride: Int,
        vStride: Int,
        width: Int,
        height: Int
    ) {
        if (glview.ready) {
            glview.translationZ = -999F
            glview.queueEvent {
                glview.setNewYUVTextureBufferWithType(
                    DewarperGLSurfaceView.OG_PixelFormat.OG_PIX_FMT_YUV420P,
                    width,
                    height,
                    yBuffer,
                    yStride,
                    uBuffer,
                    uStride,
                    vBuffer,
                    vStride
                )
            }
            glview.drawView()
            glview.translationZ = -999F
        }
    }

    /**
     * Example: a 1080x1920 surface and a 1920x1080 bitmap give surfaceRatio 0.5625, below
     * videoRatio 1.78, so scaleX = 1.78 applies. The video is 1080x607 and is drawn in Rect(0,
     * 657, 1080, 1263). Without keepAspectRatio it fills the whole surface. The patches are then
     * drawn over the rect's size.
     */
    private fun drawOriginal(initialHeight: Int, initialWidth: Int, halfHeight: Int, halfWidth: Int, canvas: Canvas, bmp: Bitmap, scaleX: Float, scaleY: Float) {
        var scaledHeight = initialHeight.toFloat()
        var scaledWidth = initialWidth.toFloat()
        val videoRatio = bmp.width.toFloat() / bmp.height
        val surfaceRatio = surfaceView.width.toFloat() / surfaceView.height

        // The limiting dimension decides which scale factor applies
        val scale = if (surfaceRatio > videoRatio) scaleY else scaleX

        if (scale != 0f) {
            scaledHeight = if (keepAspectRatio) (bmp.height / scale) else surfaceView.height.toFloat()
            scaledWidth = if (keepAspectRatio) (bmp.width / scale) else surfaceView.width.toFloat()
        }

        val scaledHalfHeight = (scaledHeight / 2).toInt()
        val scaledHalfWidth = (scaledWidth / 2).toInt()

        val rect = Rect(halfWidth - scaledHalfWidth, halfHeight - scaledHalfHeight, halfWidth + scaledHalfWidth, halfHeight + scaledHalfHeight)
        canvas.drawBitmap(bmp, null, rect, null)

        val cameraDevice: CameraDevice = archiverUtils.retrieveCameraDevice(context, position)
        drawPatches(canvas, rect.width(), rect.height(), cameraDevice.channelId)
    }

    /**
     * When the surface is created, it loads the thumbnail, shows the loader, subscribes to the
     * buses, starts thumbnails unless on-camera, and connects. Unlike the GL path, this connects
     * whatever connectionState is.
     */
    private fun addSurfaceViewCallback() {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback2 {

            override fun surfaceCreated(holder: SurfaceHolder) {
                Timber.tag("WEB_RTC DIRECT").d("Surface (${holder.surfaceFrame?.width()} x ${holder.surfaceFrame?.height()})  created, " + "cam: ${contract?.getCamera(position)?.cameraLabel}, " + "vsid: ${contract?.getCamera(position)?.videoSessionId}, " + "tag: ${contract?.getCamera(position)?.channelId}")

                VideoUtils().loadThumbnail(contract?.getCamera(position), position, loader, surfaceView, SurfaceCreatedHideMessage(this@SingleVideoView), context)
                showLoader()

                observeOrientation()
                observeStreamControlEvents()
                contract?.validateStreamQualityUniqueness()

                if (contract?.getCamera(position)?.isPTZ == true) {
                    observeMotionEvent()
                    observePTZControllerMode()
                }
                if (!isOnCam) {
                    saveThumbnailEachFiveSeconds()
                }

                connectToCamera(keepAspectRatio = keepAspectRatio, whoCalls = "Regular Surface's surfaceCreated")
                checkIfCameraOnline()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Timber.tag("WEB_RTC DIRECT").d(String.format("Surface " + "${holder.surface}" + " destroyed, " + "cam: ${contract?.getCamera(position)?.cameraLabel}, " + "switching to oncam? $isOnCam, " + "archive? ${isArchive()}\nVSID: ${contract?.getCamera(position)?.videoSessionId}, " + "tag: ${contract?.getCamera(position)?.channelId}"))

                // A swap to the GL view keeps the stream. Any other destroy resets the flags and
                // archive date, stops the timers and decoder, and disconnects.
                if (!doNotDisconnect) {
                    resetFlags()
                    resetArchiveDate()
                    clearTimer()
                    clearDecoder()
                    disconnect()
                    clearSurface()
                    clearVideoGridEventObserving()

                    contract?.resetLock()
                }
            }
        })


    }

    /**
     * Clearing the reference lets the next observeVideoGridEvents subscribe again.
     */
    private fun clearVideoGridEventObserving() {
        videoEventsDisposable?.dispose()
        videoEventsDisposable = null

        videoEventsCompositeDisposable.clear()
    }

    /**
     * The relay is drained with an empty consumer; errors are only logged.
     */
    private fun observeNewBitmap() {
        connectionDisposable.add(bitmapRelay.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ }, { Timber.e(it) }))
    }

    /**
     * A new decoder is built on every full connect, synchronous or asynchronous as DecoderVariant
     * says. It reads frameRelay and decodes onto the regular surface, and it is told whether to
     * skip audio.
     */
    private fun observeNewRawPacket(cameraTag: String) {
        Timber.tag("WEB_RTC DIRECT").d("Creating new instance of decoding helper.")
        decodingHelper = if (DecoderVariant.synchronousDecoderMode()) DecodingHelperSynchronous(frameRelay, timeRelay, fpsRelay, bitrateRelay, cameraTag, this, surface = surfaceView.holder.surface, timeFormat = TimeFormat.SINGLE_VIDEO, cameraDevice = contract?.getCamera(position), skipAudio = audioSupporting.shouldSkipAudio(), isOnCamSupported = true) else
            DecodingHelperAsynchronous(frameRelay, timeRelay, fpsRelay, bitrateRelay, cameraTag, this, surface = surfaceView.holder.surface, timeFormat = TimeFormat.SINGLE_VIDEO, cameraDevice = contract?.getCamera(position), skipAudio = audioSupporting.shouldSkipAudio(), isOnCamSupported = true)

        decoderDisposable.add(decodingHelper?.subscribe() ?: Observable.empty<Any>().subscribe())
    }

    private fun observeTextOverlay() {
        surfaceDisposable.add(textOverlayRelay.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ contract?.changeTextOverlay(it) }, { Timber.e(it) }))
    }

    /**
     * Only this camera's distinct time events pass. The archive date follows the frame time only
     * while WebRTC traffic is allowed and the stream is ready. The camera update is pushed with
     * false as its second argument.
     */
    private fun observeTime() {
        connectionDisposable.add(timeRelay.filter { it.cameraLabel == contract?.getCamera(position)?.cameraLabel }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
            lastTimeEvent = it
            val isOnTrafficAllowed = WebRTCConnectionHelper.webRTCConnectionHelper.trafficAllowed
            val isStreamReady = WebRTCConnectionHelper.webRTCConnectionHelper.isStreamReady
            val timestamp = Date(it.latestFrameTime)
            if (isOnTrafficAllowed && isStreamReady) {
                contract?.getCamera(position)?.archiveDate = timestamp
            }
            contract?.getCamera(position)?.let { cam -> contract?.updateCameraReferences(cam, false, "observeTime") }

            lastFrameTime = it.timeString

            contract?.setupTime(it.timeString)
        }, { Timber.e(it) }))
    }

    /**
     * The codec label is forwarded on the UI thread.
     */
    override fun setupCodecType(codecType: String) {
        context?.runOnUIThread { contract?.setupCodecType(codecType) }
    }

    private fun observeFPS() {
        connectionDisposable.add(fpsRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ fps -> contract?.setupFPS(fps) }, { e -> Timber.w(e, "Failed to observe FPS.") })
        )
    }

    private fun observeBitrate() {
        connectionDisposable.add(bitrateRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ bitrate -> contract?.setupBitrate(bitrate) }, { e -> Timber.w(e, "Failed to observe bitrate.") })
        )
    }

    /**
     * One-shot check 15 s after init. If the stream is not reached and the stage is not
     * PEER_STREAM, it resets and asks for channel details again. A peer stream only warns when no
     * frames arrived. Otherwise it reports the camera unavailable, and on most devices also clears
     * the surface and disconnects.
     */
    private fun observeNullPackets() {
        timerDisposable.add(Observable.timer(15, TimeUnit.SECONDS)
            .flatMap { Observable.just(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.tag("WEB_RTC DIRECT")
                    .d("Stream timeout ${contract?.getCamera(position)?.cameraLabel}, current stage ($currentEvent streamReached? ${contract?.getCamera(position)?.streamReached}, " +
                            "frames? ${contract?.getCamera(position)?.framesAvailable}" +
                            "\ncamera: $contract?.getCamera(position)")

                // A null camera counts as reached here, because only an explicit false fails this
                // check.
                if (currentEvent == VideoGridEventType.PEER_STREAM || contract?.getCamera(position)?.streamReached != false) {
                    if (currentEvent == VideoGridEventType.STREAM_CLOSED) {
                        Timber.tag("WEB_RTC DIRECT")
                            .i("stream not ok ${contract?.getCamera(position)?.cameraLabel} nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")
                        val camera = contract?.getCamera(position)

                        if (camera != null) {
                            resetFlags()
                            triggerGetChannelDetails(camera, camera.dvr?.id.toString())
                        }
                    }  else if (currentEvent == VideoGridEventType.PEER_STREAM && contract?.getCamera(position)?.streamReached == true) {
                        Timber.tag("WEB_RTC DIRECT")
                            .i("stream seems ok ${contract?.getCamera(position)?.cameraLabel} nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")

                        checkIfNeedToShowWaitingForFramesToast(contract?.getCamera(position)?.streamReached == true, contract?.getCamera(position)?.framesAvailable == true)
                    } else if (contract?.getCamera(position)?.framesAvailable == false) {
                        showCameraNotAvailable("stream not reached ${contract?.getCamera(position)?.cameraLabel}, no frames came, nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")
                    } else if (!(Build.MODEL == "Pixel 4" && Build.MANUFACTURER == "Google")) {
                        // Google Pixel 4 devices are left connected here
                        showCameraNotAvailable("stream not reached ${contract?.getCamera(position)?.cameraLabel}, no frames came, nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")

                        drawDummyBitmap()
                        disconnect()
                    }
                } else {
                    Timber.tag("WEB_RTC DIRECT")
                        .i("stream not ok ${contract?.getCamera(position)?.cameraLabel} nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")
                    val camera = contract?.getCamera(position)

                    if (camera != null) {
                        resetFlags()
                        triggerGetChannelDetails(camera, camera.dvr?.id.toString())
                    }
                }

            }, { e -> Timber.w(e, "Failed to get frames on time. ${contract?.getCamera(position)?.channelId}") }))
    }

    /**
     * The decoder's audio skipping follows every later change reported by the audio helper.
     */
    private fun setupAudioSupporting() {
        audioSupporting.setupAudioCoroutineScope()
        audioSupporting.setOnSkipAudioChange { skipAudio -> decodingHelper?.setSkipAudio(skipAudio) }
    }

    /**
     * The toast appears only when the stream was reached but no frame has been decoded.
     */
    private fun checkIfNeedToShowWaitingForFramesToast(streamReached : Boolean, framesAvailable : Boolean) {
        if (streamReached && !framesAvailable) {
            context?.runOnUIThread {
                Toast.makeText(context, "Waiting for frames...", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so drawing it leaves an empty surface.
     */
    fun drawDummyBitmap() {
        val errorFrame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        if (errorFrame != null) {
            drawFrame(errorFrame, keepAspectRatio)
        }
    }

    /**
     * The current orientation is read before subscribing. Every change resizes the GL view while
     * on-camera and the regular surface otherwise.
     */
    private fun observeOrientation() {
        orientation = OrientationEventBus.lastOrientation
        surfaceDisposable.add(OrientationEventBus.instance
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.i("Orientation changed! $it")
                setOrientation(it)
                isSizeAdjusted = false
                if (isOnCam) {
                    adjustGlViewSizeOnOrientationChange()
                } else {
                    adjustSurfaceSizeOnOrientationChange()
                }
            }, { e ->
                Timber.w(e, "Failed to observe orientation.")
            }))
    }

    /**
     * The GL view always takes the full display size in pixels after a rotation.
     */
    private fun adjustGlViewSizeOnOrientationChange() {
        val activity = context as Activity
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics);

        val width = metrics.widthPixels;
        val height = metrics.heightPixels;

        val layoutParams = glview.layoutParams
        layoutParams.width  = width
        layoutParams.height = height
        glview.setLayoutParams(layoutParams);
    }

    /**
     * Landscape fits the height and portrait fits the width, with the other side derived from
     * aRatioBmp. Example: a 1080 px wide portrait display and ratio 1.78 give 1080x607. Privacy
     * patches are redrawn only when the patch map has entries for this camera.
     */
    private fun adjustSurfaceSizeOnOrientationChange() {
        val rawPatches = BaseDecoder.patchMap[archiverUtils.retrieveCameraDevice(context, position).channelId]
        val patches = rawPatches as ArrayList<RawPatch>? ?: arrayListOf()

        (context as Activity?)?.runOnUiThread {
            val params = surfaceView!!.layoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val size = Point()
                /**
                 * Get the size of the default display
                 *
                 */
                (context as Activity).window?.windowManager?.defaultDisplay?.getSize(size)

                val areaWidth: Int = size.x
                val areaHeight: Int = size.y - getVerticalConstraintHeightForAvailableSpaceCalculation(context, controlsContract?.toolbarHeight())

                Timber.i("Orientation changed! $orientation, ($areaWidth by $areaHeight) area size w: $areaWidth, h: $areaHeight, surface size w: ${params.width}, h: ${params.height}")

                // The landscape height excludes the vertical space reported for the toolbar, so
                // the video does not run under it.
                params.height = areaHeight
                params.width = (params.height * aRatioBmp).toInt()

                Timber.i("Setting new params to surface: ${params.width} x ${params.height}")

                surfaceView!!.layoutParams = params
                firstRun = true
                surfaceView!!.setDimensions(params.width, params.height, 0, 0, areaWidth, areaHeight, orientation, firstRun)
                firstRun = false

                cropImageIfCellMetaDataArePresent()
                if (patches.isNotEmpty()) {
                    applyPrivacyPatches(params.width, params.height, patches, OrientationPatchUpdate2(this@SingleVideoView, params))
                }
            } else {
                val size = Point()
                /**
                 * Get the size of the default display
                 *
                 */
                (context as Activity).window?.windowManager?.defaultDisplay?.getSize(size)

                val areaWidth: Int = size.x
                val areaHeight: Int = size.y

                Timber.i("Orientation changed! $orientation, ($areaWidth by $areaHeight) area size w: $areaWidth, h: $areaHeight, surface size w: ${params.width}, h: ${params.height}")

                params.width = areaWidth
                params.height = (params.width / aRatioBmp).toInt()

                Timber.i("Setting new params to surface: ${params.width} x ${params.height}")

                surfaceView!!.layoutParams = params
                firstRun = true
                surfaceView!!.setDimensions(params.width, params.height, 0, 0, areaWidth, areaHeight, orientation, firstRun)
                firstRun = false

                cropImageIfCellMetaDataArePresent()
                if (patches.isNotEmpty()) {
                    applyPrivacyPatches(params.width, params.height, patches, OrientationPatchUpdate4(this@SingleVideoView, params))
                }
            }
        }
    }

    /**
     * Method checks for cell meta data while on single view mode and crops the image if the crop is valid
     *
     * @return Returns true if cell meta data is present for the current camera, false otherwise
     */
    private fun cropImageIfCellMetaDataArePresent(): Boolean {
        // Crops only when the metadata says the crop is valid. The return value reports whether
        // any metadata exists, valid or not, and lockSurface uses it to skip resetting the image.
        contract?.getCamera(position)?.let { device ->
            device.cellMetaData?.let { cellMetaData ->
                if (cellMetaData.hasValidCrop()) {
                    val dm = DisplayMetrics()
                    (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
                    surfaceView!!.cropImage(cellMetaData, device, width, height, dm.heightPixels)
                }
            }
        }

        return contract?.getCamera(position)?.cellMetaData != null
    }

    /**
     * Method saves a bitmap of the current video every five seconds
     */
    private fun saveThumbnailEachFiveSeconds() {
        // Every 5 s on an io thread, it grabs the surface bitmap and compares it with an empty
        // bitmap of this view's size. Then it saves a thumbnail with patches under the key
        // channelId_dvrId_position.
        thumbnailDisposable.add(Observable.interval(5000L, TimeUnit.MILLISECONDS)
                .flatMap { Observable.fromCallable { surfaceView.bitmap } }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val blackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                    if (it != null) {
                        if (blackBitmap.sameAs(it)) {
                            blackBitmapCounter = blackBitmapCounter + 1
                            Timber.d("All black bitmap.")

                            // if we have three black bitmaps - invalidate the view
                            if (blackBitmapCounter == 3) {
                                // The counter is not reset by a non-matching frame, so the third
                                // match overall triggers the refresh.
                                Timber.i("Three black bitmaps in a row - view must be invalidated.")
                                notifyItemChanged()
                                blackBitmapCounter = 0
                            }
                        }

                        // draw the privacy patches of the camera onto the thumbnail
                        val thumbnailBitmapWithPatches = addPatchesToBitmap(it, archiverUtils.retrieveCameraDevice(context, getPosition()).channelId, context, isPrivacyPatchPresent)

                        if (thumbnailBitmapWithPatches != null) {
                            getDecodingHelper()?.saveThumbnail(thumbnailBitmapWithPatches, "${getContract()?.getCamera(getPosition())?.channelId}_${getContract()?.getCamera(getPosition())?.dvr?.id}_${getPosition()}", getContract()?.getCamera(getPosition())?.dvr)
                        }
                    }
                }, { Timber.e(it) }))
    }

    /**
     * Method observes the PTZ control mode and shows or hides the PTZ controls accordingly
     */
    private fun observePTZControllerMode() {
        // Mode changes are ignored while no PTZ token is stored. GESTURES hides both joysticks and
        // JOYSTICK shows them.
        surfaceDisposable.add(PTZControlModeEventBus.BUS
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    UserPreferencesHelper.retrievePTZControlToken(context).isNotEmpty()
                }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    getContract()?.getCamera(getPosition())?.let { device ->
                        // the on-screen controls are only shown in joystick mode
                        when (it) {
                            PTZControlMode.GESTURES -> {
                                tryToAddZoomControl(device, View.GONE)
                                tryToAddMoveControl(device, View.GONE)
                            }

                            PTZControlMode.JOYSTICK -> {
                                tryToAddZoomControl(device, View.VISIBLE)
                                tryToAddMoveControl(device, View.VISIBLE)
                            }

                        }
                    }
                }, { Timber.e(it) }))
    }

    /**
     * Method observes the incoming motion events coming from gestures on the surfaceview
     */
    private fun observeMotionEvent() {
        // The counter is only logged. Type 0 carries zoom and type 1 carries pan and tilt, and the
        // first pan or tilt after a zoom is only recorded, not sent.
        var frequencyLimiter = 0
        surfaceDisposable.add(motionEventRelay
                .observeOn(Schedulers.io())
                .filter {
                    frequencyLimiter++
                    Timber.tag("GESTURE").i("Handling motion event: $it")
                    true
                }
                .subscribeOn(Schedulers.io())
                .subscribe({ ptz ->
                    // an up event that directly follows a down event only replaces the previous event
                    if (ptz.type == 1 && getPreviousPTZ().type == 0) {
                        setPreviousPTZ(ptz)
                        return@subscribe
                    }

                    // Every request that reaches this point becomes the new previous request, even
                    // one that sends nothing.
                    setPreviousPTZ(ptz)

                    // check if the move is not already triggered by pinch to zoom
                    if (ptz.pan != -1.0f && ptz.tilt != -1.0f && !scaleLock.get()) {

                        Timber.tag("GESTURE").i("Handling ptz pan: ${ptz.pan}, tilt: ${ptz.tilt}! limiter: $frequencyLimiter")

                        // GESTURES mode treats the values as pixel offsets from the gesture start;
                        // joystick mode treats them as touch coordinates on the joystick.
                        getContract()?.getCamera(getPosition())?.let { device ->
                            if (UserPreferencesHelper.retrievePTZControlMode(context) == PTZControlMode.GESTURES) movePTZWithGesture(PointF(ptz.pan, ptz.tilt), device)
                            else movePTZ(PointF(ptz.pan, ptz.tilt), device)

                        } ?: Timber.w("Camera device null!")
                    } else if (ptz.zoom != 0.0f) {
                        // Zoom is sent only when there is no usable pan or tilt and the delta is
                        // not 0.
                        Timber.tag("GESTURE").i("Handling ptz zoom: ${ptz.zoom}! limiter: $frequencyLimiter")

                        getContract()?.getCamera(getPosition())?.let { device -> zoomPTZ(device, ptz.zoom) }

                    }
                }, { Timber.e(it) }))
    }

    /**
     * Events for this camera's channel pass, and so do the PTZ show and hide events, whatever
     * channel they carry.
     */
    private fun filterStreamControlEvents(incomingEvent: Pair<String, StreamControlEvent>): Boolean {
        return contract?.getCamera(position)?.channelId == incomingEvent.first
                || incomingEvent.first == "PTZ_SHOW"
                || incomingEvent.first == "PTZ_HIDE"
    }

    /**
     * Stream-control events are filtered on the bus's thread and handled on the main thread.
     */
    private fun observeStreamControlEvents() {
        surfaceDisposable.add(
            StreamControlEventBus.instance.filter {
                Timber.tag("WEB_RTC DIRECT").w("Filtering ${it.first} : ${it.second}, status: ${contract?.getCamera(position)?.channelId == it.first}")
                filterStreamControlEvents(it)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { processStreamControlEvent(it.second) },
                    { Timber.e(it) }
                )
        )
    }

    private fun observeLabelVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.retrieveGridVideoDisplayDateTime(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    contract?.changeLabelsVisibility(if (it) VISIBLE else GONE)
                }, { Timber.e(it) })
        )
    }

    /**
     * The info bar's height is 12% of the view in landscape and 6% in portrait. A 1000 px tall
     * view gives 120 or 60.
     */
    private fun observeVideoInfoVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.observeDisplayVideoInfo(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val infoHeight =
                        (height * (if (orientation == Configuration.ORIENTATION_LANDSCAPE) 0.12 else 0.06)).toInt()
                    contract?.changeVideoInfoVisibility(if (it) VISIBLE else INVISIBLE, infoHeight)
                }, { Timber.e(it) })
        )
    }

    private fun observeTextOverlayVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.observeDisplayTextOverlay(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    contract?.changeTextOverlayVisibility(it)
                }, { Timber.e(it) })
        )
    }

    /**
     * Events on this camera's channel pass, and so do reconnect, authenticate, channel-details and
     * coverage-error events from any channel.
     */
    private fun filterVideoGridEvents(it: VideoGridEvent, camera: CameraDevice): Boolean {
        return (it.webRTCChannelId == camera.webRTCChannelId
                || it.eventType == VideoGridEventType.RECONNECTING
                || it.eventType == VideoGridEventType.AUTHENTICATE
                || it.eventType == VideoGridEventType.GET_CHANNEL_DETAILS
                || it.eventType == VideoGridEventType.GET_RECORD_COVERAGE_ERROR
                || (it.eventType == VideoGridEventType.FAULT_RESPONSE && it.webRTCChannelId == camera.webRTCChannelId)
                )
    }

    /**
     * Only one subscription exists per cycle. The response handler for ON_FRAME parsing is built
     * before the early return.
     */
    private fun observeVideoGridEvents(camera: CameraDevice) {
        Timber.tag("WEB_RTC").d("Observing Video Grid Events of cam: $camera")
        val webRTCResponseHandler = WebRTCResponseHandler(context, contract?.getCamera(position)?.dvr?.id.toString())
        if (videoEventsDisposable != null) return
        // The second filter also requires the camera's current id to equal the id captured here,
        // so a connect that assigns a new id silences this subscription until it is cleared.
        videoEventsDisposable = VideoGridEventBus.BUS
            .distinctUntilChanged()
            .filter { filterVideoGridEvents(it, camera) }
            .filter { contract?.getCamera(position)?.webRTCChannelId == camera.webRTCChannelId }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Each event looks up the handler of its own recorder. The handler's calls run
                // only for events on this camera's channel.
                val responseHandler = WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[it.recorderId]

                when (it.eventType) {
                    BROADCAST_GET_CHANNEL_DETAILS -> {
                        // send to all cams connected
                        currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            responseHandler?.getChannelDetails(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    GET_CHANNEL_DETAILS -> {
                        // reset the cached video details before handling the new ones
                        ConnectionUtils.videoDetailsArray = null
                        // The cached video details are dropped first, so the handler builds them
                        // from this response.
                        currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            responseHandler?.getChannelDetails(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    CREATE_LIVE_REQUEST -> {
                        currentEvent = VideoGridEventType.CREATE_LIVE_REQUEST
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            responseHandler?.createStreamRequest(it.bytes, it.stringResponse, camera, initialPlaybackRate, 0, camera.videoSessionId)
                                ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    PEER_STREAM -> {
                        // The loader is hidden for any PEER_STREAM that passes the filters, before
                        // the channel check.
                        hideLoader()
                        currentEvent = VideoGridEventType.PEER_STREAM
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            Timber.tag("WEB_RTC").d("Stream reached - starting to peer. wChId: ${contract?.getCamera(position)?.webRTCChannelId} / ${contract?.getCamera(position)?.channelId}")
                            contract?.getCamera(position)?.run {
                                streamReached = true
                            }
                            contract?.getCamera(position)?.let {
                                WebRTCConnectionHelper.webRTCConnectionHelper.getCurrentCameraDevice(it.webRTCChannelId)?.streamReached = true
                            }
                            responseHandler?.peerStream(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    // PTZ cameras ignore the close. Other cameras only record the stage, which the
                    // watchdog reads.
                    STREAM_CLOSED -> {
                        Timber.tag("WEB_RTC").w("Event: ${it.eventType}, (current: $currentEvent) recorder: ${it.recorderId} channel: ${contract?.getCamera(position)?.channelId}")
                        val ptz = isPTZ()
                        if (ptz) {
                            Timber.w("PTZ cam do nothing. $currentEvent")
                            return@subscribe
                        }

                        if (!ptz) {
                            currentEvent = VideoGridEventType.STREAM_CLOSED
                            Timber.w("Marking current event as $currentEvent")
                        }
                    }

                    GET_RECORD_COVERAGE_ERROR -> {
                        showArchiveVideoIsNotAvailable()
                        hideLoader()
                    }

                    FAULT_RESPONSE -> {
                        showCameraNotAvailable("WebRTC Fault Response")
                        disconnect()
                    }

                    AUTHENTICATE -> {
                        authenticate(it.recorderId)
                        currentEvent = VideoGridEventType.AUTHENTICATE
                    }

                    // The first frame marks frames available on both the host's camera and the
                    // helper's. Then the packet is parsed into frameRelay for the decoder.
                    ON_FRAME -> {
                        if (contract?.getCamera(position)?.framesAvailable == false) {
                            contract?.getCamera(position)?.framesAvailable = true
                            contract?.getCamera(position)?.let {
                                WebRTCConnectionHelper.webRTCConnectionHelper.getCurrentCameraDevice(it.webRTCChannelId)?.framesAvailable = true
                            }
                        }
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            webRTCResponseHandler.parseFrame(it.bytes, frameRelay, it.webRTCChannelId, camera.channelId)
                        }
                    }

                    else -> {
                        //irrelevant to observe
                    }
                }
            }
                , { Timber.e(it) })
        videoEventsDisposable?.let { videoEventsCompositeDisposable.add(it) }
    }

    /**
     * Handles one play-control command. Most branches save the camera, set the stored speeds and
     * reconnect or change the rate. PTZ show and hide only toggle the joysticks.
     */
    private fun processStreamControlEvent(controlEvent: StreamControlEvent) {
        Timber.tag("WEB_RTC DIRECT").d("Processing stream control event: ${controlEvent.name}")
        val camera :CameraDevice?
        when (controlEvent) {
            StreamControlEvent.STREAM_ARCHIVE -> {
                clearVideoGridEventObserving()
                initialPlaybackRate = 1
                WebRTCConnectionHelper.webRTCConnectionHelper.playbackRate = 1;
                camera = contract?.getCamera(position)
                // The old connection and decoder are torn down before reconnecting; WebRTC-capable
                // recorders also drop the decoder's subscriptions.
                if (!isDVRWebRTCCapable(camera?.dvr)) {
                    clearConnection()
                    dispose()
                    connectToCamera(keepAspectRatio)
                } else {
                    clearConnection()
                    clearDecoder()
                    dispose()
                    connectToCamera(keepAspectRatio)
                }
            }

            StreamControlEvent.PLAY -> {
                // instant play - play it as live on REGULAR speed
                initialPlaybackRate = 1
                WebRTCConnectionHelper.webRTCConnectionHelper.playbackRate = 1;
                camera = contract?.getCamera(position)
                Timber.d("Returning [PLAY] cam.wchId: ${camera?.webRTCChannelId} cam.archiveDate: ${camera?.archiveDate}")
                if (!isDVRWebRTCCapable(contract?.getCamera(position)?.dvr)) {
                    // disconnect and reconnect
                    clearConnection()
                    dispose()
                    connectToCamera(keepAspectRatio)
                    return
                }

                // A paused WebRTC stream reconnects forward from the last frame through
                // disconnectAndReverseStream. Otherwise it reconnects at rate 1.
                if(isPaused.get()){
                    disconnectAndReverseStream(1)
                    return
                }
                connectToCamera(keepAspectRatio, initialPlaybackRate)
            }
            StreamControlEvent.PAUSE -> {
                // On-camera streams let the decoder take the paused snapshot, which returns
                // through onPausedOnCamSnapshot.
                if (isOnCam) {
                    // cam streams only request a paused screenshot from the decoder
                    decodingHelper?.pausedScreenshotRequested = true
                } else {
                    takeScreenshot { path ->
                        pausedScreenshotPath = path
                        Timber.d("Paused screenshot taken: $pausedScreenshotPath")
                        onPause()
                    }
                }
            }

            StreamControlEvent.FF -> {
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        // For non-WebRTC recorders, the last frame time becomes a user-chosen
                        // archive date, so the reconnect resumes from the frame last shown.
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            // keep the last shown frame as archive date for non WebRTC recorders
                            lastTimeEvent?.let { lastFrame ->
                                lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                                    userChosenDate = true
                                    archiveDate = Date(frameTime)
                                }
                            }
                        })
                    }
                }

                connectionState = ConnectionState.DISCONNECTED

                UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

                val currentSpeed = UserPreferencesHelper.retrieveCurrentFastForwardStreamSpeed(context)
                Timber.d("Current FF speed: $currentSpeed")

                // The speed doubles from 2 up to 32. Example: 0 reconnects at 2, then 4, 8, 16 and
                // 32 change the rate in place, and after 32 the next press goes back to 2.
                var newSpeed = if (currentSpeed == 0.0) { 2.0 } else { currentSpeed * 2.0 }
                if (newSpeed > 32.0) {
                    newSpeed = 2.0
                }

                if (currentSpeed == 0.0) {
                    disconnectAndReverseStream(2)
                }
                else {
                    Timber.d("New FF speed: $newSpeed")
                    changeArchiveStreamSpeed(newSpeed)
                }

                UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(newSpeed, context)

                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "FF")
                    }
                }
            }

            StreamControlEvent.REW -> {
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            // keep the last shown frame as archive date for non WebRTC recorders
                            lastTimeEvent?.let { lastFrame ->
                                lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                                    userChosenDate = true
                                    archiveDate = Date(frameTime)
                                }
                            }
                        })
                    }
                }
                connectionState = ConnectionState.DISCONNECTED

                UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)

                // From 0, the first press reconnects in rewind and stores 1. After that each press
                // doubles the speed: 1 becomes 2, 2 becomes 4, up to 32, and then back to 1. The
                // value is sent negated, for example -4.
                val currentSpeed = UserPreferencesHelper.retrieveCurrentFastRewindStreamSpeed(context)
                Timber.d("Current REW speed: $currentSpeed")
                var newSpeed = 1.0
                if (currentSpeed == 0.0) {
                    disconnectAndReverseStream(-1)
                } else {
                    val doubledSpeed = if(currentSpeed == 1.0) { 2.0 } else { currentSpeed * 2.0 }
                    newSpeed = if (doubledSpeed > 32.0) { 1.0 } else { doubledSpeed }
                    val reverseSpeed = -1 * newSpeed
                    Timber.d("New REW speed: $reverseSpeed")
                    changeArchiveStreamSpeed(reverseSpeed)
                }

                UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(newSpeed, context)

                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "REW")
                    }
                }
            }

            StreamControlEvent.B2LIVE -> {
                // Clears the date in memory and in storage, drops the grid-event subscription,
                // connection and decoder, and reconnects live.
                clearVideoGridEventObserving()
                connectionState = ConnectionState.DISCONNECTED
                camera = contract?.getCamera(position)
                camera?.userChosenDate = false
                contract?.getCamera(position)?.archiveDate = null
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            archiveDate = null
                        })
                        contract?.updateCameraReferences(cam, true, "B2LIVE")
                    }
                }
                clearConnection()
                clearDecoder()
                dispose()
                connectToCamera(keepAspectRatio)
            }

            StreamControlEvent.PTZ_SHOW -> showPTZControls()
            StreamControlEvent.PTZ_HIDE -> hidePTZControls()

            StreamControlEvent.ON_OPENED -> {
                Timber.d("Stream reached - on opened. ${contract?.getCamera(position)?.cameraLabel} / ${contract?.getCamera(position)?.channelId}")
                // The recorder reported the stream open, so the stage is treated like a peer
                // stream for the watchdog.
                currentEvent = VideoGridEventType.PEER_STREAM
                contract?.getCamera(position)?.streamReached = true
                contract?.getCamera(position)?.userChosenDate = false;
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "ON_OPENED")
                    }
                }
            }
            StreamControlEvent.ON_CLOSED -> {
                // The state is set before disconnect, which sets it again and then tears the
                // stream down.
                connectionState = ConnectionState.DISCONNECTED

                disconnect()

                hideLoader()
            }
            else -> {}
        }
    }

    /**
     * Freezes playback at the last frame: it persists the frame time for non-WebRTC recorders,
     * zeroes both stored speeds, resets the rate to 1, marks the date as user-chosen and closes
     * the live stream.
     */
    private fun onPause() {
        isPaused.set(true)
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                archiverUtils.updatePersistedCamera(context, position, cam.apply {
                    userChosenDate = false
                    // keep the last shown frame as archive date for non WebRTC recorders
                    lastTimeEvent?.let { lastFrame ->
                        lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                            userChosenDate = true
                            archiveDate = Date(frameTime)
                        }
                    }
                })
            }
        }
        if(contract?.getCamera(position)?.archiveTransactionVideo == true) {
            clearVideoGridEventObserving()
        }
        connectionState = ConnectionState.DISCONNECTED
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

        initialPlaybackRate = 1

        contract?.getCamera(position)?.userChosenDate = true
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                contract?.updateCameraReferences(cam, true, "PAUSE")
            }
        }
        disconnectFromLiveStream()
    }

    /**
     * Without a last frame, nothing reconnects but the stored speed still becomes 2.
     */
    private fun switchStreamToFF() {
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                lastTimeEvent?.let { lastFrame ->
                    val newDate = Date(lastFrame.latestFrameTime)
                    cam.archiveDate = newDate
                    connectToCamera(keepAspectRatio, initialPlaybackRate)
                }
            }
        }
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(2.0, context)
    }

    /**
     * Without a last frame, nothing reconnects but the stored rewind speed still becomes 1.
     */
    private fun switchStreamToFR() {
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                lastTimeEvent?.let { lastFrame ->
                    val newDate = Date(lastFrame.latestFrameTime)
                    cam.archiveDate = newDate
                    connectToCamera(keepAspectRatio, -1)
                }
            }
        }
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(1.0, context)
    }

    /**
     * Nothing happens without a decoding helper. On-camera streams ask the decoder for a
     * screenshot, or reuse the paused one. Regular streams copy the surface bitmap, add patches
     * and save it under the current milliseconds, then pass the path to the callback on the main
     * thread.
     */
    fun takeScreenshot(onScreenshotTaken: (String) -> Unit) {
        decodingHelper?.let { d ->
            if (isOnCam) {
                if (!isPaused.get() || pausedScreenshotPath.isEmpty()) {
                    d.screenshotRequested = true
                } else {
                    onScreenshotTaken(pausedScreenshotPath)
                }
            } else {
                connectionDisposable.add(Observable.fromCallable {
                    surfaceView.bitmap
                }
                        .flatMap { bitmap ->
                            addPatchesToBitmap(bitmap,
                                    archiverUtils.retrieveCameraDevice(context, position).channelId,
                                    context,
                                    isPrivacyPatchPresent
                            )?.let { b ->
                                d.saveScreenshot(
                                        System.currentTimeMillis().toString(),
                                        b
                                )
                            }
                                    ?: Observable.empty()

                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { onScreenshotTaken(it) },
                                { Timber.e(it) }
                        )
                )
            }
        }
    }

    fun shareScreenshot(path: String) {
        val frameTime = lastFrameTime
        // While paused with a stored screenshot, that screenshot is shared instead of the given
        // path.
        if (isPaused.get() && pausedScreenshotPath.isNotEmpty()) {
            decodingHelper?.shareScreenshot(
                    pausedScreenshotPath,
                    "${(contract?.getCamera(position)?.cameraLabel) ?: ""} $frameTime"
            )
        } else {
            decodingHelper?.shareScreenshot(
                    path,
                    "${(contract?.getCamera(position)?.cameraLabel) ?: ""} $frameTime"
            )
        }
    }

    fun isPTZ(): Boolean {
        return contract?.getCamera(position)?.isPTZ ?: false
    }

    /**
     * True when the camera has an archive date. The webRTCChannelId getter uses it.
     */
    fun isArchive(): Boolean {
        return contract?.getCamera(position)?.archiveDate != null
    }

    fun lockSurface(lock: Boolean) {
        // The flag is inverted: lock false sets swipingLocked true. The surface stays locked
        // unless lock is true and the camera is not PTZ.
        swipingLocked = !lock
        Timber.d("set is locked - lock? $lock, isPTZ? $" + isPTZ())
        if (!lock && !firstRun) {
            if (isOnCam) {
                glview.resetImage()
            } else if (!cropImageIfCellMetaDataArePresent()) {
                surfaceView.resetImage()
            }
        }
        surfaceView.isLocked = !lock || isPTZ()
    }

    // Shows the unavailable message once null packets keep arriving after the stream was reached without any frames.
    private fun checkNullPacketsAmount() {
        // Example: the first null packet after the stream is reached makes the counter 1 and shows
        // nothing. The second makes it 2, and if no frame has arrived the unavailable message
        // appears.
        if (contract?.getCamera(position)?.streamReached == true) {
            nullPacketCounter++
        }
        if (nullPacketCounter > 1 && contract?.getCamera(position)?.framesAvailable == false) {
            context?.runOnUIThread {
                showCameraNotAvailable("$nullPacketCounter null packets ${contract?.getCamera(position)?.channelId}")
            }
        }
    }

    private fun showCameraNotAvailable(message: String) {
        if (!messageShouldBeHidden) {
            Timber.d("Camera is not available: $message.")
            context?.let {
                it.runOnUIThread {
                    messageForUser?.let { textView ->
                        textView.text = context.getString(R.string.camera_unavailable)
                        textView.visibility = View.VISIBLE
                    }
                }
            }
        }
        // The loader is removed even when the message is suppressed.
        hideLoader()
    }

    private fun showDecoderFailedToInit(message: String) {
        Timber.d("Camera is not available: $message.")
        context?.let {
            it.runOnUIThread {
                messageForUser?.let { textView ->
                    textView.text =
                            context.getString(R.string.decoder_init_failed)
                    textView.visibility = View.VISIBLE
                }
            }
        }

        hideLoader()
    }

    /**
     * Unlike the other messages, this one leaves the loader to its caller.
     */
    private fun showArchiveVideoIsNotAvailable() {

        Timber.w("Archive video is not available.")
        context?.run {
            context?.runOnUIThread {
                messageForUser?.run {
                    text = getString(R.string.archive_video_unavailable)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    internal fun hideMessageForUser() {
        context?.runOnUIThread {
            messageForUser?.visibility = View.INVISIBLE

        }
    }

    fun resetImageSize() {
        if (isOnCam) {
            glview.resetImage()
        }
    }

    /**
     * Only the audio scope is cancelled here; the stream teardown comes from the surface destroy
     * callbacks.
     */
    override fun onDetachedFromWindow() {
        audioSupporting.cancelAudioCoroutineScope()
        super.onDetachedFromWindow()
    }

    override fun onDataChannelOpened(camera: CameraDevice) {

    }
}
