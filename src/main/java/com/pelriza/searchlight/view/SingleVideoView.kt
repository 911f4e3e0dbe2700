package com.pelriza.searchlight.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat

import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperDemoGestureListener
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.model.video.PTZ
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.video_access.singlevideo.CameraDeviceCallback
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable

import io.github.controlwear.virtual.joystick.android.JoystickView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.WebSocket

import timber.log.Timber

class SingleVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), VideoGridViewContract, WebRTCConnectionHelperContract,
        ConnectionHelperContract, DeviceServiceContract,
        DewarperOrientationContract,
        ZoomableSurfaceViewContract {

    var controlsContract: SingleVideoControlsContract? = null
    var surfaceView: ZoomableSurfaceView = ZoomableSurfaceView(context)
    private var glview: DewarperGLSurfaceView = DewarperGLSurfaceView(context, this)
    private var loader: View = LayoutInflater.from(context).inflate(R.layout.item_video_loader, this, false)
    internal var messageForUser: TextView = TextView(context)
    private var zoomControl: JoystickView = LayoutInflater.from(context).inflate(R.layout.item_zoom_joystick, this, false) as JoystickView
    private var moveControl: JoystickView = LayoutInflater.from(context).inflate(R.layout.item_move_joystick, this, false) as JoystickView

    /* == VARIABLES == */
    private var position = -1
    /**
     * Taken once at construction from the bus's last known value.
     */
    private var orientation = OrientationEventBus.getLastOrientation()
    private var pointerCount = 1
    private var lastFrameTime = ""
    private var lastTimeEvent: TimeEvent? = null
    var doNotDisconnect: Boolean = false
    var isOnCam: Boolean = false
    var messageShouldBeHidden: Boolean = false
    var blackBitmapCounter = 0
    var decoderFailureCount = 0
    private var nullPacketCounter = 0
    private var closeStreamReceived = false
    private var aRatioBmp = 0f
    private var bmpWidth = 0
    private var bmpHeight = 0
    private var callback: CameraDeviceCallback? = null

    /* == CONNECTION STATE == */
    enum class ConnectionState {
        /**
         * Only two states exist; a connected stream is not a state of its own.
         */
        CONNECTING, DISCONNECTED
    }

    var connectionState: ConnectionState = ConnectionState.DISCONNECTED

    /* == SUBJECTS == */
    private var frameRelay = PublishSubject.create<ByteArray>()
    private val bitmapRelay = PublishSubject.create<Bitmap>()
    private val timeRelay = PublishSubject.create<TimeEvent>()
    private val fpsRelay = PublishSubject.create<String>()
    private val bitrateRelay = PublishSubject.create<String>()
    private val textOverlayRelay = PublishSubject.create<String>()
    private val motionEventRelay = PublishSubject.create<PTZ>()

    /* == DISPOSABLES == */
    private val surfaceDisposable = CompositeDisposable()
    private val thumbnailDisposable = CompositeDisposable()
    private val timerDisposable = CompositeDisposable()
    private val decoderDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    private val videoEventsCompositeDisposable = CompositeDisposable()
    /**
     * Kept apart from the composite so this one subscription can be disposed and replaced on its
     * own.
     */
    private var videoEventsDisposable: Disposable? = null

    //HELPERS

    private var decodingHelper: DecoderInterface? = null
    private var connectionHelper: ConnectionHelper? = null
    private var webSocket: WebSocket? = null
    private var initialPlaybackRate = 1
    var surfaceViewInit = false
    var dewarpSurfaceViewInit = false
    private var isSizeAdjusted = false
    var isPrivacyPatchPresent = false
    private var currentEvent: VideoGridEventType = VideoGridEventType.AUTHENTICATE
    private var firstRun = true
    var reInitedControls = false
    private var keepAspectRatio = false
    private var isPaused = AtomicBoolean(false)
    private var pausedScreenshotPath = ""

    /**
     * Subtracted from each detector scale factor so that no pinch change maps to zero zoom.
     */
    private var baseScaleFactor = 1f // factor of 1 at the beginning (before we can retrieve factor in onScale from detector)
    /**
     * True from scale begin until unlockScaleEnd runs; scroll and fling read it to decide whether
     * to recompute offsets.
     */
    internal var scaleLock = AtomicBoolean(false)

    /**
     * Starts as a default PTZ so comparisons against the previous value never meet null.
     */
    private var previousPTZ: PTZ = PTZ()
    private var contract: SingleVideoViewContract? = null

    private val archiverUtils = ArchiverUtils()
    private val audioSupporting = AudioSupporting()

    /**
     * These flags are shared by every SingleVideoView instance, so one view switching to archive
     * or JPEG mode affects all the others.
     */
    companion object {
        private var isJPEG: Boolean = false

        private var skipArchiveDateResetUntilNextResolutionReconfiguration: AtomicBoolean = AtomicBoolean(false)
        private var isArchive: AtomicBoolean = AtomicBoolean(false)
    }

    init {
        // The cast throws if the view is built from a non-Activity context such as the application
        // context, because the screen metrics and resources below are read from the Activity.
        val activity = context as Activity
        // let's first get the screen size:
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val mScreenWidth = displaymetrics.widthPixels
        val mScreenHeight = displaymetrics.heightPixels

        // Fills the parent and centres children, so the loader and the message overlay sit over
        // the video.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        loader.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        messageForUser.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        messageForUser.setTextColor(resources.getColor(R.color.colorWhite))
        messageForUser.text = context.getString(R.string.camera_unavailable)
        // Starts hidden; the camera-unavailable text is shown only when the view decides to
        // display it.
        messageForUser.visibility = View.GONE
        messageForUser.gravity = Gravity.CENTER

        // The dewarping GL view is sized to the full screen in pixels, as read once here, rather
        // than to this view, so it does not follow later rotation or resizing by itself.
        glview.layoutParams = LayoutParams(mScreenWidth, mScreenHeight, Gravity.CENTER)

        loader.findViewById<ProgressBar>(R.id.videoLoaderProgressCirce).setIndeterminateDrawableTiled(
                CircularProgressDrawable.Builder(context)
                        .color(context.getColor(R.color.colorWhite))
                        .sweepSpeed(1f)
                        .strokeWidth(10f).build())

        // joysticks and its params
        zoomControl.layoutParams = LayoutParams(activity.resources.getDimension(R.dimen.dp_10BU).toInt(), activity.resources.getDimension(R.dimen.dp_10BU).toInt(), Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = activity.resources.getDimension(R.dimen.dp_2BU).toInt()
            bottomMargin = activity.resources.getDimension(R.dimen.dp_8BU).toInt()
        }
        // The joystick knob takes half the control's width.
        zoomControl.setButtonSizeRatio(0.5f)

        moveControl.layoutParams = LayoutParams(activity.resources.getDimension(R.dimen.dp_10BU).toInt(), activity.resources.getDimension(R.dimen.dp_10BU).toInt(), Gravity.BOTTOM or Gravity.START).apply {
            marginStart = activity.resources.getDimension(R.dimen.dp_2BU).toInt()
            bottomMargin = activity.resources.getDimension(R.dimen.dp_8BU).toInt()
        }
        moveControl.setButtonSizeRatio(0.5f)

        // let the surface view report back to this view
        surfaceView.contract = this
    }

    override fun directStreamReached() {
        // Forwards explicitly because more than one implemented interface declares this method, so
        // Kotlin requires the super target to be named.
        super<ConnectionHelperContract>.directStreamReached()
    }

    /* =========================================================================================================== */
    /* ==== GESTURE LISTENERS ==== */
    var mDetector: GestureDetectorCompat? = null // swipe gesture
    var mDewarperDemoGestureListener: DewarperDemoGestureListener? = null // PTZ gesture
    private var localScaleFactor = 0f // scaleFactor (GLview size) of current scale
    private var lastX = 0f
    private var lastY = 0f
    private var diffX = 0f // "x-axis" center offset
    private var diffY = 0f // "y-axis" center offset
    private var eventCount = 0
    private var touchEventFingerCount = 0 // number of fingers placed on the screen
    private var swipingLocked = false

    private val gestureListener = object : GestureDetector.OnGestureListener {
        // Returning true claims the down event; without it GestureDetector would not deliver the
        // scroll, fling or tap that follows.
        override fun onDown(e: MotionEvent): Boolean {
            Timber.tag("GESTURE").d("onDown")
            return true
        }

        override fun onShowPress(e: MotionEvent) {
            Timber.tag("GESTURE").d("onShowPress")
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            Timber.tag("GESTURE").d("onSingleTapUp")
            // A single tap only brings the controls back; it sends no PTZ message.
            controlsContract?.showUI()
            return true
        }

        override fun onScroll(startEvent: MotionEvent, endEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            Timber.tag("GESTURE").d("onScroll start: [${startEvent.x} / ${startEvent.y}]")
            Timber.tag("GESTURE").d("onScroll end: [${endEvent.x} / ${endEvent.y}]")
            // While a pinch holds scaleLock, diffX and diffY are not recomputed, so this emits the
            // values the scale listener last wrote (-1, -1) rather than the drag distance.
            if(!scaleLock.get()) {
                // Offsets are measured from the gesture's first down event, not from the previous
                // scroll step, so each emitted pan and tilt is cumulative; a drag from x=100 to
                // x=160 sends pan=60.
                diffX = endEvent.x - startEvent.x
                diffY = endEvent.y - startEvent.y
            }
            // Type 1 marks a pan/tilt message with zoom fixed at 0; scale events use type 0 with
            // pan and tilt at 0.
            motionEventRelay.onNext(PTZ().apply {
                type = 1
                pan = diffX
                tilt = diffY
                zoom = 0f
            })

            return true
        }

        override fun onFling(startEvent: MotionEvent, endEvent: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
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



    private fun unlockScaleEnd(view: SingleVideoView) {
    }

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            localScaleFactor = 0f
            // Blocks scroll and fling from overwriting diffX and diffY while two fingers are
            // scaling.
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

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // send the value of scaling factor
            motionEventRelay.onNext(PTZ().apply {
                type = 0
                pan = 0f
                tilt = 0f
                zoom =  localScaleFactor
            })

            // Cleared after the final emit so the next pinch starts from zero and never re-sends
            // this gesture's last zoom.
            localScaleFactor = 0f

            // The scale lock set in onScaleBegin is released only by unlockScaleEnd, which runs on
            // a background coroutine after the gesture ends; until then scroll and fling keep
            // sending the last pan and tilt offsets instead of new ones.
            GlobalScope.launch {
                unlockScaleEnd(this@SingleVideoView)
            }

            Timber.tag("GESTURE").w("Scale unlocked.")

            super.onScaleEnd(detector)
        }
    }

    private val scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, scaleListener)

}
