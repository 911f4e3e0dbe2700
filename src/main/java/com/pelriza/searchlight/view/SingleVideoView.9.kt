package com.pelriza.searchlight.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.DecoderVariant
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.decode.DecodingHelperSynchronous
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.decode.patch.drawPatches
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {


    private val audioSupporting = AudioSupporting()

    var isOnCam = false
    var keepAspectRatio = false
    private lateinit var loader: View

    var position = 0
    var contract: SingleVideoViewContract? = null
    private var lastFrameTime: String? = null
    private var decodingHelper: DecoderInterface? = null
    private var lastTimeEvent: TimeEvent? = null

    private var videoEventsDisposable: Disposable? = null

    lateinit var surfaceView: ZoomableSurfaceView
        private set
    private lateinit var frameRelay: PublishSubject<ByteArray>
    private val bitmapRelay: PublishSubject<Bitmap> = PublishSubject.create()
    private val timeRelay: PublishSubject<TimeEvent> = PublishSubject.create()
    private val fpsRelay: PublishSubject<String> = PublishSubject.create()
    private val bitrateRelay: PublishSubject<String> = PublishSubject.create()
    private val textOverlayRelay: PublishSubject<String> = PublishSubject.create()

    private val surfaceDisposable = CompositeDisposable()
    private val decoderDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    private val videoEventsCompositeDisposable = CompositeDisposable()

    private val archiverUtils = ArchiverUtils()

    companion object  {
        var isArchive = AtomicBoolean(false)
    }

    private fun drawOriginal(initialHeight: Int, initialWidth: Int, halfHeight: Int, halfWidth: Int, canvas: Canvas, bmp: Bitmap, scaleX: Float, scaleY: Float) {
        var scaledHeight = initialHeight.toFloat()
        var scaledWidth = initialWidth.toFloat()
        val videoRatio = bmp.width.toFloat() / bmp.height
        val surfaceRatio = surfaceView.width.toFloat() / surfaceView.height

        // The limiting dimension decides which scale factor applies
        val scale = if (surfaceRatio > videoRatio) scaleY else scaleX

        // A zero scale leaves the initial width and height in place, so the bitmap is never sized
        // by dividing by zero.
        if (scale != 0f) {
            // With keepAspectRatio the bitmap is sized by the chosen scale so its proportions
            // hold; otherwise it is stretched to fill the whole surface.
            scaledHeight = if (keepAspectRatio) (bmp.height / scale) else surfaceView.height.toFloat()
            scaledWidth = if (keepAspectRatio) (bmp.width / scale) else surfaceView.width.toFloat()
        }

        val scaledHalfHeight = (scaledHeight / 2).toInt()
        val scaledHalfWidth = (scaledWidth / 2).toInt()

        // The destination rectangle is centred on the given half width and half height, so the
        // bitmap is letterboxed evenly on both sides.
        val rect = Rect(halfWidth - scaledHalfWidth, halfHeight - scaledHalfHeight, halfWidth + scaledHalfWidth, halfHeight + scaledHalfHeight)
        canvas.drawBitmap(bmp, null, rect, null)

        val cameraDevice: CameraDevice = archiverUtils.retrieveCameraDevice(context, position)
        // Patches are drawn over the rectangle the bitmap actually occupies, not over the whole
        // surface, so they line up with the scaled video.
        drawPatches(canvas, rect.width(), rect.height(), cameraDevice.channelId)
    }

    private fun addSurfaceViewCallback() {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback2 {

            override fun surfaceCreated(holder: SurfaceHolder) {
                Timber.tag("WEB_RTC DIRECT").d("Surface (${holder.surfaceFrame?.width()} x ${holder.surfaceFrame?.height()})  created, " + "cam: ${contract?.getCamera(position)?.cameraLabel}, " + "vsid: ${contract?.getCamera(position)?.videoSessionId}, " + "tag: ${contract?.getCamera(position)?.channelId}")

                // The thumbnail is loaded first so something shows while the live connection is
                // still being set up.
                VideoUtils().loadThumbnail(contract?.getCamera(position), position, loader, surfaceView, ::surfaceCreatedLoadCallback, context)
                showLoader()

                observeOrientation()
                observeStreamControlEvents()
                contract?.validateStreamQualityUniqueness()

                // Motion and PTZ controller observers are only attached for cameras that report
                // PTZ support.
                if (contract?.getCamera(position)?.isPTZ() == true) {
                    observeMotionEvent()
                    observePTZControllerMode()
                }
                // Periodic thumbnail saving runs only when not switching to the on-camera view.
                if (!isOnCam) {
                    saveThumbnailEachFiveSeconds()
                }

                // Connecting happens once the surface exists, because the decoder renders into
                // this surface's holder.
                connectToCamera(keepAspectRatio = keepAspectRatio, source = "Regular Surface's surfaceCreated")
                checkIfCameraOnline()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Timber.tag("WEB_RTC DIRECT").d(String.format("Surface " + "${holder.surface}" + " destroyed, " + "cam: ${contract?.getCamera(position)?.cameraLabel}, " + "switching to oncam? $isOnCam, " + "archive? ${isArchive()}\nVSID: ${contract?.getCamera(position)?.videoSessionId}, " + "tag: ${contract?.getCamera(position)?.channelId}"))

                // When doNotDisconnect is set the stream, decoder and subscriptions stay alive
                // across the surface being destroyed; otherwise everything is torn down.
                if (!doNotDisconnect) {
                    resetFlags()
                    resetArchiveDate()
                    clearTimer()
                    // The decoder is cleared before disconnecting so it stops rendering into a
                    // surface that is going away.
                    clearDecoder()
                    disconnect()
                    clearSurface()
                    clearVideoGridEventObserving()

                    // The lock is released only after all teardown steps have run.
                    contract?.resetLock()
                }
            }
        })


    }

    /**
     * Both the single subscription and the composite are released, so a later surfaceCreated
     * starts with no leftover grid event observers.
     */
    private fun clearVideoGridEventObserving() {
        videoEventsDisposable?.dispose()
        videoEventsDisposable = null

        // clear() rather than dispose() keeps the composite reusable for the next surface.
        videoEventsCompositeDisposable.clear()
    }

    private fun observeNewBitmap() {
        connectionDisposable.add(bitmapRelay.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ }, { Timber.e(it) }))
    }

    private fun observeNewRawPacket(cameraTag: String) {
        Timber.tag("WEB_RTC DIRECT").d("Creating new instance of decoding helper.")
        // The decoder variant is chosen at creation time; both variants share the same relays and
        // render straight into the surface.
        decodingHelper = if (DecoderVariant.synchronousDecoderMode()) DecodingHelperSynchronous(frameRelay, timeRelay, fpsRelay, bitrateRelay, cameraTag, this, surface = surfaceView.holder.surface, timeFormat = TimeFormat.SINGLE_VIDEO, cameraDevice = contract?.getCamera(position), shouldSkipAudio = audioSupporting.shouldSkipAudio(), isSingle = true) else
            DecodingHelperAsynchronous(frameRelay, timeRelay, fpsRelay, bitrateRelay, cameraTag, this, surface = surfaceView.holder.surface, timeFormat = TimeFormat.SINGLE_VIDEO, cameraDevice = contract?.getCamera(position), shouldSkipAudio = audioSupporting.shouldSkipAudio(), isSingle = true)

        // If no helper exists an empty observable is subscribed so the composite still receives a
        // disposable.
        decoderDisposable.add(decodingHelper?.subscribe() ?: Observable.empty<Any>().subscribe())
    }

    private fun observeTextOverlay() {
        surfaceDisposable.add(textOverlayRelay.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ contract?.changeTextOverlay(it) }, { Timber.e(it) }))
    }

    private fun observeTime() {
        // Only time events for this view's camera label pass, and repeated identical events are
        // dropped before reaching the main thread.
        connectionDisposable.add(timeRelay.filter { it.cameraLabel == contract?.getCamera(position)?.cameraLabel }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
            lastTimeEvent = it
            val isOnTrafficAllowed = WebRTCConnectionHelper.webRTCConnectionHelper.trafficAllowed
            val isStreamReady = WebRTCConnectionHelper.webRTCConnectionHelper.isStreamReady()
            val timestamp = Date(it.latestFrameTime)
            // The archive date only follows the frame time while traffic is allowed and the stream
            // is ready, so frames seen during setup do not move it.
            if (isOnTrafficAllowed && isStreamReady) {
                contract?.getCamera(position)?.archiveDate = timestamp
            }
            // References are updated without saving to the database, since this runs for every
            // distinct time event.
            contract?.getCamera(position)?.let { cam -> contract?.updateCameraReferences(cam, saveDb = false, reason = "observeTime") }

            lastFrameTime = it.timeString

            contract?.setupTime(it.timeString)
        }, { Timber.e(it) }))
    }

    override fun setupCodecType(codecType: String) {
        // The contract is called on the UI thread because the codec type may be reported from a
        // decoding thread.
        context?.runOnUIThread { contract?.setupCodecType(codecType) }
    }
}
