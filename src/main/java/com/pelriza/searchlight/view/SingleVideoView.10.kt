package com.pelriza.searchlight.view

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.util.DisplayMetrics
import android.widget.FrameLayout
import android.widget.Toast
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

class SingleVideoView : FrameLayout,
    VideoGridViewContract,
    WebRTCConnectionHelperContract,
    ConnectionHelperContract,
    DeviceServiceContract,
    DewarperOrientationContract,
    ZoomableSurfaceViewContract
{

    private var contract: SingleVideoViewContract? = null
    private var decodingHelper: DecoderInterface? = null
    private var isOnCam = false
    private var isSizeAdjusted = false

    private var keepAspectRatio = false
    private lateinit var glview : DewarperGLSurfaceView

    private var orientation = 0

    private val fpsRelay: PublishSubject<String>
    private val bitrateRelay: PublishSubject<String>
    private val surfaceDisposable: CompositeDisposable
    private val timerDisposable: CompositeDisposable
    private val connectionDisposable: CompositeDisposable
    private val audioSupporting: AudioSupporting


    private fun observeFPS() {
        // Values are delivered on the main thread because setupFPS updates the UI; errors are only
        // logged and end the subscription.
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

    private fun observeNullPackets() {
        // One-shot 15 second watchdog started on the io scheduler; the stream state is inspected
        // once on the main thread when it fires. Disposing timerDisposable cancels it.
        timerDisposable.add(Observable.timer(15, TimeUnit.SECONDS)
            .flatMap { Observable.just(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.tag("WEB_RTC DIRECT")
                    .d("Stream timeout ${contract?.getCamera(position)?.cameraLabel}, current stage ($currentEvent streamReached? ${contract?.getCamera(position)?.streamReached}, " +
                            "frames? ${contract?.getCamera(position)?.framesAvailable}" +
                            "\ncamera: $contract?.getCamera(position)")

                // Runs when the stream has reached PEER_STREAM, or when the camera's streamReached
                // flag is not explicitly false (true or unknown); otherwise the else branch below
                // re-requests channel details.
                if (currentEvent == VideoGridEventType.PEER_STREAM || contract?.getCamera(position)?.streamReached != false) {
                    // A closed stream is not treated as a failure: flags are reset and channel
                    // details are fetched again so the connection can be rebuilt.
                    if (currentEvent == VideoGridEventType.STREAM_CLOSED) {
                        Timber.tag("WEB_RTC DIRECT")
                            .i("stream not ok ${contract?.getCamera(position)?.cameraLabel} nullPackets: $nullPacketCounter, ${contract?.getCamera(position)?.channelId}")
                        val camera = contract?.getCamera(position)

                        if (camera != null) {
                            resetFlags()
                            // A null dvr id becomes the string "null" here, since toString is
                            // called on a nullable value.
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

                        // The 1x1 frame replaces the last decoded image before the connection is
                        // dropped, so a stale picture is not left on screen.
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

    private fun setupAudioSupporting() {
        audioSupporting.setupAudioCoroutineScope()
        audioSupporting.setOnSkipAudioChange { skipAudio -> decodingHelper?.setSkipAudio(skipAudio) }
    }

    private fun checkIfNeedToShowWaitingForFramesToast(streamReached : Boolean, framesAvailable : Boolean) {
        if (streamReached && !framesAvailable) {
            context?.runOnUIThread {
                Toast.makeText(context, "Waiting for frames...", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun drawDummyBitmap() {
        // A single ARGB_8888 pixel, so the blank frame costs 4 bytes.
        val errorFrame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        if (errorFrame != null) {
            drawFrame(errorFrame, keepAspectRatio)
        }
    }

    private fun observeOrientation() {
        // Seeds the current orientation before subscribing, so the view starts correct even if no
        // event is emitted.
        orientation = OrientationEventBus.lastOrientation
        surfaceDisposable.add(OrientationEventBus.instance
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Timber.i("Orientation changed! $it")
                setOrientation(it)
                // Cleared so the surface size is recomputed for the new orientation.
                isSizeAdjusted = false
                if (isOnCam()) {
                    adjustGlViewSizeOnOrientationChange()
                } else {
                    adjustSurfaceSizeOnOrientationChange()
                }
            }, { e ->
                Timber.w(e, "Failed to observe orientation.")
            }))
    }

    private fun adjustGlViewSizeOnOrientationChange() {
        // Requires the view's context to be an Activity; any other context throws
        // ClassCastException.
        val activity = context as Activity
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics);

        // Full display size, so the GL view is stretched to cover the whole screen, e.g. 1080x2280
        // in portrait becomes 2280x1080 after rotation.
        val width = metrics.widthPixels;
        val height = metrics.heightPixels;

        val layoutParams = glview.layoutParams
        layoutParams.width  = width
        layoutParams.height = height
        // Setting the params again is what requests a new layout; changing the fields alone does
        // not.
        glview.setLayoutParams(layoutParams);
    }
}
