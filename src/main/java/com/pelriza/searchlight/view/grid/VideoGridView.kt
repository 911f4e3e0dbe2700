/*
 * Shows one camera's live stream as a cell of a video grid, stacking a TextureView for frames, a
 * loader that shows the last saved thumbnail, and a status text on top. When the texture becomes
 * available the view fills in the camera's session and recorder, subscribes to event buses,
 * preference streams and timers, and then connects either over WebRTC (requests sent on
 * WebRTCEventBus, answers received on VideoGridEventBus) or through ConnectionHelper's websocket.
 * Raw packets travel through frameRelay into a decoding helper, which calls back into this view to
 * resize the surface, draw frames and report failures. The flags currentEvent, streamReached and
 * framesAvailable are shared between these callbacks and the watchdog timers that decide whether
 * to retry, reconnect or give up. The view is torn down by disconnect, which also runs when the
 * surface is destroyed.
 */
package com.pelriza.searchlight.view.grid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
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
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap
import com.pelriza.searchlight.decode.patch.applyPrivacyPatches
import com.pelriza.searchlight.decode.patch.drawPatches
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.extensions.addTo
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.searchlight.archiver.events.VideoGridEventHandler
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridLabelsContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.text.toFloatOrNull
import okhttp3.WebSocket
import org.webrtc.DataChannel
import timber.log.Timber

/**
 * The view itself is the callback target: ConnectionHelper gets it twice in its constructor and
 * each decoding helper gets it as contract, so their notifications arrive in the override methods
 * below.
 */
class VideoGridView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs), VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract {

    /**
     * State shared by every grid cell in the process, used to hand out WebRTC channel ids.
     */
    companion object {
        var globalWebRTCChannelId = -1

        /**
         * Each read has a side effect: it increments the shared counter and returns it modulo 255.
         * Starting from -1, the first read yields 0, the 255th yields 254 and the 256th wraps to
         * 0. Reading the property twice therefore hands out two different ids.
         */
        val validWebRTCChannelId
            get() : Int {
                globalWebRTCChannelId++
                return globalWebRTCChannelId % 255
            }
    }

    /**
     * Surface that frames are drawn on through lockCanvas. Its listener, attached only in init,
     * starts the connection when the texture appears and tears it down when the texture goes away.
     */
    internal var textureView: TextureView = TextureView(context)

    /**
     * Inflated with attachToRoot false so init can give it layout params before adding it; its
     * videoLoaderImageView is where loadThumbnail puts the last saved frame.
     */
    private var loader: View = LayoutInflater.from(context).inflate(R.layout.item_video_loader, this, false)

    /**
     * A single centered text view reused for every status: unavailable, privacy patch, unsupported
     * resolution or codec, decoder failure and reconnecting.
     */
    private var messageForUser: TextView = TextView(context)

    /**
     * Its parity picks the gravity that changeSurfaceSize starts from: END for even positions,
     * START for odd ones.
     */
    var positionInGridAtGivenPage = 0

    /**
     * Used only to refresh the camera device's references before each connection attempt; device
     * lookups by position go through archiverUtils.
     */
    private var utils = ArchiverUtils()

    /**
     * Part of the thumbnail file key, and the index archiverUtils uses to look up the camera whose
     * privacy patches are drawn.
     */
    var positionInDataSet = 0

    /**
     * Set when connectLive's stream subscription succeeds; disconnect closes it with the
     * normal-closure code.
     */
    private var webSocket: WebSocket? = null

    /**
     * Carries raw packets from ConnectionHelper, or WebRTC frames parsed in the ON_FRAME branch,
     * to the decoding helper created in observeNewRawPacket.
     */
    private val frameRelay = PublishSubject.create<ByteArray>()
    /**
     * Subscribed in observeNewBitmap, whose handler does nothing with the values.
     */
    private val bitmapRelay = PublishSubject.create<Bitmap>()

    /**
     * Holds the timestamp string of the most recent time event that passed observeTime's filter.
     */
    private var lastFrameTime = ""

    /**
     * Created eagerly, recreated on every connectToCamera and set to null by disconnect;
     * connectLive dereferences it with !!, so it relies on connectToCamera having run first.
     */
    private var connectionHelper: ConnectionHelper? =
            ConnectionHelper(context, frameRelay, this, this)

    /**
     * Subscriptions are kept in separate groups so that each can be cleared alone. This one holds
     * the stream control events; connectionDisposable holds the stream, the decoder, the time and
     * preference observers; timerDisposable holds the 10-second watchdog; thumbnailDisposable
     * holds the thumbnail saver.
     */
    internal val surfaceDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    private val videoEventsCompositeDisposable = CompositeDisposable()
    private val timerDisposable = CompositeDisposable()
    private val thumbnailDisposable = CompositeDisposable()

    /**
     * Fed by the decoding helper with frame timestamps; observeTime forwards them to the date and
     * time labels.
     */
    private val timeRelay = PublishSubject.create<TimeEvent>()

    /**
     * The camera shown in this cell. Most flows read it again after null checks because it is a
     * mutable property that setters can replace at any time.
     */
    internal var cameraDevice: CameraDevice? = null

    /**
     * When false, the ORIGINAL and CROP sizing fill the whole view instead of keeping the bitmap's
     * proportions; observeFitType sets it to true for ORIGINAL and CROP and to false for
     * STRETCHED.
     */
    private var keepAspectRatio = false

    private var dateTimeLabelsContract: VideoGridLabelsContract? = null

    /**
     * The last bitmap ratio and size given to changeSurfaceSize, stored so that observeFitType can
     * redo the sizing when the fit preference changes.
     */
    private var originalAspectRatio = 0.0f

    /**
     * Becomes true on a PEER_STREAM grid event or an ON_OPENED stream control event. The watchdog,
     * the connection-state interval and the null-packet counter all read it.
     */
    private var streamReached = false

    private var isPrivacyPatchPresent = false

    /**
     * Incremented only after the stream has been reached; resetFlags leaves it unchanged, so only
     * the setter lowers it.
     */
    private var nullPacketCounter = 0

    /**
     * Becomes true once MJPEG frames arrive or the decoder sizes the surface; it gates thumbnail
     * saving and the timeout decisions.
     */
    private var framesAvailable = false

    private var fitType = VideoFitType.ORIGINAL

    /**
     * The last WebRTC stage this cell has reached, reset to AUTHENTICATE by resetFlags; the
     * watchdog reads it to decide whether to retry.
     */
    private var currentEvent = VideoGridEventType.AUTHENTICATE

    private var decodingHelper: DecoderInterface? = null

    /**
     * The single VideoGridEventBus subscription of this cell; null means it is not subscribed,
     * which observeVideoGridEvents checks before subscribing.
     */
    private var videoEventsDisposable: Disposable? = null

    private var searchlightGridContract: SearchlightGridContract? = null

    private val archiverUtils = ArchiverUtils()

    /**
     * The sizes last passed to changeSurfaceSize, reused by observeFitType.
     */
    private var originalWidth = 0
    private var originalHeight = 0

    /**
     * The final surface size computed by changeSurfaceSize, restored by resetSurfaceViewSize and
     * makeSurfaceViewSmallerForProperBorderDisplay.
     */
    private var storedWidth = 0
    private var storedHeight = 0

    private var decoderFailureCount = 0

    /**
     * Receives the privacy patch sizes and margins computed at the end of changeSurfaceSize.
     */
    internal var contract: GridAdapterContract? = null

    private var params: ViewGroup.LayoutParams

    /**
     * On CONNECTION_STATE_CHECK it picks either the disconnect callback or the reconnect callback
     * that this view passes in.
     */
    private val videoGridEventHandler = VideoGridEventHandler()

    /**
     * Holds the connection-state interval from observeConnectionState; cleared by clearConnection
     * and whenever a CONNECTION_STATE_CHECK event is handled.
     */
    private val connectionStateObserverDisposable = CompositeDisposable()

    /**
     * Delay and period of the connection-state interval, in seconds; adjustIntervalValues sets
     * both to 15 or both to 5 before each subscription.
     */
    private var initialDelay = 5L
    private var period = 5L

    init {
        // Children of a FrameLayout are drawn in the order they are added, so the texture sits at
        // the bottom, the loader above it and the status text on top; all three are centered.
        layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        )

        textureView.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        )

        loader.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        )

        messageForUser.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        messageForUser.setTextColor(resources.getColor(R.color.colorWhite))
        messageForUser.text = context.getString(R.string.camera_unavailable)
        messageForUser.visibility = View.GONE
        messageForUser.gravity = Gravity.CENTER

        addView(textureView)
        addView(loader)
        addView(messageForUser)

        // No connection is started anywhere in init: it begins only when the listener attached
        // here reports a texture, so the listener must be in place before the view is laid out.
        addSurfaceViewCallback()

        params = textureView.layoutParams
    }

    private fun addSurfaceViewCallback() {
        // Ties the connection's lifetime to the surface's: a texture that becomes available
        // triggers a connection, and a destroyed texture closes the stream and tears the cell
        // down.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                    surfaceTexture: SurfaceTexture,
                    width: Int,
                    height: Int,
            ) {
                // The fit type is read before connecting, so the first frames drawn already use
                // the stored preference.
                retrieveFitType()
                onSurfaceCreated(surfaceTexture)
            }

            override fun onSurfaceTextureSizeChanged(
                    surfaceTexture: SurfaceTexture,
                    width: Int,
                    height: Int,
            ) {
            }

            // Returning true tells TextureView that the SurfaceTexture can be released and that
            // nothing more will be rendered into it.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                Timber.tag("WEB_RTC DIRECT")
                        .d("Surface destroyed VSID set: ${!cameraDevice?.videoSessionId.isNullOrEmpty()}, tag: ${cameraDevice?.channelId}, ${cameraDevice?.wasDragged}, wChId: ${cameraDevice?.webRTCChannelId}")
                // wasDragged is unwrapped with !! below whenever cameraDevice is not null.
                val wasDragged = cameraDevice?.wasDragged

                // Close the stream unless the cell is being dragged to a new position
                if (cameraDevice != null && !wasDragged!!) {
                    // With no dvr on the camera, cameraDevice?.dvr?.id.toString() yields the text
                    // "null", because Kotlin's toString on a null receiver returns that string; a
                    // missing WebRTC channel id is sent as 0.
                    WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(
                            cameraDevice?.webRTCChannelId ?: 0,
                            cameraDevice?.dvr?.id.toString()
                    )
                }

                // Thumbnail capture stops first so no bitmap is taken from the dying surface;
                // event observing ends next, and disconnect then finishes the teardown on a
                // background thread.
                thumbnailDisposable.clear()

                clearVideoGridEventObserving()

                disconnect()

                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
    }

    fun getTextureView(): TextureView {
        return textureView
    }

    fun setTextureView(textureView: TextureView) {
        // Replacing the view here does not move the surface listener, which stays on the instance
        // created for this cell in init.
        this.textureView = textureView
    }

    fun getCameraDevice(): CameraDevice? {
        return cameraDevice
    }

    fun setCameraDevice(cameraDevice: CameraDevice?) {
        // Setting the camera does not reconnect; the next texture availability or connectToCamera
        // call uses the new value.
        this.cameraDevice = cameraDevice
    }

    fun getKeepAspectRatio(): Boolean {
        return keepAspectRatio
    }

    fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        this.keepAspectRatio = keepAspectRatio
    }

    fun getDateTimeLabelsContract(): VideoGridLabelsContract? {
        return dateTimeLabelsContract
    }

    fun setDateTimeLabelsContract(dateTimeLabelsContract: VideoGridLabelsContract?) {
        this.dateTimeLabelsContract = dateTimeLabelsContract
    }

    fun getNullPacketCounter(): Int {
        return nullPacketCounter
    }

    fun setNullPacketCounter(nullPacketCounter: Int) {
        // resetFlags does not touch the counter, so callers that start over reset it through this
        // setter.
        this.nullPacketCounter = nullPacketCounter
    }

    fun getStreamReached(): Boolean {
        return streamReached
    }

    fun setStreamReached(streamReached: Boolean) {
        this.streamReached = streamReached
    }

    fun getFramesAvailable(): Boolean {
        return framesAvailable
    }

    fun setFramesAvailable(framesAvailable: Boolean) {
        this.framesAvailable = framesAvailable
    }

    fun getCurrentEvent(): VideoGridEventType {
        return currentEvent
    }

    fun setCurrentEvent(currentEvent: VideoGridEventType) {
        this.currentEvent = currentEvent
    }

    fun getDecoderFailureCount(): Int {
        return decoderFailureCount
    }

    fun setDecoderFailureCount(decoderFailureCount: Int) {
        this.decoderFailureCount = decoderFailureCount
    }

    fun isPrivacyPatchPresent(): Boolean {
        return isPrivacyPatchPresent
    }

    fun setPrivacyPatchPresent(privacyPatchPresent: Boolean) {
        isPrivacyPatchPresent = privacyPatchPresent
    }

    fun getSearchlightGridContract(): SearchlightGridContract? {
        return searchlightGridContract
    }

    fun setSearchlightGridContract(searchlightGridContract: SearchlightGridContract?) {
        this.searchlightGridContract = searchlightGridContract
    }

    fun getContract(): GridAdapterContract? {
        return contract
    }

    fun setContract(contract: GridAdapterContract?) {
        this.contract = contract
    }

    // region Web RTC

    override fun markPrivacyPatch(pIsIsPrivacyPatchPresent: Boolean) {
        // Called by connection helpers; the flag later decides whether thumbnails get patches
        // burned in.
        isPrivacyPatchPresent = pIsIsPrivacyPatchPresent
    }

    override fun context(): Context = context

    /**
     * With a camera bound, returns its stored WebRTC channel id, or 0 when that is null; without a
     * camera, every read takes a new id from the shared counter.
     */
    override val webRTCChannelId: Int get() {
        return if (cameraDevice != null) {
            cameraDevice?.webRTCChannelId ?: 0
        } else {
            validWebRTCChannelId
        }
    }

    override fun onDataChannelOpened(cameraDevice: CameraDevice) {
        // Uses the camera passed in rather than this view's own cameraDevice, and its dvr id as
        // the recorder id ("null" when it has no dvr).
        Timber.d("Data channel opened for $cameraDevice")
        val recorderId = cameraDevice.dvr?.id.toString()
        triggerGetChannelDetails(cameraDevice, recorderId)
    }

    override fun onNullPacket() {
        // Null packets only count once the stream is reached; see checkNullPacketsAmount.
        checkNullPacketsAmount()
    }

    override fun showPrivacyPatchMessage() {
        (context as Activity).runOnUiThread {
            messageForUser.text =
                    context.getString(R.string.privacy_patch_warning)
            messageForUser.visibility = View.VISIBLE
        }
        hideLoader()
    }

    override fun showResolutionNotSupportedByDecoder() {
        Timber.d("Resolution not supported: ${cameraDevice?.cameraLabel}")
        // The text is changed on the UI thread, and then the connection is closed so the decoder
        // stops receiving frames it cannot handle.
        context?.runOnUIThread {
            messageForUser.text =
                    context.getString(R.string.resolution_not_supported)
            messageForUser.visibility = View.VISIBLE
        }
        disconnect()
        hideLoader()
    }

    override fun showCodecNotSupported() {
        Timber.d("Code not supported: ${cameraDevice?.cameraLabel}")
        context?.runOnUIThread {
            messageForUser.text =
                    context.getString(R.string.codec_not_supported_warning)
            messageForUser.visibility = View.VISIBLE
        }
        disconnect()
        hideLoader()
    }

    /**
     * Asks the Searchlight grid contract to re-authorize the recorder the camera comes from.
     */
    override fun reAuthorizeFallback() {
        // When the camera or its recorder id is missing, the method returns and no
        // re-authorization is requested.
        val recorderId = cameraDevice?.recorderId()?.toString() ?: return
        searchlightGridContract?.reAuthorizeGrid(recorderId)
    }

    /**
     * Runs right after connectToCamera in onSurfaceCreated; only an explicit false from isOnline()
     * stops the cell, so a null camera or an online one leaves the connection as it is.
     */
    private fun checkIfCameraOnline() {
        Timber.w("Checking if (${cameraDevice?.cameraLabel}) is ${cameraDevice?.cameraState}.")
        if (cameraDevice?.isOnline() == false) {
            Timber.w("Camera (${cameraDevice?.cameraLabel}) is ${cameraDevice?.cameraState}.  Hiding loader and disconnecting.")
            hideLoader()

            disconnect()

            showCameraNotAvailable("Camera is ${cameraDevice?.cameraState}")
        } else {
            Timber.w("Camera (${cameraDevice?.cameraLabel}) is ${cameraDevice?.cameraState}.")
        }
    }

    private fun observeNullPackets() {
        // A one-shot 10-second watchdog, started on each connect and restarted on RECONNECTING.
        // Because && binds tighter than ||, the first test reads as (stage not PEER_STREAM and
        // stream not reached) or stage STREAM_CLOSED. Example: after 10 s in GET_CHANNEL_DETAILS
        // with streamReached false, the flags are reset and channel details are requested again,
        // and this branch does not start a new timer.
        timerDisposable.add(
                Observable.timer(10, TimeUnit.SECONDS)
                        .flatMap { Observable.just(it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            Timber.tag("WEB_RTC DIRECT")
                                    .d(
                                            "Stream timeout ${cameraDevice?.cameraLabel}, " +
                                                    "current stage (${this.currentEvent} " +
                                                    "streamReached? $streamReached, " +
                                                    "frames? $framesAvailable\n" +
                                                    "camera: $cameraDevice"
                                    )

                            // The last branch covers the mixed cases, such as stage PEER_STREAM
                            // with streamReached false, or streamReached true with a stage other
                            // than PEER_STREAM or STREAM_CLOSED.
                            if (currentEvent != VideoGridEventType.PEER_STREAM && !streamReached ||
                                    currentEvent == VideoGridEventType.STREAM_CLOSED) {
                                Timber.tag("WEB_RTC DIRECT")
                                        .i(
                                                "stream not ok ${cameraDevice?.cameraLabel} nullPackets: $nullPacketCounter, ${cameraDevice?.channelId}"
                                        )
                                if (cameraDevice != null) {
                                    resetFlags()
                                    triggerGetChannelDetails(cameraDevice!!, cameraDevice!!.dvr?.id.toString())
                                }
                            } else if (currentEvent == VideoGridEventType.PEER_STREAM && streamReached) {
                                Timber.tag("WEB_RTC DIRECT")
                                        .i(
                                                "stream seems ok ${cameraDevice?.cameraLabel} nullPackets: $nullPacketCounter, ${cameraDevice?.channelId}"
                                        )
                            } else {
                                // Both branches show the same unavailable message; only when
                                // frames had already arrived is the last frame overwritten with a
                                // blank 1×1 bitmap, scaled by the current fit type, and the
                                // connection closed.
                                if (!framesAvailable) {
                                    showCameraNotAvailable(
                                            "stream not reached ${cameraDevice?.cameraLabel}, no frames came, nullPackets: $nullPacketCounter, ${cameraDevice?.channelId}"
                                    )
                                } else {
                                    showCameraNotAvailable(
                                            "stream not reached ${cameraDevice?.cameraLabel}, no frames came, nullPackets: $nullPacketCounter, ${cameraDevice?.channelId}"
                                    )
                                    drawDummyBitmap()
                                    disconnect()
                                }
                            }
                        }, {
                            Timber.w(
                                    it,
                                    "Failed to get frames on time. ${cameraDevice?.channelId}"
                            )
                        })
        )
    }

    // endregion

    // region Observers

    private fun observeTime() {
        // Filtered by camera label, and consecutive equal time events are dropped, so the label
        // only changes when a new timestamp arrives; updates are applied on the main thread.
        connectionDisposable.add(
                timeRelay
                        .filter { timeEvent -> timeEvent.cameraLabel == cameraDevice?.cameraLabel }
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ timeEvent ->
                            lastFrameTime = timeEvent.timeString

                            dateTimeLabelsContract?.updateTimeLabel(timeEvent.timeString)
                        }, {
                            Timber.e(it)
                        })
        )

    }

    // endregion

    // region Flow

    fun disconnect() {
        // Runs the teardown in a callable on the io scheduler, so the caller returns before
        // anything is released. The steps run in this order: release the decoder, clear the
        // connection subscriptions, clear the surface and timer subscriptions, stop grid events,
        // drop the helper, and close the socket.
        Timber.w("Disconnect of ${cameraDevice?.channelId} started!")
        connectionDisposable.add(
                Observable.fromCallable {
                    dispose()
                    clearConnection()
                    clearSurface()
                    clearVideoGridEventObserving()
                    connectionHelper = null
                    // 1000 is the WebSocket normal-closure code; the callable's result is
                    // close()'s boolean, or false when no socket was ever set.
                    webSocket?.close(1000, null) ?: false
                }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            Timber.i("Disconnect of ${cameraDevice?.channelId} state is: $it")
                        }, {
                            Timber.e(it)
                        })
        )
    }

    private fun clearConnection() {
        // CompositeDisposable.clear disposes its members but keeps the container usable, so
        // connectToCamera can add new subscriptions to the same containers later.
        connectionDisposable.clear()
        connectionStateObserverDisposable.clear()
    }

    override fun dispose() {
        // Releases the current decoder; observeNewRawPacket calls this before creating a new one.
        decodingHelper?.dispose()
    }

    fun clearAllDisposables() {
        // Used by notifyItemChanged before disconnect, so stream control, thumbnail and timer
        // subscriptions stop at once rather than when the background teardown runs.
        clearVideoGridEventObserving()
        connectionDisposable.clear()
        surfaceDisposable.clear()
        thumbnailDisposable.clear()
        timerDisposable.clear()
    }

    private fun clearVideoGridEventObserving() {
        // cancel auth process
        videoEventsDisposable?.dispose()
        videoEventsDisposable = null

        // The composite also holds the same subscription, so clearing it keeps the two references
        // consistent.
        videoEventsCompositeDisposable.clear()
    }

    private fun clearSurface() {
        Timber.w("Clear: ${cameraDevice?.channelId}")

        // Stops stream control events and the 10-second watchdog; the connection-state interval is
        // cleared separately, in clearConnection.
        surfaceDisposable.clear()
        timerDisposable.clear()
    }

    fun stopSavingThumbnails() {
        thumbnailDisposable.clear()
    }

    fun hideLoader() {
        // INVISIBLE keeps the loader's place in the layout, whereas cameraNull uses GONE.
        Timber.w("Hiding loader ${cameraDevice?.cameraLabel}")
        (context as Activity).runOnUiThread { loader.visibility = View.INVISIBLE }
    }

    fun showLoader() {
        Timber.i("Showing loader: ${cameraDevice?.cameraLabel}")
        (context as Activity).runOnUiThread { loader.visibility = View.VISIBLE }
    }

    private fun hideMessageForUser() {
        (context as Activity).runOnUiThread { messageForUser.visibility = View.INVISIBLE }
    }

    private fun loadThumbnail(cDevice: CameraDevice?) {
        // The fit type is read again because the thumbnail is sized to the texture.
        fitType = UserPreferencesHelper.retrieveCurrentVideoFitTypeSimple(context)

        // mCameraDevice is non-null only when the camera has cell metadata without a valid crop; a
        // null camera, missing metadata or a valid crop all skip the thumbnail.
        val mCameraDevice =
                cDevice?.cellMetaData?.let { if (it.hasValidCrop()) null else cDevice }

        if (mCameraDevice != null) {
            val dvr = mCameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

            // The key is channelId_dvrId_positionInDataSet, the same form
            // saveThumbnailEachFiveSeconds writes, with the global DVR standing in when the camera
            // has none.
            val filepath = TextTools.provideThumbnailFilePath(
                    context, mCameraDevice.channelId + "_" + dvr.id + "_" + positionInDataSet, dvr
            )
            Timber.d("Loading image of DVR ${mCameraDevice.dvr?.id} at: $filepath")

            // BitmapFactory.decodeFile returns null for a missing or undecodable file, in which
            // case the loader keeps whatever image it had.
            val bitmap = BitmapFactory.decodeFile(filepath)
            var thumbnailLayoutParameters: ViewGroup.LayoutParams? = null

            if (bitmap != null) {
                val imageView =
                        loader.findViewById<ImageView>(R.id.videoLoaderImageView)
                imageView?.setImageBitmap(bitmap)
                thumbnailLayoutParameters = imageView?.layoutParams

                // The image view takes the texture's current size so that the thumbnail covers the
                // same area as the live frames.
                thumbnailLayoutParameters?.width = textureView.width
                thumbnailLayoutParameters?.height = textureView.height

                Timber.d(
                        "Loaded thumbnail and set it's w:" + textureView.width + " - h:" + textureView.height
                )

                imageView?.layoutParams = thumbnailLayoutParameters
            }
        }
    }

    fun drawDummyBitmap() {
        // A new ARGB_8888 bitmap starts with all pixels zero, so drawing it through drawFrame
        // replaces the last frame with a blank one.
        val dummy = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        drawFrame(dummy, null)
    }

    fun setup() {
        // Fills only the blanks: the session id from preferences, keyed by the camera's recorder
        // or else the global one, and the dvr with the global DVR. Values already present on the
        // camera are kept.
        val globalDVR = UserPreferencesHelper.retrieveGlobalDVR(context)
        val vsid = UserPreferencesHelper.retrieveVideoSessionID(
                context, (cameraDevice?.dvr ?: globalDVR).id
        )

        Timber.d("Retrieved globals vsid set: ${!vsid.isNullOrEmpty()} dvr: $globalDVR")
        if (cameraDevice?.videoSessionId.isNullOrEmpty()) {
            if (vsid != null && vsid.isNotEmpty()) {
                cameraDevice?.videoSessionId = vsid
            }
        }
        if (cameraDevice?.dvr == null) {
            cameraDevice?.dvr = globalDVR
        }
    }

    private fun resetFlags() {
        // Returns to the first WebRTC stage, so both timers treat the cell as not yet streaming.
        currentEvent = VideoGridEventType.AUTHENTICATE
        streamReached = false
        framesAvailable = false
    }

    // endregion

    // region WebSocket communication

    internal fun connectToCamera(recorderId: String) {
        // The recorder id is only logged; the reconnect reuses the camera and the current
        // keepAspectRatio.
        Timber.i("Trying to re-connect to a camera $cameraDevice of recorder with id: $recorderId")
        connectToCamera(keepAspectRatio)
    }

    private fun connectToCamera(keepAspectRatio: Boolean) {
        // Every attempt takes a new channel id before the null check, so responses meant for an
        // earlier attempt no longer pass filterGridEvents.
        cameraDevice?.webRTCChannelId = validWebRTCChannelId

        if (cameraDevice != null) {
            // Order matters: references and session data are settled and the flags reset before
            // the observers and the connection read them. A new ConnectionHelper is created
            // because disconnect sets it to null.
            utils.updateCameraDeviceReferences(cameraDevice!!)

            setup()
            resetFlags()

            hideMessageForUser()

            this.keepAspectRatio = keepAspectRatio

            connectionHelper = ConnectionHelper(context, frameRelay, this, this)

            // The loader shows only when the camera has both a channel id and a label; otherwise
            // it is hidden straight away.
            if (cameraDevice?.channelId.isNullOrEmpty()) {
                hideLoader()
            } else {
                if (cameraDevice?.cameraLabel.isNullOrEmpty()) {
                    hideLoader()
                } else {
                    showLoader()
                }
            }

            // Observers and timers are registered before the readiness check, so the watchdog and
            // the connection-state check still run for a camera that is not ready.
            observeNewBitmap()
            observeStreamControlEvents()
            observeTime()
            observeLabelVisibility()
            observeTextOverlayVisibility()
            observeNullPackets()
            observeConnectionState()

            // Creates the decoder for this channel; it must exist before frames start arriving on
            // frameRelay.
            cameraDevice?.let { observeNewRawPacket(it.channelId) }

            if (cameraDevice?.isReady() == true) {
                // The transport is chosen per recorder: WebRTC when its configuration says it is
                // capable, otherwise the websocket stream through ConnectionHelper.
                val isDVRWebRTCCapableConfig =
                        CommandUtils().isDVRWebRTCCapable(cameraDevice?.dvr, context)

                Timber.d(
                        "Connecting to camera - config: ${UserPreferencesHelper.retrieveWebRTCConfig(
                                context
                        )}, capable: $isDVRWebRTCCapableConfig\ncamera: $cameraDevice"
                )

                if (isDVRWebRTCCapableConfig) {
                    // The ?: return only fires if cameraDevice was replaced with null after the
                    // check above, since it is a mutable property.
                    connectLiveWebRTC(cameraDevice ?: return)
                } else {
                    connectionDisposable.add(connectLive(cameraDevice ?: return))
                }
            } else {
                // No connection is made; the timers registered above decide what happens next.
                Timber.w("Camera not ready!")
            }
        } else {
            cameraNull()
        }
    }

    private fun connectLive(camera: CameraDevice): Disposable {
        // Grid events are observed on this path too, so connection checks and stream control still
        // reach the cell.
        observeVideoGridEvents(camera)

        // Requests a medium-quality live stream using the camera's default frame request type; the
        // resulting socket is kept for disconnect.
        return connectionHelper!!.getLiveStream(
                camera.defaultFrameRequestType,
                StreamQuality.MEDIUM,
                camera,
                false
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    webSocket = it

                    Timber.i("Camera connection chain completed!")
                }, {
                    // On failure only the loader is hidden; the status text is left unchanged.
                    Timber.e(it, "Live connection failed for ${camera.cameraLabel}")
                    hideLoader()
                })
    }

    // endregion

    // region Helpers

    private fun showCameraNotAvailable(message: String?) {
        // The argument is only logged, and the user always sees the same unavailable text.
        Timber.d("Camera is not available: $message.")
        (context as Activity).runOnUiThread {
            messageForUser.text =
                    context.getString(R.string.camera_unavailable)
            messageForUser.visibility = View.VISIBLE

            hideLoader()
        }
    }

    /**
     * Shows the decoder-failure text on the UI thread; the caller's message is only logged.
     */
    private fun showDecoderFailedToInit(message: String?) {
        Timber.d("Camera is not available: $message.")
        (context as Activity).runOnUiThread {
            messageForUser.text =
                    context.getString(R.string.decoder_init_failed)
            messageForUser.visibility = View.VISIBLE
        }
        hideLoader()
    }

    private fun showReconnecting() {
        // Touches views directly, so it must run on the main thread; its only caller, the
        // RECONNECTING branch, wraps it in runOnUiThread.
        messageForUser.text =
                context.getString(R.string.reconnecting)
        messageForUser.visibility = View.VISIBLE
    }

    private fun checkNullPacketsAmount() {
        // Example: once the stream is reached, the second null packet brings the counter to 2, and
        // if no frame has been decoded yet the unavailable message appears. Before the stream is
        // reached the counter does not move, so the message cannot appear then.
        if (streamReached) {
            nullPacketCounter++
        }

        if (nullPacketCounter > 1 && !framesAvailable) {
            (context as Activity).runOnUiThread {
                showCameraNotAvailable(
                        nullPacketCounter.toString() + " null packets " + cameraDevice?.channelId
                )
            }
        }
    }

    // endregion

    // region Preparations for connection

    private fun connectLiveWebRTC(cameraDevice: CameraDevice) {
        // Has three paths. With a session id, channel details are requested straight away.
        // Otherwise, if the recorder's data channel is open, the recorder is authenticated.
        // Otherwise the grid is asked to re-authorize that recorder, and onDataChannelOpened picks
        // the flow up later.
        observeVideoGridEvents(cameraDevice)

        val dvr = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        Timber.tag("WEB_RTC")
                .d("connectLiveWebRTC - VSID set: ${!cameraDevice.videoSessionId.isNullOrEmpty()}, DVR: ${cameraDevice.dvr}, stream address: ${cameraDevice.streamAddress}")

        if (!cameraDevice.videoSessionId.isNullOrEmpty()) {
            Timber.tag("WEB_RTC")
                    .d("Triggering getChannelDetails from grid view: $dvr, wChId: ${cameraDevice.webRTCChannelId}")

            triggerGetChannelDetails(cameraDevice, cameraDevice.dvr?.id.toString())
        } else {
            val recorderId = dvr.id
            // Data channels are kept per recorder id, so cells of the same recorder share one
            // channel.
            val dataChannel = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap[recorderId]

            if (dataChannel?.state() == DataChannel.State.OPEN) {
                Timber.tag("WEB_RTC").i("Data channel open - about to authenticate.")
                authenticate(recorderId)
            } else {
                Timber.tag("WEB_RTC").i("Data channel not yet opened.")
                searchlightGridContract?.reAuthorizeGrid(recorderId)
            }
        }
    }

    private fun triggerGetChannelDetails(cameraDevice: CameraDevice, recorderId: String) {

        // The request carries this cell's WebRTC channel id, and the answer comes back on
        // VideoGridEventBus, where filterGridEvents matches it to this cell by recorder and
        // channel id.
        WebRTCEventBus.BUS.onNext(
                WebRTCEvent(
                        WebRTCEventType.GET_CHANNEL_DETAILS,
                        arrayOf(
                                WebRTCRequestTemplates.createWebRTCGetChannelDetailsRequest(
                                        cameraDevice.videoSessionId,
                                        cameraDevice.dvr,
                                        cameraDevice.channelId
                                )
                        ),
                        cameraDevice.webRTCChannelId,
                        cameraDevice,
                        recorderId
                )
        )

    }

    /**
     * Authentication is per recorder, not per camera: the first global DVR whose id matches sends
     * one request, on channel id 0 and with a CameraDevice holding only that DVR. With no match,
     * nothing is sent.
     */
    private fun authenticate(recorderId: String) {
        val globalDVRs = UserPreferencesHelper.retrieveGlobalDVRs(context)

        for (dvr in globalDVRs) {
            if (dvr.id == recorderId) {
                Timber.tag("WEB_RTC").d("Sending event - authenticate: $dvr, wChId: ${cameraDevice?.webRTCChannelId}")

                val session = SessionProvider(context)
                        .getSessionSimple(SLDatabase.getDatabase(context))

                // The SAML token is passed both as a string and as its bytes in the platform's
                // default charset.
                val samlToken = UserPreferencesHelper.retrieveSamlToken(dvr.id, context())

                WebRTCEventBus.AUTHENTICATE_BUS.onNext(
                        WebRTCEvent(
                                WebRTCEventType.AUTHENTICATE_DEVICE,
                                arrayOf(
                                        WebRTCRequestTemplates.createWebRTCAuthenticateDeviceRequest(
                                                session,
                                                dvr,
                                                samlToken,
                                                samlToken.toByteArray()
                                        )
                                ),
                                0,
                                CameraDevice(dvr = dvr),
                                dvr.id
                        )
                )

                return
            }
        }
        Timber.tag("WEB_RTC").d("Auth skipped - no match for $recorderId")
    }

    // endregion

    // region WebRTC events observation

    private fun filterGridEvents(event: VideoGridEvent, camera: CameraDevice): Boolean {
        // An event passes when both the recorder and the WebRTC channel id match, or when it is a
        // FAULT_RESPONSE on this channel id. AUTHENTICATE and BROADCAST_GET_CHANNEL_DETAILS events
        // pass for every cell. Example: an event for recorder A on channel 7 reaches a camera of A
        // on channel 7, but not one on channel 8.
        val devicesRecorderId = camera.dvr?.id
                ?: UserPreferencesHelper.retrieveGlobalDVR(context).id

        val usedRecorderId = event.recorderId == devicesRecorderId
        val usedFaultRecorderId = event.webRTCChannelId == camera.webRTCChannelId

        val pass = (usedRecorderId && camera.webRTCChannelId == event.webRTCChannelId) ||
                (event.eventType == VideoGridEventType.FAULT_RESPONSE && usedFaultRecorderId) ||
                (event.eventType == VideoGridEventType.AUTHENTICATE) ||
                (event.eventType == VideoGridEventType.BROADCAST_GET_CHANNEL_DETAILS)

        // ON_FRAME is left out of this log because it arrives for every frame.
        if (pass && event.eventType != VideoGridEventType.ON_FRAME) {
            Timber.tag("WEB_RTC")
                    .d(
                            "Video Grid View (${camera.cameraLabel}) Passing event ${event.eventType} (rec: $devicesRecorderId == ${event.recorderId}, chId: ${camera.channelId} wChId: ${event.webRTCChannelId}/${camera.webRTCChannelId})"
                    )
        }

        return pass
    }

    private fun observeVideoGridEvents(camera: CameraDevice) {
        // Clearing first keeps one subscription per cell, and the null check below then always
        // passes.
        clearVideoGridEventObserving()

        // This handler is bound to the camera's recorder and is used only to parse frames; the
        // other events go through the shared handler registered for the event's recorder id.
        val responseHandler =
                WebRTCResponseHandler(context, camera.dvr?.id.toString())

        if (videoEventsDisposable == null) {
            // Events are handled on the io scheduler, so any branch that changes views posts to
            // the UI thread itself.
            videoEventsDisposable = VideoGridEventBus.BUS
                    .filter { t -> filterGridEvents(t, camera) }
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        val responseHandlerNew =
                                WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[it.recorderId]
                        when (it.eventType) {
                            VideoGridEventType.PEER_STREAM -> {
                                // Marks the stream as reached before peering, so the timers stop
                                // treating the cell as stalled.
                                currentEvent = VideoGridEventType.PEER_STREAM
                                Timber.tag("WEB_RTC")
                                        .d("Stream reached - starting to peer. wChId: ${cameraDevice?.webRTCChannelId} / ${cameraDevice?.channelId} / ${cameraDevice?.cameraLabel}")
                                streamReached = true

                                // The stream address becomes the peer result, or an empty string
                                // when there is no handler or the handler returns null.
                                cameraDevice?.streamAddress = if (responseHandlerNew != null) {
                                    responseHandlerNew.peerStream(
                                            it.bytes,
                                            it.stringResponse,
                                            camera
                                    )
                                            ?: ""
                                } else {
                                    ""
                                }
                            }

                            VideoGridEventType.GET_CHANNEL_DETAILS -> {
                                // Clears ConnectionUtils.videoDetailsArray before parsing; the
                                // broadcast variant below records the same stage but leaves that
                                // array as it is.
                                ConnectionUtils.videoDetailsArray = null
                                currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                                responseHandlerNew?.getChannelDetails(
                                        it.bytes,
                                        it.stringResponse,
                                        camera
                                ) ?: Timber.tag("WEB_RTC")
                                        .d("Response Handler is $responseHandlerNew")
                            }

                            VideoGridEventType.BROADCAST_GET_CHANNEL_DETAILS -> {
                                currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                                responseHandlerNew?.getChannelDetails(
                                        it.bytes,
                                        it.stringResponse,
                                        camera
                                ) ?: Timber.tag("WEB_RTC")
                                        .d("Response Handler is $responseHandlerNew")
                            }

                            VideoGridEventType.CREATE_LIVE_REQUEST -> {
                                currentEvent = VideoGridEventType.CREATE_LIVE_REQUEST
                                responseHandlerNew?.createStreamRequest(
                                        it.bytes,
                                        it.stringResponse,
                                        camera,
                                        100,
                                        1,
                                        camera.videoSessionId
                                ) ?: Timber.tag("WEB_RTC")
                                        .d("Response Handler is $responseHandlerNew")
                            }

                            VideoGridEventType.GET_RECORD_COVERAGE_ERROR -> {
                                Timber.e(
                                        "Record coverage error on VideoGridView $camera? " +
                                                "Should not occur as long as multi archive not supported."
                                )
                            }

                            VideoGridEventType.AUTHENTICATE -> {
                                currentEvent = VideoGridEventType.AUTHENTICATE
                                Timber.tag("WEB_RTC")
                                        .d("Handling ${it.eventType} for ${it.recorderId}, wChId: ${cameraDevice?.webRTCChannelId}")
                                // Authenticates the recorder named by the event, which need not be
                                // this camera's, since AUTHENTICATE events pass the filter for
                                // every cell.
                                authenticate(it.recorderId)
                            }

                            VideoGridEventType.RECONNECTING -> {
                                (context as Activity).runOnUiThread {
                                    showReconnecting()

                                    timerDisposable.clear()
                                    observeNullPackets()

                                    showLoader()
                                }
                            }

                            VideoGridEventType.CONNECTION_STATE_CHECK -> {
                                // Stops the interval that posted this check and returns the stage
                                // to AUTHENTICATE. The handler then either disconnects or runs the
                                // reconnect callback, which clears the subscriptions and calls
                                // connectToCamera to register them all again, including a new
                                // interval.
                                connectionStateObserverDisposable.clear()
                                this.currentEvent = VideoGridEventType.AUTHENTICATE
                                videoGridEventHandler.onConnectionCheckEvent(
                                        { disconnect() },
                                        { recorderId ->
                                            clearConnection()
                                            clearSurface()
                                            connectToCamera(recorderId)
                                        },
                                        it
                                )
                            }

                            VideoGridEventType.FAULT_RESPONSE -> {
                                // A fault ends the attempt: the message is shown and the
                                // connection is torn down.
                                showCameraNotAvailable("WebRTC Fault Response")
                                disconnect()
                            }

                            VideoGridEventType.STREAM_CLOSED -> {
                                currentEvent = VideoGridEventType.STREAM_CLOSED
                            }

                            VideoGridEventType.ON_FRAME -> {
                                // Only frames of this camera's channel are parsed
                                if (it.webRTCChannelId == camera.webRTCChannelId) {
                                    responseHandler.parseFrame(
                                            it.bytes,
                                            frameRelay,
                                            it.webRTCChannelId,
                                            camera.channelId
                                    )
                                }
                            }

                            else -> {

                            }
                        }
                        Unit
                    }, {
                        Timber.e(it, "Video grid event error for ${camera.cameraLabel}")
                    })

            // Also placed in the composite, so clearing the composite disposes it as well.
            videoEventsCompositeDisposable.add(videoEventsDisposable!!)
        }
    }

    private fun getConnectionCheckEvent(cameraDevice: CameraDevice) {
        Timber.w("Triggering connection state check event ${cameraDevice.cameraLabel}")
        // Posted with this camera's recorder and channel ids, so filterGridEvents routes it back
        // to this same cell; bytes and text are empty.
        VideoGridEventBus.BUS.onNext(
                VideoGridEvent(
                        cameraDevice.webRTCChannelId,
                        VideoGridEventType.CONNECTION_STATE_CHECK,
                        byteArrayOf(),
                        "",
                        recorderId = cameraDevice.recorderId().toString()
                )
        )
    }

    fun adjustIntervalValues() {
        val globalDVRs = UserPreferencesHelper.retrieveGlobalDVRs(context)

        // Despite its name, the flag becomes true as soon as one global DVR is WebRTC-capable.
        // Example: DVRs [not capable, capable] give 15 s, and only a list with no capable DVR, or
        // an empty one, gives 5 s.
        var areAllWebRTCCapable = false
        for (i in globalDVRs) {
            val dvrWebRTCCapable = CommandUtils().isDVRWebRTCCapable(i, context)
            if (dvrWebRTCCapable) {
                areAllWebRTCCapable = true
                break
            }
        }

        if (areAllWebRTCCapable) {
            initialDelay = 15L
            period = 15L
        } else {
            initialDelay = 5L
            period = 5L
        }
    }

    internal fun observeConnectionState() {
        // Ticks count 0, 1, 2, … with tick 0 arriving after initialDelay. With 15 s, tick 1 comes
        // at 30 s, tick 2 at 45 s, ticks 3 and 4 at 60 s and 75 s, and tick 10 at 165 s ends the
        // checks. Ticks 0 and 5 to 9 do nothing.
        adjustIntervalValues()

        connectionStateObserverDisposable.add(
                Observable.interval(initialDelay, period, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            Timber.i("Checking state of connection. #$it @ ${cameraDevice?.cameraLabel}")
                            if (cameraDevice == null) return@subscribe

                            // Each tick checks a stricter condition in turn: tick 1 checks only
                            // for a missing stream, tick 2 for no stream and no frames, and ticks
                            // 3 and 4 for a stream that has been reached but produced no frames.
                            if (it == 1L) {
                                if (!streamReached) {
                                    getConnectionCheckEvent(cameraDevice!!)
                                }
                            } else if (it == 2L) {
                                if (!streamReached && !framesAvailable) {
                                    getConnectionCheckEvent(cameraDevice!!)
                                }
                            } else if (it == 3L || it == 4L) {
                                if (streamReached && !framesAvailable) {
                                    getConnectionCheckEvent(cameraDevice!!)
                                }
                            } else if (it >= 10L) {
                                connectionStateObserverDisposable.clear()
                            }
                        }, {
                            Timber.e(it)
                        })
        )
    }

    // endregion

    // region Cameras and decoders

    private fun cameraNull() {
        Timber.w("Camera device was null!")

        // Sets the visibility directly instead of posting it, unlike hideLoader.
        loader.visibility = View.GONE
    }

    override fun onMJPEGAvailable() {
        // MJPEG frames count as the stream producing output: the loader and the status text go
        // away and periodic thumbnails start.
        framesAvailable = true
        hideLoader()
        hideMessageForUser()

        saveThumbnailEachFiveSeconds()
    }

    override fun onDecodedFrame(
            bitmap: Bitmap?,
            isOnCam: Boolean,
            isPrivacyPatchPresent: Boolean,
            isCodecSupported: Boolean,
    ) {
        // Frames with a supported codec are drawn, and a null bitmap is skipped. An unsupported
        // codec removes the texture from the cell and disconnects; the privacy-patch text takes
        // precedence over the codec text.
        if (isCodecSupported) {
            if (bitmap != null) {
                drawFrame(bitmap, null)
            }
        } else {
            removeView(textureView)
            disconnect()
            if (isPrivacyPatchPresent) {
                messageForUser.text =
                        this.context.getString(R.string.privacy_patch_warning)
            } else if (!isCodecSupported) {
                messageForUser.text =
                        this.context.getString(R.string.codec_not_supported_warning)
            }
            messageForUser.visibility = View.VISIBLE
        }
    }

    private fun drawFrame(bmp: Bitmap, surfaceHolder: SurfaceHolder?) {
        // lockCanvas returns null when the surface is not available, in which case the frame is
        // dropped.
        val canvas: Canvas? = textureView.lockCanvas()
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // Bitmap pixels per view pixel. Example: a 1920×1080 frame in a 960×540 view gives 2.0
            // for both.
            val scaleBmpX = bmp.width / textureView.width.toFloat()
            val scaleBmpY = bmp.height / textureView.height.toFloat()

            // Despite their names, these hold the view's full height and width and its center
            // point.
            val smallerSurfSizeH: Int = textureView.height
            val biggerSurfSizeW: Int = textureView.width
            val surfOnMiddleH: Int = textureView.height / 2
            val surfOnMiddleW: Int = textureView.width / 2

            val resultBitmap: Bitmap = bmp

            when (fitType) {
                VideoFitType.CROP -> {
                    drawFitCenter(
                            smallerSurfSizeH,
                            biggerSurfSizeW,
                            surfOnMiddleH,
                            surfOnMiddleW,
                            canvas,
                            resultBitmap,
                            scaleBmpX,
                            scaleBmpY,
                    )
                }

                VideoFitType.ORIGINAL -> {
                    drawOriginal(
                            smallerSurfSizeH,
                            biggerSurfSizeW,
                            surfOnMiddleH,
                            surfOnMiddleW,
                            canvas,
                            resultBitmap,
                            scaleBmpX,
                            scaleBmpY,
                    )
                }

                VideoFitType.STRETCHED -> {
                    drawStretched(smallerSurfSizeH, surfOnMiddleH, canvas, resultBitmap)
                }

                else -> {

                }
            }
            // Posts the drawn frame; each successful lockCanvas has to be balanced by this call
            // before the canvas can be locked again.
            textureView.unlockCanvasAndPost(canvas)
        } else {
            Timber.w("Canvas was null!")
        }
    }

    /**
     * Draw frame by fill the surface (crop)
     */
    private fun drawFitCenter(
            surfHeight: Int,
            surfWidth: Int,
            surfMiddleH: Int,
            surfMiddleW: Int,
            canvas: Canvas,
            bmp: Bitmap,
            scaleBmpX: Float,
            scaleBmpY: Float,
    ) {
        // With keepAspectRatio, the bitmap is scaled so that the side that makes it overflow
        // matches the view, and the canvas clips the rest. Example: a 1600×900 frame in a 1000×400
        // view (ratio 2.5 > 1.78) is divided by scaleBmpX 1.6, giving 1000×562. Centered on y=200,
        // that gives top −81 and bottom 481, so 81 rows above and below are cut off.
        var drawHeight = surfHeight.toFloat()
        var drawWidth = surfWidth.toFloat()

        val aspectRatioBmp = bmp.width / bmp.height.toFloat()
        val aspectRatioSurface = textureView.width / textureView.height.toFloat()
        if (aspectRatioSurface > aspectRatioBmp) {
            if (scaleBmpX != 0f) {
                drawHeight = if (keepAspectRatio) bmp.height / scaleBmpX else textureView.height.toFloat()
                drawWidth = if (keepAspectRatio) bmp.width / scaleBmpX else textureView.width.toFloat()
            }
        } else {
            if (scaleBmpY != 0f) {
                drawHeight = if (keepAspectRatio) bmp.height / scaleBmpY else textureView.height.toFloat()
                drawWidth = if (keepAspectRatio) bmp.width / scaleBmpY else textureView.width.toFloat()
            }
        }
        // Halving the integer size loses a pixel for odd sizes, e.g. a width of 711 spans 355
        // pixels on each side of the center.
        val left = surfMiddleW - drawWidth.toInt() / 2
        val top = surfMiddleH - drawHeight.toInt() / 2
        val right = surfMiddleW + drawWidth.toInt() / 2
        val bottom = surfMiddleH + drawHeight.toInt() / 2
        canvas.drawBitmap(bmp, null, Rect(left, top, right, bottom), null)

        // Patches are drawn over the area the bitmap covers, for the camera found at
        // positionInDataSet.
        drawPatches(
                canvas, drawWidth.toInt(), drawHeight.toInt(),
                archiverUtils.retrieveCameraDevice(context, positionInDataSet).channelId
        )
    }

    /**
     * Draw frame by fit the surface (no crop, no stretch)
     */
    private fun drawOriginal(
            surfHeight: Int,
            surfWidth: Int,
            surfMiddleH: Int,
            surfMiddleW: Int,
            canvas: Canvas,
            bmp: Bitmap,
            scaleBmpX: Float,
            scaleBmpY: Float,
    ) {
        // With keepAspectRatio, the whole bitmap fits inside the view, leaving bars on one axis.
        // Example: a 1600×900 frame in a 1000×400 view is divided by scaleBmpY 2.25, giving
        // 711×400, drawn from x=145 to x=855.
        var drawHeight = surfHeight.toFloat()
        var drawWidth = surfWidth.toFloat()

        val aspectRatioBmp = bmp.width / bmp.height.toFloat()
        val aspectRatioSurface = textureView.width / textureView.height.toFloat()

        if (aspectRatioSurface > aspectRatioBmp) {
            if (scaleBmpY != 0f) {
                drawHeight = if (keepAspectRatio) bmp.height / scaleBmpY else textureView.height.toFloat()
                drawWidth = if (keepAspectRatio) bmp.width / scaleBmpY else textureView.width.toFloat()
            }
        } else {
            if (scaleBmpX != 0f) {
                drawHeight = if (keepAspectRatio) bmp.height / scaleBmpX else textureView.height.toFloat()
                drawWidth = if (keepAspectRatio) bmp.width / scaleBmpX else textureView.width.toFloat()
            }
        }
        val left = surfMiddleW - drawWidth.toInt() / 2
        val top = surfMiddleH - drawHeight.toInt() / 2
        val right = surfMiddleW + drawWidth.toInt() / 2
        val bottom = surfMiddleH + drawHeight.toInt() / 2
        canvas.drawBitmap(bmp, null, Rect(left, top, right, bottom), null)

        drawPatches(
                canvas, drawWidth.toInt(), drawHeight.toInt(),
                archiverUtils.retrieveCameraDevice(context, positionInDataSet).channelId
        )
    }

    /**
     * Draw frame by stretching the bitmap over the surface
     */
    private fun drawStretched(surfHeight: Int, surfMiddleH: Int, canvas: Canvas, bmp: Bitmap) {

        // Top is 0 and bottom is the view height when the height is even; for an odd height such
        // as 401 the integer halves make it 0 to 400.
        val top = surfMiddleH - surfHeight / 2
        val bottom = surfMiddleH + surfHeight / 2
        val dst = Rect(0, top, textureView.width, bottom)

        // Scales the bitmap separately on each axis to cover the full width and height, ignoring
        // its proportions.
        canvas.drawBitmap(
                bmp, null, dst, null
        )

        val device = archiverUtils.retrieveCameraDevice(context, positionInDataSet)

        drawPatches(
                canvas,
                dst.width(),
                dst.height(),
                device.channelId
        )
    }

    override fun setIsOncam(isOnCam: Boolean, cameraLabel: String) {
        // Applies only when the label matches, since the decoder reports by label.
        if (cameraDevice?.cameraLabel == cameraLabel) {
            cameraDevice?.isOncam = isOnCam
        }
    }

    override fun changeMountType(mountType: Byte) {

    }

    override fun onTextOverlay(textOverlay: String) {
    }

    override fun refreshPatch() {

    }

    /**
     * Change surfaceView size based on bitmap and availableSpace
     */
    override fun changeSurfaceSize(
            aRatioBmp: Float,
            bmpWidth: Int,
            bmpHeight: Int,
            isOnCam: Boolean,
            startSavingThumbnails: Boolean,
            cameraLabel: String?,
            patchArrayList: ArrayList<RawPatch>,
    ) {
        // Called by the decoder once the frame size is known, and again by observeFitType on a fit
        // preference change. It computes the surface size or a crop transform, posts the layout
        // change, and finally sizes the privacy patches.
        Timber.d("Changing surface size for $cameraLabel that is 360? $isOnCam")

        var pivotX: Float = 0f
        var pivotY: Float = 0f
        var scaleX: Float? = null
        var scaleY: Float? = null

        // A valid crop in the cell metadata forces CROP, unless the camera is OnCam. Crop values
        // are in ten-thousandths of the frame. Example: cropLeft "2500" and cropRight "7500" on a
        // 1920-wide frame give 480 and 1440, a crop width of 960 and scaleX 2.0, with the pivot at
        // a quarter of the view width.
        if (cameraDevice != null) {
            val metaData = cameraDevice?.cellMetaData
            if (metaData == null || !metaData.hasValidCrop() || isOnCam) {
                retrieveFitType()
            } else {
                fitType = VideoFitType.CROP

                Timber.d("Processing cell meta data for $cameraLabel that is 360? $isOnCam")

                val left = (((metaData.cropLeft?.toFloatOrNull() ?: 0f) / 10_000f) * bmpWidth).toInt()
                val right = (((metaData.cropRight?.toFloatOrNull() ?: 1f) / 10_000f) * bmpWidth).toInt()

                val top = (((metaData.cropTop?.toFloatOrNull() ?: 0f) / 10_000f) * bmpHeight).toInt()
                val bottom = (((metaData.cropBottom?.toFloatOrNull() ?: 1f) / 10_000f) * bmpHeight).toInt()

                val scaledLeft = (((metaData.cropLeft?.toFloatOrNull() ?: 0f) / 10_000f) * textureView.width).toInt()
                val scaledTop = (((metaData.cropTop?.toFloatOrNull() ?: 0f) / 10_000f) * textureView.height).toInt()

                Timber.i("Original width $bmpWidth, height: $bmpHeight of ${cameraDevice?.cameraLabel}")
                Timber.d("Translated crop is: left $left top $top right $right bottom $bottom, surfaceLeftCrop: $scaledLeft, surfaceTopCrop: $scaledTop")

                val translatedWidth = (right - left)
                val translatedHeight = (bottom - top)

                scaleX = bmpWidth.toFloat() / translatedWidth
                scaleY = bmpHeight.toFloat() / translatedHeight
                pivotX = scaledLeft.toFloat()
                pivotY = scaledTop.toFloat()

                Timber.i("Translated dims: $translatedWidth x $translatedHeight, scales: x: $scaleX, y: $scaleY, pivots x: $pivotX, y: $pivotY")
            }
        }

        originalAspectRatio = aRatioBmp
        originalWidth = bmpWidth
        originalHeight = bmpHeight

        // The ratio uses this cell's own width and height, not the texture's.
        val aRatioSurface = width.toFloat() / height
        var layoutParams: ViewGroup.LayoutParams
        // Only the CROP path keeps this gravity; ORIGINAL and STRETCHED replace it with CENTER.
        if (positionInGridAtGivenPage % 2 == 0) {
            layoutParams = FrameLayout.LayoutParams(
                    width, height, Gravity.END
            )
        } else {
            layoutParams = FrameLayout.LayoutParams(
                    width, height, Gravity.START
            )
        }

        // surfW holds the surface height, surfH the surface width
        var surfW: Float = height.toFloat()
        var surfH: Float = width.toFloat()

        // source bitmap size (dimensions)
        val bmpW: Float = bmpWidth.toFloat()
        val bmpH: Float = bmpHeight.toFloat()

        // scale of the source bitmap to the view
        val scaleBmpX: Float = bmpW / width
        val scaleBmpY: Float = bmpH / height

        when (fitType) {
            VideoFitType.CROP -> {
                // The surface is wider than the video, so its height gets cropped
                if (aRatioSurface > aRatioBmp) {
                    Timber.d("Cropping height.")
                    if (scaleX != null) {
                        if (scaleBmpX != 0F) {

                            val trueScale = scaleX!!

                            val transform = Matrix()
                            transform.setScale(trueScale, trueScale, pivotX, pivotY)
                            textureView.setTransform(transform)
                        }
                    } else if (scaleBmpX != 0F) {
                        surfW = bmpH / scaleBmpX
                        surfH = bmpW / scaleBmpX
                    }
                } else {
                    Timber.d("Cropping width.")
                    // This branch zooms by scaleY; without metadata, dividing by scaleBmpY fits
                    // the height and lets the width overflow.
                    if (scaleY != null) {
                        if (scaleBmpY != 0f) {

                            val trueScale = scaleY!!

                            val transform = Matrix()
                            transform.setScale(trueScale, trueScale, pivotX, pivotY)
                            textureView.setTransform(transform)
                        }
                    } else if (scaleBmpY != 0f) {
                        surfW = bmpH / scaleBmpY
                        surfH = bmpW / scaleBmpY
                    }
                }
            }

            VideoFitType.ORIGINAL -> {
                // Example: 1600×900 in 1000×400 with keepAspectRatio gives height 400 and width
                // about 711. Resetting the transform removes any zoom left by an earlier crop.
                layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                if (aRatioSurface > aRatioBmp) {
                    if (scaleBmpY != 0F) {
                        surfW = if (keepAspectRatio) bmpH / scaleBmpY else height.toFloat()
                        surfH = if (keepAspectRatio) bmpW / scaleBmpY else width.toFloat()
                    }
                } else {
                    if (scaleBmpX != 0F) {
                        surfW = if (keepAspectRatio) bmpH / scaleBmpX else height.toFloat()
                        surfH = if (keepAspectRatio) bmpW / scaleBmpX else width.toFloat()
                    }
                }
                textureView.setTransform(Matrix())
            }

            VideoFitType.STRETCHED -> {
                // Fills the view, and any earlier crop zoom is removed.
                layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                surfW = height.toFloat()
                surfH = width.toFloat()
                textureView.setTransform(Matrix())
            }

            else -> {
            }
        }

        layoutParams.height = surfW.toInt()
        // Surface width is a bit less and center to properly draw borders
        layoutParams.width = surfH.toInt() - 2

        // Stored after the −2 adjustment, so a later reset restores the reduced width.
        storedHeight = layoutParams.height
        storedWidth = layoutParams.width

        Timber.d(
                "Setting new params to surface ($cameraLabel, OnCam? $isOnCam) - ratio: $aRatioBmp, w: ${layoutParams.width}, h: ${layoutParams.height}"
        )
        (context as Activity).runOnUiThread {
            // The layout and both flags change on the UI thread. Setting currentEvent and
            // framesAvailable here makes the timers treat the cell as streaming even without an
            // ON_OPENED event.
            textureView.layoutParams = layoutParams

            hideLoader()
            hideMessageForUser()

            currentEvent = VideoGridEventType.PEER_STREAM
            framesAvailable = true
            // observeFitType replays this method with false, so the thumbnail timer and the fit
            // observer are not registered again on each replay.
            if (startSavingThumbnails) {
                saveThumbnailEachFiveSeconds()
                observeFitType()
            }
        }

        // Patches are sized from the computed surface, passing width (surfH) first and then height
        // (surfW), and the container is resized to match.
        applyPrivacyPatches(
                surfH.toInt(), surfW.toInt(), patchArrayList
        ) { patchesToAdd ->
            contract?.updatePatchSizeAndMargins(patchesToAdd)
            contract?.updatePrivacyPatchContainerSize(surfH.toInt(), surfW.toInt())
        }
    }

    fun makeSurfaceViewSmallerForProperBorderDisplay() {
        // Changes the existing params object and assigns it again, because only the assignment
        // makes the texture lay out again; the height is 2 pixels less than the stored one.
        val layoutParams = textureView.layoutParams
        layoutParams.width = storedWidth
        layoutParams.height = storedHeight - 2

        (context as Activity).runOnUiThread { textureView.layoutParams = layoutParams }
    }

    fun resetSurfaceViewSize() {
        // Returns to the size changeSurfaceSize computed last.
        val layoutParams = textureView.layoutParams
        layoutParams.width = storedWidth
        layoutParams.height = storedHeight

        (context as Activity).runOnUiThread { textureView.layoutParams = layoutParams }
    }

    /**
     * Stops the stream and tells the labels that the item changed
     */
    override fun notifyItemChanged() {
        // Subscriptions are cleared at once and the rest is torn down in the background; the
        // labels are then told the cell's item changed.
        clearAllDisposables()
        disconnect()
        dateTimeLabelsContract?.notifyItemChanged()
    }

    // endregion

    override fun notifyDecoderInitFailed() {
        showDecoderFailedToInit("Decoder init failed.")
    }

    override fun increaseDecoderFailureCounter() {
        // The count only grows here; it is lowered through setDecoderFailureCount.
        decoderFailureCount++
    }

    override fun getDecoderFailureCounter(): Int = decoderFailureCount

    private fun retrieveFitType() {
        fitType =
                UserPreferencesHelper.retrieveCurrentVideoFitTypeSimple(context)
    }

    // region Surface View

    private fun onSurfaceCreated(surfaceTexture: SurfaceTexture) {
        Timber.tag("WEB_RTC DIRECT")
                .d("Surface () created\nvsid set: ${!cameraDevice?.videoSessionId.isNullOrEmpty()}\ntag: ${cameraDevice?.channelId}\nwas dragged ${cameraDevice?.wasDragged}\nwChId: ${cameraDevice?.webRTCChannelId}")

        // Removes the channel id as text from the helper's ignored set; this is the id held before
        // connectToCamera assigns a new one.
        WebRTCConnectionHelper.ignoredChannelIds.remove(cameraDevice?.webRTCChannelId.toString())

        // The thumbnail is shown first, then the connection starts, and only then is the camera's
        // online state checked.
        loadThumbnail(cameraDevice)
        connectToCamera(keepAspectRatio)

        checkIfCameraOnline()
    }

    private fun observeNewBitmap() {
        // The subscription is held in connectionDisposable, so clearConnection ends it with the
        // stream.
        connectionDisposable.add(
                bitmapRelay
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                        }, {
                            Timber.e(it)
                        })
        )
    }

    private fun observeNewRawPacket(tag: String) {
        // The previous decoder is released before a new one replaces it. The variant is chosen by
        // a global mode flag, and both variants get the same relays, skip audio and do not support
        // OnCam.
        dispose()
        decodingHelper = if (DecoderVariant.synchronousDecoderMode()) {
            DecodingHelperSynchronous(
                    frameRelay = frameRelay,
                    timeRelay = timeRelay,
                    fpsRelay = null,
                    bitRateRelay = null,
                    channelId = tag,
                    contract = this,
                    textureView = textureView,
                    timeFormat = TimeFormat.GRID_VIDEO,
                    cameraDevice = cameraDevice,
                    skipAudio = true,
                    isOnCamSupported = false
            )
        } else {
            DecodingHelperAsynchronous(
                    frameRelay = frameRelay,
                    timeRelay = timeRelay,
                    fpsRelay = null,
                    bitrateRelay = null,
                    channelId = tag,
                    contract = this,
                    textureView = textureView,
                    timeFormat = TimeFormat.GRID_VIDEO,
                    cameraDevice = cameraDevice,
                    skipAudio = true,
                    isOnCamSupported = false
            )
        }

        // Decoding runs only while this subscription is alive, so clearConnection also stops
        // decoding.
        connectionDisposable.add(decodingHelper!!.subscribe())
    }

    private fun observeStreamControlEvents() {
        // Passes events for this camera's channel id, and DISCONNECT events for any channel, so a
        // DISCONNECT stops every cell.
        surfaceDisposable.add(
                StreamControlEventBus.instance
                        .filter { pair ->
                            cameraDevice?.channelId == pair.first || pair.second == StreamControlEvent.DISCONNECT
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ event ->
                            processStreamControlEvent(event.second)
                        }, {
                            Timber.e(it)
                        })
        )
    }

    private fun processStreamControlEvent(event: StreamControlEvent) {
        Timber.d("Processing stream control event: ${event.name}")
        when (event) {
            // Another way of marking the stream as reached, alongside the PEER_STREAM grid event.
            StreamControlEvent.ON_OPENED -> {
                Timber.d("Stream reached - on opened. ${cameraDevice?.cameraLabel} / ${cameraDevice?.channelId}")
                currentEvent = VideoGridEventType.PEER_STREAM
                streamReached = true
            }

            // A cell stops listening before it closes its own socket, so a close heard here is another view's
            // stream of the same camera, such as the single video's on the way back to the grid: this cell's
            // stream goes on.
            StreamControlEvent.ON_CLOSED -> {
                hideLoader()
            }

            StreamControlEvent.DISCONNECT -> {
                // The teardown runs in the background; the loader is hidden straight away.
                disconnect()
                hideLoader()
            }

            else -> {
            }
        }
    }

    // endregion

    private fun observeFitType() {
        // Redoes the surface sizing whenever the stored fit preference emits, using the size the
        // decoder reported last.
        connectionDisposable.add(
                UserPreferencesHelper.retrieveCurrentVideoFitType(context)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ videoFitType ->
                            this.fitType = videoFitType

                            // This when has no else, which Kotlin only allows when it covers every
                            // entry, so VideoFitType has exactly these three values.
                            this.keepAspectRatio = when (this.fitType) {
                                VideoFitType.ORIGINAL -> true
                                VideoFitType.CROP -> true
                                VideoFitType.STRETCHED -> false
                            }

                            // Patches are looked up by channel id. An empty list becomes null, and
                            // that branch passes an empty list, so both branches call
                            // changeSurfaceSize in the same way.
                            var privacyPatchesToApply: ArrayList<RawPatch>? =
                                    BaseDecoder.patchMap[cameraDevice?.channelId.orEmpty()]
                                            ?: arrayListOf()

                            if (privacyPatchesToApply!!.isNotEmpty().not()) {
                                privacyPatchesToApply = null
                            }

                            if (privacyPatchesToApply == null) {
                                changeSurfaceSize(
                                        originalAspectRatio,
                                        originalWidth,
                                        originalHeight,
                                        cameraDevice?.isOncam ?: false,
                                        false,
                                        cameraDevice?.cameraLabel,
                                        arrayListOf()
                                )
                            } else {
                                changeSurfaceSize(
                                        originalAspectRatio,
                                        originalWidth,
                                        originalHeight,
                                        cameraDevice?.isOncam ?: false,
                                        false,
                                        cameraDevice?.cameraLabel,
                                        privacyPatchesToApply
                                )
                            }
                        }, {
                            Timber.e(it)
                        })
        )
    }

    private fun observeLabelVisibility() {
        // Shows or removes the date and time labels when the preference changes; the subscription
        // ends with the connection.
        UserPreferencesHelper.retrieveGridVideoDisplayDateTime(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ displayTimestamp ->
                    dateTimeLabelsContract?.changeLabelsVisibility(
                            if (displayTimestamp) View.VISIBLE else View.GONE
                    )
                }, {
                    Timber.e(it)
                }).addTo(connectionDisposable)
    }

    private fun observeTextOverlayVisibility() {
        // Passes the text overlay preference to the labels; the subscription ends with the
        // connection.
        UserPreferencesHelper.observeDisplayTextOverlay(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ displayTextOverlay ->
                    dateTimeLabelsContract?.changeTextOverlayVisibility(
                            displayTextOverlay
                    )
                }, {
                    Timber.e(it)
                }).addTo(connectionDisposable)
    }

    private fun saveThumbnailEachFiveSeconds() {
        // Every 5 seconds, once frames are available, grabs the texture's bitmap, burns in the
        // privacy patches and saves it under the key loadThumbnail reads. skipWhile only drops the
        // ticks before the first one that finds frames, so later ticks pass even if
        // framesAvailable turns false again.
        thumbnailDisposable.add(
                Observable.interval(5000, TimeUnit.MILLISECONDS)
                        .skipWhile { !framesAvailable }
                        .flatMap { Observable.fromCallable { getTextureView().bitmap } }
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ bitmap ->
                            bitmap ?: return@subscribe

                            // The camera is looked up by position, so the file key follows the
                            // data set rather than this cell's cameraDevice.
                            val cameraDevice = archiverUtils.retrieveCameraDevice(
                                    context,
                                    positionInDataSet
                            )

                            val finalBitmap = addPatchesToBitmap(
                                    bitmap,
                                    cameraDevice.channelId,
                                    context,
                                    this.isPrivacyPatchPresent()
                            ) ?: return@subscribe

                            // Saving goes through the current decoder, so nothing is saved when
                            // the decoder is null.
                            decodingHelper?.saveThumbnail(
                                    finalBitmap,
                                    cameraDevice.channelId + "_" + cameraDevice.dvr?.id + "_" + positionInDataSet,
                                    cameraDevice.dvr
                            )
                        }, {
                            Timber.e(it)
                        })
        )
    }

}
