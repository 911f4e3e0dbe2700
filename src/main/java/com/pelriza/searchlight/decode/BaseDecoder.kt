/*
 * Turns a relay of raw stream packets into decoded frames for one video channel and publishes the
 * time, frame rate and bitrate for each packet. subscribe() builds the pipeline. Each byte array
 * is parsed into a QadpFrame and filtered. Frames are held back until the first key frame, which
 * goes to the subclass's handleFirstKeyFrame. Each frame is then checked for growing lag, used to
 * publish statistics, and routed by kind to the audio decoder, the JPEG decoder, the subclass's
 * renderVideoFrame or the text overlay. Any resulting bitmap reaches the contract on the main
 * thread. The class also holds helpers that pull VPS/SPS/PPS units out of a key frame, build the
 * MediaFormat, create a MediaCodec through a chain of hardware and software fallbacks, and convert
 * or mask decoded YUV images. Privacy patches live in a companion map keyed by channel id that
 * every decoder shares. dispose() releases the codec and removes this channel's patch entry.
 */
package com.pelriza.searchlight.decode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat.NV21
import android.graphics.ImageFormat.Y8
import android.graphics.ImageFormat.YUV_420_888
import android.graphics.ImageFormat.YUV_422_888
import android.graphics.ImageFormat.YUV_444_888
import android.graphics.ImageFormat.YUY2
import android.graphics.ImageFormat.YV12
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Range
import android.view.Surface
import android.view.TextureView
import androidx.core.math.MathUtils
import androidx.media3.container.NalUnitUtil
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.decode.parser.NullableBitmap
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.decode.parser.doUntilFirstKeyFrame
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.featureflag.FeatureFlagImpl
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.qadp.QadpFrame
import com.pelriza.searchlight.qadp.parseQadpFrame
import com.pelriza.searchlight.qadp.legacy.RawDataPacket
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.ScreenshotShareEventBus
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.util.bytestream.ArrayByteStream
import com.pelriza.searchlight.utils.DateTools
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Subclasses supply the video path through renderVideoFrame, handleFirstKeyFrame and onDispose.
 * Only frameRelay is required: a null time, FPS or bitrate relay drops that statistic, because
 * every publish goes through a safe call.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
abstract class BaseDecoder(
    private val frameRelay: PublishSubject<ByteArray>,
    private val timeRelay: PublishSubject<TimeEvent>?,
    private val fpsRelay: PublishSubject<String>?,
    private val bitrateRelay: PublishSubject<String>?,
    private val cameraDevice: CameraDevice?,
    protected val channelId: String,
    private val contract: VideoGridViewContract,
    val textureView: TextureView?,
    override var surface: Surface?,
    private val timeFormat: TimeFormat,
    private var skipAudio: Boolean,
    protected val isOnCamSupported: Boolean,
    featureFlag: FeatureFlag = FeatureFlagImpl(MNApplication.applicationContext)
) : DecoderInterface {

    /**
     * Set by createCodec or one of its fallbacks. It is null before setup, after dispose, and
     * after checkIfResolutionIsSupported rejects the stream.
     */
    var mediaCodec: MediaCodec? = null
    /**
     * Rebuilt by createMediaFormat only when the packet is a key frame, then given its
     * codec-specific data buffers; cleared in dispose.
     */
    var mediaFormat: MediaFormat? = null
    protected var renderToDewarp = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * Display text for the latest packet time, chosen by timeFormat in sendTime and sent through
     * timeRelay.
     */
    protected var lastFrameTime: String = ""
    /**
     * Milliseconds of the latest packet: the raw packet time for archive transaction video,
     * otherwise the value biased by DateTools for the camera's DVR.
     */
    override var latestFrameTime: Long = 0L
    /**
     * Refreshed by checkIfOnCam on every key frame and passed along with each decoded bitmap.
     */
    var isOnCam = false
    /**
     * Copied from each video packet. When it is false, decodeJPEG returns an empty bitmap instead
     * of decoding.
     */
    protected var isCodecSupported = true
    // seeded with the creation time so the first FPS calculation has a reference point
    private var times: LinkedList<Long> = object : LinkedList<Long>() {
        init {
            add(System.nanoTime())
        }
    }
    /**
     * One optional decimal digit, used for the Mbps and Gbps labels, for example "4.9 Mbps".
     */
    private val df = DecimalFormat("#.#")
    /**
     * Start of the current bitrate window in milliseconds; zero means no window has started yet.
     */
    private var stopWatch = 0L
    /**
     * Bytes gathered in the current bitrate window; reset each time a rate is published.
     */
    private var dataSum = 0
    /**
     * Last sampled frame rate. sendFPS falls back to it when the rounded value is zero.
     */
    private var lastFPSValue = 0.0
    /**
     * Frames counted since the last on-cam thumbnail; see saveOncamThumbnail for the cycle length.
     */
    private var thumbnailSaveCounter = 0
    /**
     * Stream size used by createCodec and its fallbacks. It starts at DEFAULT_WIDTH x
     * DEFAULT_HEIGHT (3840x2160) until something assigns the real size.
     */
    var width = DEFAULT_WIDTH
    var height = DEFAULT_HEIGHT
    /**
     * Reloaded from user preferences on every subscribe. When true, patches are not drawn, the
     * packet mask flag is ignored and the shared patch map is cleared.
     */
    var canUnmaskPrivacyPatch = false
    private var isPrivacyPatchPresent = false
    override var screenshotRequested = false
    override var pausedScreenshotRequested = false
    /**
     * Subclass hooks: frame rendering for non-JPEG legacy packets, one-time setup on the first key
     * frame, and teardown that dispose() calls before releasing the codec.
     */
    protected abstract fun renderVideoFrame(rawDataPacket: RawDataPacket): Observable<NullableBitmap>
    protected abstract fun handleFirstKeyFrame(frame: QadpFrame)
    protected abstract fun onDispose()
    /**
     * Subscriptions held by the decoder itself; cleared in dispose. The pipeline returned by
     * subscribe is handed to the caller rather than stored here.
     */
    val decoderDisposable = CompositeDisposable()
    /**
     * Lag in seconds measured on the first key frame. Later key frames are compared against it.
     */
    private var initialDiff = 0
    /**
     * Read once at construction, so changing the flag needs a new decoder.
     */
    private val debugQadpParser = featureFlag.isFeatureEnabled(FeatureFlag.Feature.DebugQadpParser)
    private val audioDecoder = AudioDecoder()

    /**
     * Builds and starts the decode pipeline. Parsing and rendering run on the computation
     * scheduler, and delivery to the contract runs on the main thread.
     */
    override fun subscribe(): Disposable {
        Timber.tag("WEB_RTC").d("Subscribing to a decoder! $channelId")
        // Read once per subscription, so a changed preference takes effect on the next subscribe.
        canUnmaskPrivacyPatch = UserPreferencesHelper.retrieveUnmaskPrivacyPatches(contract.context())
        // flatMap lets parseAndValidatePacket drop a packet by returning an empty Observable
        // instead of null.
        val disposable = frameRelay
            .flatMap { byteArray ->
                parseAndValidatePacket(byteArray)
            }
            .filter { frame ->
                filterPackets(frame)
            }
            .doUntilFirstKeyFrame { frame ->
                if (frame is QadpFrame.Media.Video) {
                    // The lag seen on the first key frame becomes the baseline, so later checks
                    // measure only how much the lag has grown.
                    initialDiff = getDiff(frame.rawDataPacket)
                }
                // Called once, for the frame that ends the hold-back.
                handleFirstKeyFrame(frame)
            }
            .map {
                // Only key frames are checked. Example: a baseline of 2 s and a key frame now 13 s
                // behind gives 11, which is at least SECOND_DIFF_THRESHOLD (10) and sets the
                // shared videoFallingBehind flag. This class only ever sets that flag.
                if (it is QadpFrame.Media.Video && it.rawDataPacket.isKeyFrame) {
                    val currentDiff = getDiff(it.rawDataPacket) - initialDiff
                    if (currentDiff >= SECOND_DIFF_THRESHOLD) {
                        Timber.w("Second diff limit reached: $currentDiff")
                        videoFallingBehind.set(true)
                    } else {
                        Timber.i("Current second diff: $currentDiff")
                    }
                }
                // Frames pass through unchanged; this map step exists only for the lag check.
                it
            }
            .flatMap { frame ->
                obtainInfoFromPacket(frame, canUnmaskPrivacyPatch)
                // Statistics are published before rendering. The Observable that render returns
                // decides whether anything reaches the subscriber.
                render(frame)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
            .subscribe({
                // Audio and text frames emit NullableBitmap(null) and stop here, so only decoded
                // images reach the contract.
                it?.bitmap?.let { bitmap ->
                    contract.onDecodedFrame(bitmap, isOnCam, isPrivacyPatchPresent, isCodecSupported)
                }
            }, {
                // In RxJava an error ends the subscription, so no further frames are decoded until
                // subscribe is called again.
                Timber.w(it, "Failed to render an image from a stream.")
            })
        return disposable
    }

    /**
     * Lag in seconds between now and the packet timestamp, built from only the minute and second
     * fields of the two dates. Example: now hh:05:20 and packet hh:04:50 give (5 - 4) * 60 + (20 -
     * 50) = 30.
     */
    private fun getDiff(rawDataPacket: RawDataPacket): Int {
        val date = Date(System.currentTimeMillis())
        val queueDate = Date(rawDataPacket.time)
        val secondOffset = (date.minutes - queueDate.minutes) * 60
        return secondOffset + (date.seconds - queueDate.seconds)
    }

    private fun obtainInfoFromPacket(
        frame: QadpFrame,
        canUnmaskPrivacyPatch: Boolean
    ) {
        // Only QadpFrame.Media.Video frames carry a packet here; every other kind returns before
        // any statistic is sent.
        val rawDataPacket = (frame as? QadpFrame.Media.Video)?.rawDataPacket ?: return
        // The privacy mask and on-cam state are refreshed only on key frames. When the user may
        // unmask patches, the mask is reported as absent whatever the packet says.
        if (rawDataPacket.isKeyFrame) {
            isPrivacyPatchPresent = if (canUnmaskPrivacyPatch) false else rawDataPacket.isPrivacyPatchPresent
            contract.markPrivacyPatch(isPrivacyPatchPresent)
            val checkOnCam = checkIfOnCam(rawDataPacket)
            contract.setIsOncam(checkOnCam, cameraDevice?.cameraLabel ?: "")
        }

        // Time, FPS and bitrate are published for every video packet, not just key frames.
        sendTime(rawDataPacket)
        sendFPS()
        sendBitrate(rawDataPacket.dataSize)
        isCodecSupported = rawDataPacket.codecSupported
    }

    private fun render(
        frame: QadpFrame
    ): Observable<NullableBitmap> {
        return when (frame) {
            is QadpFrame.Media.Audio -> {
                // Audio is played as a side effect and never produces a bitmap.
                if (!skipAudio) {
                    audioDecoder.render(frame)
                }
                Observable.fromCallable { NullableBitmap(null) }
            }
            is QadpFrame.Legacy -> {
                val rawDataPacket = frame.rawDataPacket
                // Legacy packets whose codecType is "jpeg" are decoded here as still images; every
                // other codec goes to the subclass.
                if (rawDataPacket.codecType == TYPE_JPEG) decodeJPEG(rawDataPacket, isCodecSupported)
                else renderVideoFrame(rawDataPacket)
            }
            is QadpFrame.Media.Text -> {
                // The overlay is pushed to the view inside the callable, so it runs when the
                // flatMap subscribes.
                Observable.fromCallable { decodeTextOverlay(frame) }
            }
            else -> {
                // Any other frame kind emits nothing, so the frame vanishes from the stream
                // without an error.
                Observable.empty()
            }
        }
    }

    private fun sendTime(rawDataPacket: RawDataPacket) {
        // Archive transaction video keeps the packet's own time. Other video goes through
        // DateTools with the camera's DVR, or a null DVR when there is no camera.
        val st = if (cameraDevice != null && cameraDevice.archiveTransactionVideo) {
            rawDataPacket.time
        } else {
            DateTools().getBiasedUTCTimeMillis(rawDataPacket.time, contract.context(), cameraDevice?.dvr)
        }
        latestFrameTime = st
        // COMMON, GRID_VIDEO and SINGLE_VIDEO use the single-video text. VIDEO_GRID_BIG uses the
        // long grid text on every device. VIDEO_GRID_SMALL uses the long text on tablets and the
        // short text elsewhere.
        lastFrameTime = when (timeFormat) {
            TimeFormat.COMMON -> {
                DateTools().formatTimeSingleVideo(
                    rawDataPacket.time,
                    contract.context(),
                    cameraDevice?.dvr
                )
            }
            TimeFormat.GRID_VIDEO -> {
                DateTools().formatTimeSingleVideo(
                    rawDataPacket.time,
                    contract.context(),
                    cameraDevice?.dvr
                )
            }
            TimeFormat.VIDEO_GRID_BIG -> {
                if (contract.context()?.isTablet() == true) {
                    DateTools().formatVideoGridLong(
                        rawDataPacket.time,
                        contract.context(),
                        cameraDevice?.dvr
                    )
                } else {
                    DateTools().formatVideoGridLong(
                        rawDataPacket.time,
                        contract.context(),
                        cameraDevice?.dvr
                    )
                }
            }
            TimeFormat.VIDEO_GRID_SMALL -> {
                if (contract.context()?.isTablet() == true) {
                    DateTools().formatVideoGridLong(
                        rawDataPacket.time,
                        contract.context(),
                        cameraDevice?.dvr
                    )
                } else {
                    DateTools().formatVideoGridShort(
                        rawDataPacket.time,
                        contract.context(),
                        cameraDevice?.dvr
                    )
                }
            }
            TimeFormat.SINGLE_VIDEO -> {
                DateTools().formatTimeSingleVideo(
                    rawDataPacket.time,
                    contract.context(),
                    cameraDevice?.dvr
                )
            }
        }
        // Without a camera device no time event is sent, though both time fields are still
        // updated.
        cameraDevice?.run {
            this@BaseDecoder.timeRelay?.onNext(TimeEvent(lastFrameTime, cameraLabel, latestFrameTime))
        }
    }

    /**
     * Sends the fresh rounded rate when it is non-zero; otherwise it repeats the stored sample.
     * Example: a stored rate of 0.4 rounds to 0, so "0.4 FPS" is sent. Before any sample exists,
     * nothing is sent.
     */
    private fun sendFPS() {
        val fps = calculateFps()
        if (fps != 0) {
            fpsRelay?.onNext(
                fps.toString() + " FPS"
            )
        } else if (lastFPSValue != 0.0) {
            fpsRelay?.onNext(lastFPSValue.toString() + " FPS")
        }
    }

    private fun sendBitrate(dataSize: Int) {
        // The first call only opens the window, so its elapsed time is zero.
        if (stopWatch == 0L) stopWatch = System.currentTimeMillis()
        with(System.currentTimeMillis() - stopWatch) {
            dataSum += dataSize

            //bitrate sent only every 5000 mills (5 sec.)
            if (this >= THUMBNAIL_SAVE_RATE_SECONDS) {
                // The window is always divided by a fixed 5 seconds, then multiplied by 8 bits and
                // divided by 1024, so the value held in mbps is in kbit/s. Example: 3,200,000
                // bytes gives 3200000 / 5 * 8 / 1024 = 5000, which lands in the second branch and
                // prints as 4.9 Mbps.
                val mbps = dataSum / 5 * 8 / 1024

                // Values up to 1023 are printed as kbps, values up to 1048575 are divided once by
                // 1024, and larger values are divided twice.
                when {
                    mbps in 0..1023 -> {
                        //kbps
                        bitrateRelay?.onNext(String.format("$mbps kbps"))
                    }
                    mbps in 1024..1048575 -> {
                        //Mbps
                        val mbpsFormated = df.format(mbps.toDouble() / 1024)
                        bitrateRelay?.onNext("$mbpsFormated Mbps")
                    }
                    else -> {
                        //Gbps
                        val gbpsFormated = df.format(mbps.toDouble() / 1024 / 1024)
                        bitrateRelay?.onNext("$gbpsFormated Gbps")
                    }
                }

                // The window restarts from the moment of publishing, so bytes arriving after the
                // threshold count toward the next window.
                dataSum = 0
                stopWatch = System.currentTimeMillis()
            }
        }
    }

    /**
     * Appends a stamp on every call, but computes a new rate only when the list exceeds MAX_COUNT.
     * Between samples it returns the previous rate rounded.
     */
    private fun calculateFps(): Int {
        val timeNow = System.nanoTime()
        val oldestFrameTime = times.first()
        // NANOS is a Double, so the elapsed time keeps fractional seconds and the rate below is a
        // Double.
        val elapsedTime = (timeNow - oldestFrameTime) / NANOS
        times.addLast(timeNow)
        var actualNumFrames = times.size
        if (actualNumFrames > MAX_COUNT) {
            // Example: 51 stamps with the oldest 2.0 s ago gives 25.5, stored as is and returned
            // as 26. Restarting the list from now begins the next sample.
            lastFPSValue = if (elapsedTime > 0) actualNumFrames / elapsedTime else 0.0
            times.clear()
            times.add(timeNow)
            actualNumFrames = lastFPSValue.roundToInt()
        } else {
            return lastFPSValue.roundToInt()
        }
        return actualNumFrames
    }

    /**
     * Parses the bytes and emits the frame only when it may be shown. The side effects on a legacy
     * packet (mount type, privacy patches) happen even when the frame is then dropped.
     */
    private fun parseAndValidatePacket(byteArray: ByteArray): Observable<QadpFrame> {
        val parsedPacket = ArrayByteStream(byteArray).parseQadpFrame(debugQadpParser)
        val matchingFrame = when (parsedPacket) {
            is QadpFrame.Legacy -> {
                val rawPacket = parsedPacket.rawDataPacket
                rawPacket.mountType?.let {
                    contract.changeMountType(it)
                }
                // When unmasking is allowed, the whole shared map is cleared for every channel.
                // Otherwise this camera's patches replace its entry and the view is asked to
                // redraw them. Without a camera device, no entry is stored, but the view is still
                // refreshed.
                rawPacket.privacyPatches?.let {
                    if (canUnmaskPrivacyPatch) {
                        patchMap.clear()
                    } else {
                        cameraDevice?.run {
                            patchMap[cameraDevice.channelId] = it
                        }
                        contract.refreshPatch()
                    }
                }
                // Legacy packets pass only when the packet allows display.
                parsedPacket.takeIf { rawPacket.canBeDisplayed }
            }
            is QadpFrame.Media -> {
                // Among media frames only audio and text pass; every other media kind is dropped
                // here, before filtering.
                parsedPacket.takeIf { it is QadpFrame.Media.Audio || it is QadpFrame.Media.Text }
            }
            else -> null
        }

        // An empty Observable, rather than an error, is how a rejected packet leaves the flatMap.
        return matchingFrame?.let {
            Observable.fromCallable { it }
        } ?: Observable.empty()
    }

    /**
     * Audio needs at least one byte and text at least two characters. Legacy packets need a type
     * other than 101 and more than one data byte. Every other frame kind is rejected.
     */
    private fun filterPackets(frame: QadpFrame): Boolean {
        when (frame) {
            is QadpFrame.Media.Audio -> {
                return frame.data.isNotEmpty()
            }
            is QadpFrame.Media.Text -> {
                return frame.text.length > 1
            }
            is QadpFrame.Legacy -> {
                with(frame.rawDataPacket) {
                    // packets of type 101 are dropped
                    val packetAreKeepalives = type != 101
                    val isDataLarge = (data?.size ?: 0) > 1

                    if (packetAreKeepalives && isDataLarge) {
                        return true
                    }
                }
            }
            else -> return false
        }
        return false
    }

    /**
     * True when the header bytes defined in WebRTCConnectionHelper occur anywhere in the piece.
     * Each check boxes both arrays into Lists, so its cost grows with the piece length.
     */
    private fun isVPS(piece: ByteArray): Boolean {
        return Collections.indexOfSubList(
            piece.toList(),
            WebRTCConnectionHelper.VPS_HEADER_h265.toList()
        ) != -1
    }

    /**
     * Matches either of the two H.264 SPS header forms or the H.265 one.
     */
    private fun isSPS(piece: ByteArray): Boolean {
        return Collections.indexOfSubList(
            piece.toList(),
            WebRTCConnectionHelper.SPS_HEADER_TYPE_1.toList()
        ) != -1 ||
            Collections.indexOfSubList(
                piece.toList(),
                WebRTCConnectionHelper.SPS_HEADER_TYPE_2.toList()
            ) != -1 ||
            Collections.indexOfSubList(
                piece.toList(),
                WebRTCConnectionHelper.SPS_HEADER_h265.toList()
            ) != -1
    }

    /**
     * Matches either of the two H.264 PPS header forms or the H.265 one.
     */
    private fun isPPS(piece: ByteArray): Boolean {
        return Collections.indexOfSubList(
            piece.toList(),
            WebRTCConnectionHelper.PPS_HEADER_TYPE_1.toList()
        ) != -1 ||
            Collections.indexOfSubList(
                piece.toList(),
                WebRTCConnectionHelper.PPS_HEADER_TYPE_2.toList()
            ) != -1 ||
            Collections.indexOfSubList(
                piece.toList(),
                WebRTCConnectionHelper.PPS_HEADER_h265.toList()
            ) != -1
    }

    /**
     * Splits a key frame at the short start code and stores the VPS, SPS and PPS pieces in the
     * packet. It then parses the SPS with media3's NalUnitUtil and reports the frame size through
     * onSuccess, or calls onError when parsing throws.
     */
    fun getSPSandPPS(
        data: ByteArray,
        packet: RawDataPacket,
        isH265: Boolean = false,
        onSuccess: (width: Int, height: Int, packet: RawDataPacket) -> Unit,
        onError: () -> Unit
    ) {
        val positions = getPositionsOfHeader(data, WebRTCConnectionHelper.NALU_BYTES_SHORT)
        val pieces = splitFrameByNaluHeaders(data, positions, WebRTCConnectionHelper.NALU_BYTES_SHORT)

        // The checks are independent, so a later matching piece overwrites an earlier one, and one
        // piece can fill more than one field.
        pieces.forEach {
            if (isVPS(it)) {
                packet.VPS = it
            }
            if (isSPS(it)) {
                packet.SPS = it
            }
            if (isPPS(it)) {
                packet.PPS = it
            }
        }

        Timber.tag("DIRECT").d("VPS: ${packet.VPS.contentToString()}")
        Timber.tag("DIRECT").d("SPS: ${packet.SPS.contentToString()}")
        Timber.tag("DIRECT").d("PPS: ${packet.PPS.contentToString()}")

        // A value of 1 at index 2 of the frame is taken as a three-byte start code; any other
        // value is taken as four.
        val headerSize = if (data[2].toInt() == 1) {
            3
        } else {
            4
        }

        // For a four-byte start code, each stored unit is shifted right by one byte and a zero is
        // written first. The array keeps its length, so its last byte drops off. Example: [a, b,
        // c, d] becomes [0, a, b, c].
        if (headerSize == 4) {
            if (isH265) {
                val copy = packet.VPS.copyOf()
                System.arraycopy(packet.VPS, 0, copy, 0, packet.VPS.size)
                System.arraycopy(copy, 0, packet.VPS, 1, packet.VPS.size - 1)
                packet.VPS[0] = 0
            }
            val copySPS = packet.SPS.copyOf()
            System.arraycopy(packet.SPS, 0, copySPS, 0, packet.SPS.size)
            System.arraycopy(copySPS, 0, packet.SPS, 1, packet.SPS.size - 1)
            packet.SPS[0] = 0

            val copyPPS = packet.PPS.copyOf()
            System.arraycopy(packet.PPS, 0, copyPPS, 0, packet.PPS.size)
            System.arraycopy(copyPPS, 0, packet.PPS, 1, packet.PPS.size - 1)
            packet.PPS[0] = 0
        }

        // headerSize is the offset handed to the parser, so parsing starts after the start code.
        // An exception thrown by the parser, or by onSuccess itself, ends in onError.
        try {
            if (isH265) {
                val spsData = NalUnitUtil.parseH265SpsNalUnit(packet.SPS, headerSize, packet.SPS.size)
                val videoWidth = spsData.width
                val videoHeight = spsData.height
                packet.width = videoWidth
                packet.height = videoHeight
                Timber.d("Parsed SPS width: ${spsData.width}, height: ${spsData.height}")
                onSuccess(videoWidth, videoHeight, packet)
            } else {
                val spsData = NalUnitUtil.parseSpsNalUnit(packet.SPS, headerSize, packet.SPS.size)
                val videoWidth = spsData.width
                val videoHeight = spsData.height
                packet.width = videoWidth
                packet.height = videoHeight
                onSuccess(videoWidth, videoHeight, packet)
                Timber.d("Parsed SPS width: ${spsData.width}, height: ${spsData.height}")
            }
        } catch (e: Exception) {
            onError()
        }
    }

    /**
     * Finds the target in the bytes, then searches again in the tail after each match. Each later
     * entry is the previous entry plus the offset found in that tail, and the search that finds
     * nothing adds one last entry. Example: a 3-byte target at offsets 0 and 10 of a 20-byte array
     * gives 0, 7 and 6. splitFrameByNaluHeaders uses only the number of entries.
     */
    private fun getPositionsOfHeader(
        bytes: ByteArray,
        target: ByteArray = WebRTCConnectionHelper.NALU_BYTES,
    ): List<Int> {
        var position = Collections.indexOfSubList(bytes.toList(), target.toList())
        val positionsList = mutableListOf<Int>()
        positionsList.add(position)
        var newBytes = bytes.copyOfRange(position + target.size, bytes.size)

        while (position != -1) {
            Timber.tag("DIRECT").i("Initial position is: $position")
            val newPosition = Collections.indexOfSubList(newBytes.toList(), target.toList())

            Timber.tag("DIRECT").i("${positionsList.size} position is: $newPosition")
            positionsList.add(positionsList.last() + newPosition)
            position = newPosition

            newBytes = newBytes.copyOfRange(newPosition + target.size, newBytes.size)
        }

        Timber.tag("DIRECT WEB_RTC").i("Positions of header are: $positionsList")

        return positionsList
    }

    /**
     * Each round cuts the remaining bytes at the next target occurrence and keeps the part before
     * the cut. Later rounds skip the target at the start of the remainder, so each piece after the
     * first begins with its own start code. The first piece is empty when the data opens with the
     * target. A search that finds nothing yields an empty piece and an empty remainder.
     */
    private fun splitFrameByNaluHeaders(
        bytes: ByteArray,
        positionsOfHeaders: List<Int>,
        target: ByteArray = WebRTCConnectionHelper.NALU_BYTES
    ): ArrayList<ByteArray> {
        val headersList = arrayListOf<ByteArray>()
        var finalBytes = bytes

        positionsOfHeaders.forEachIndexed { index, _ ->
            val headerPosition = if (index == 0) {
                containsHeader(finalBytes, target)
            } else {
                containsHeader(finalBytes.copyOfRange(target.size, finalBytes.size), target) + target.size
            }
            val resultPiece = splitFrame(headerPosition, headerPosition, finalBytes)
            headersList.add(resultPiece.first)
            finalBytes = resultPiece.second
        }

        // Finally adds the span from the last target occurrence to the end of the original array.
        val position = Collections.lastIndexOfSubList(bytes.toList(), target.toList())
        val pieceFromPosition = bytes.copyOfRange(position, bytes.size)
        headersList.add(pieceFromPosition)

        return headersList
    }

    /**
     * Returns the index of the first occurrence of target, or -1.
     */
    private fun containsHeader(bytes: ByteArray, target: ByteArray = WebRTCConnectionHelper.NALU_BYTES) =
        Collections.indexOfSubList(bytes.toList(), target.toList())

    /**
     * Returns the bytes before start and the bytes from end onward; a negative index gives an
     * empty array for that half. Callers pass the same index twice, so the halves meet exactly.
     */
    private fun splitFrame(headerStartPos: Int, headerEndPos: Int, finalBytes: ByteArray) =
        Pair(
            if (headerStartPos > -1) finalBytes.copyOfRange(
                0,
                headerStartPos
            ) else byteArrayOf(),
            if (headerEndPos > -1) finalBytes.copyOfRange(
                headerEndPos,
                finalBytes.size
            ) else byteArrayOf()
        )

    /**
     * Copies the three planes out of the decoder Image, so patches can be written without touching
     * the codec's buffers. It sets luma to 0 inside the privacy patches and hands the copies to
     * the contract. onPrepared receives the Image only after renderImage returns.
     */
    fun prepareAndRenderYUV420Planar(
        image: Image,
        contract: VideoGridViewContract,
        onPrepared: (Image) -> Unit
    ) {
        val imagePlanes = image.planes
        val imageWidth = image.width
        val imageHeight = image.height

        val yPlane = ByteArray(imagePlanes[0].buffer.capacity())
        val uPlane = ByteArray(imagePlanes[1].buffer.capacity())
        val vPlane = ByteArray(imagePlanes[2].buffer.capacity())

        imagePlanes[0].buffer.get(yPlane)
        imagePlanes[1].buffer.get(uPlane)
        imagePlanes[2].buffer.get(vPlane)
        addPatchesToYPlane(yPlane, image)

        val yPlaneByteBuffer = ByteBuffer.wrap(yPlane)
        val uPlaneByteBuffer = ByteBuffer.wrap(uPlane)
        val vPlaneByteBuffer = ByteBuffer.wrap(vPlane)

        val strideLuma = imagePlanes[0].rowStride
        val pixelStrideUV = imagePlanes[1].pixelStride
        // Chroma strides are converted from bytes to samples. Example: a rowStride of 1920 with a
        // pixelStride of 2 gives 960.
        val strideChromaU = imagePlanes[1].rowStride / pixelStrideUV
        val strideChromaV = imagePlanes[2].rowStride / imagePlanes[2].pixelStride
        contract.renderImage(
            yPlaneByteBuffer,
            uPlaneByteBuffer,
            vPlaneByteBuffer,
            strideLuma,
            strideChromaU,
            strideChromaV,
            imageWidth,
            imageHeight
        )
        onPrepared(image)
    }

    /**
     * Same copy and masking as the planar path, but the chroma bytes are rearranged into two new
     * buffers before rendering. The strides are computed from the original planes.
     */
    fun prepareAndRenderYUV420SemiPlanar(
        image: Image,
        contract: VideoGridViewContract,
        onPrepared: (Image) -> Unit
    ) {
        val imagePlanes = image.planes
        val imageWidth = image.width
        val imageHeight = image.height

        val yPlane = ByteArray(imagePlanes[0].buffer.capacity())
        val uPlane = ByteArray(imagePlanes[1].buffer.capacity())
        val vPlane = ByteArray(imagePlanes[2].buffer.capacity())

        val semiplanarUPlane = ByteArray(imagePlanes[1].buffer.capacity())
        val semiplanarVPlane = ByteArray(imagePlanes[2].buffer.capacity())

        imagePlanes[0].buffer.get(yPlane)
        imagePlanes[1].buffer.get(uPlane)
        imagePlanes[2].buffer.get(vPlane)
        addPatchesToYPlane(yPlane, image)

        val yPlaneByteBuffer = ByteBuffer.wrap(yPlane)

        val strideLuma = imagePlanes[0].rowStride
        val pixelStrideUV = imagePlanes[1].pixelStride
        val strideChromaU = imagePlanes[1].rowStride / pixelStrideUV
        val strideChromaV = imagePlanes[2].rowStride / imagePlanes[2].pixelStride

        val uLength = uPlane.size
        var uvIndex = 0
        // uvIndex always equals index. Even positions fill semiplanarUPlane and odd positions fill
        // semiplanarVPlane, with U samples in the first half and V samples in the second. Example:
        // with 4 bytes each, U = [u0, u1, u2, u3] and V = [v0, v1, v2, v3] give [u0, u2, v0, v2]
        // and [u1, u3, v1, v3].
        for (index in 0 until uLength) {
            val uV = uPlane[index]
            val vV = vPlane[index]
            if (uvIndex % 2 == 0) {
                semiplanarUPlane[uvIndex / 2] = uV
                semiplanarUPlane[uLength / 2 + uvIndex / 2] = vV
            } else {
                // Sample uvIndex / 2 goes to position uvIndex / 2, as in the U buffer, so the V
                // samples line up with the U ones and the last odd index stays below uLength.
                semiplanarVPlane[uvIndex / 2] = uV
                semiplanarVPlane[uLength / 2 + uvIndex / 2] = vV
            }
            uvIndex++
        }

        val uPlaneByteBuffer = ByteBuffer.wrap(semiplanarUPlane)
        val vPlaneByteBuffer = ByteBuffer.wrap(semiplanarVPlane)

        contract.renderImage(
            yPlaneByteBuffer,
            uPlaneByteBuffer,
            vPlaneByteBuffer,
            strideLuma,
            strideChromaU,
            strideChromaV,
            imageWidth,
            imageHeight
        )
        onPrepared(image)
    }

    /**
     * Readable format name for logging; unknown formats fall back to the numeric constant.
     */
    private fun translateFormat(image: Image): String {
        return when(image.format) {
            YV12 -> "YV12"
            YUV_422_888 -> "YUV_422_888"
            YUV_444_888 -> "YUV_444_888"
            YUV_420_888 -> "ImageFormat.YUV_420_888"
            YUY2 -> "YUY2"
            NV21 -> "NV21"
            Y8 -> "Y8"
            else -> image.format.toString()
        }
    }

    /**
     * Converts an Image to an ARGB bitmap pixel by pixel on the CPU, after masking patches in a
     * copy of the Y plane. It returns null only for a null image.
     */
    fun yuv420ToBitmap(
        image: Image?,
        isSemiPlanar: Boolean,
        originalWidth: Int
    ): Bitmap? {
        Timber.d("Getting bitmap out of YUV")
        if (image == null) {
            return null
        }

        val width = image.width
        val height = image.height
        val ySize: Int

        val imageArray = IntArray(width * height)

        var r: Int
        var g: Int
        var b: Int
        var yIndex: Int
        var uvIndex: Int

        // Each plane buffer is rewound to 0 before reading, so data read earlier elsewhere does
        // not shift the copy.
        val yPlaneBuffer = image.planes[0].buffer.apply {
            position(0)
        }

        ySize = yPlaneBuffer.capacity()
        val y = ByteArray(ySize)
        yPlaneBuffer.get(y)

        addPatchesToYPlane(y, image)
        // clear resets only the position and limit of the codec's buffer; the masked bytes live in
        // the copy wrapped below.
        yPlaneBuffer.clear()

        val yPlane = ByteBuffer.wrap(y)

        val uPlane = image.planes[1].buffer.apply {
            position(0)
        }

        val vPlane = image.planes[2].buffer.apply {
            position(0)
        }

        // Y, U, and V values are read from the image buffers for each pixel
        //  then converted from YUV to RGB
        var uValue: Int
        var vValue: Int
        var yValue: Int

        // The last two rows and columns are never written and keep the IntArray's 0, which is
        // transparent black in ARGB_8888.
        for (y in 0 until height - 2) {
            for (x in 0 until width - 2) {
                yIndex = x + y * width
                yValue = (yPlane[yIndex].toInt() and 0xff)

                // Handle 3 plane and 2 plane semi planar UVs
                if (isSemiPlanar) {
                    // In the semi-planar layout U and V alternate in plane 1, one pair per 2x2
                    // block. Example: x = 5, y = 3 reads bytes width + 4 and width + 5.
                    uvIndex = (y / 2) * width + (x / 2) * 2
                    uValue =
                        (uPlane[uvIndex].toInt() and 0xff) - 128 // -128 to compensate for unsigned
                    vValue = (uPlane[uvIndex + 1].toInt() and 0xff) - 128
                } else {
                    // In the planar layout each chroma row is originalWidth / 2 samples. Example:
                    // x = 5, y = 3 with originalWidth 1920 reads index 960 + 2 = 962 in both
                    // planes.
                    uvIndex = (y / 2) * (originalWidth / 2) + x / 2
                    uValue = (uPlane[uvIndex].toInt() and 0xff) - 128
                    vValue = (vPlane[uvIndex].toInt() and 0xff) - 128
                }

                // Converting the YUV values into the RGB
                r = (yValue + 1.370705f * vValue).toInt()
                g = (yValue - vValue * 0.698001f - 0.337633f * uValue).toInt()
                b = (yValue + uValue * 1.732446f).toInt()

                // The float sums can leave 0..255, so each channel is clamped before packing.
                r = MathUtils.clamp(r, 0, 255)
                g = MathUtils.clamp(g, 0, 255)
                b = MathUtils.clamp(b, 0, 255)

                // Use 255 for alpha value, no transparency. ARGB values are
                //  stored in an integer array as 0xAARRGGBB
                imageArray[yIndex] = (0xff shl 24) or ((r and 0xff) shl 16) or ((g and 0xff) shl 8) or (b and 0xff)
            }
        }

        // Create and return bitmap object
        return Bitmap.createBitmap(imageArray, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Sets luma to 0 inside each patch stored for this camera's channel id, or under an empty key
     * without a camera. It does nothing when there are no patches or when unmasking is allowed.
     */
    private fun addPatchesToYPlane(
        y: ByteArray,
        image: Image
    ) {
        val deviceId = cameraDevice?.channelId ?: ""
        val patchSet = patchMap[deviceId] ?: arrayListOf()
        if (patchSet.isEmpty() || canUnmaskPrivacyPatch) {
            // DO NOTHING
        } else {
            patchSet.forEach { patch ->
                val left = image.width * patch.left.coerceIn(0, 10000) / 10000
                val top = image.height * patch.top.coerceIn(0, 10000) / 10000
                val right = image.width * patch.right.coerceIn(0, 10000) / 10000
                val bottom = image.height * patch.bottom.coerceIn(0, 10000) / 10000
                val startIndex = image.width * top + left

                // The table holds right x bottom cells counted from startIndex, with rows spaced
                // by the class's width field. Indexes outside the array are skipped below.
                val indexIntArray = IntArray(right * bottom)
                for (inty in 0 until bottom) for (intx in 0 until right) {
                    indexIntArray[inty * right + intx] = width * inty + intx + startIndex
                }

                for (index in indexIntArray) {
                    if (index in y.indices) {
                        y[index] = 0
                    }
                }
            }
        }
    }

    /**
     * crop-left and crop-right are inclusive pixel indexes, hence the +1. Example: 0 and 1919 give
     * 1920.
     */
    fun getWidth(outputFormat: MediaFormat): Int {
        val width = outputFormat.getInteger(MediaFormat.KEY_WIDTH)
        return if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right")) {
            outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left")
        } else width
    }

    /**
     * Same inclusive rule. Example: crop-top 0 and crop-bottom 1079 give 1080 even when KEY_HEIGHT
     * reports a padded 1088.
     */
    fun getHeight(outputFormat: MediaFormat): Int {
        val height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        return if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom")) {
            outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top")
        } else height
    }

    /**
     * Creates the screenshots directory when needed and writes the bitmap as JPEG at quality 100.
     * It returns the path, or an empty string on IOException. A null bitmap still leaves an empty
     * file at the path.
     */
    fun saveScreenshot(bitmap: Bitmap?, name: String, timestamp: String, contract: VideoGridViewContract): String {
        val path = TextTools.provideScreenshotFilePath(contract.context(), name, timestamp)
        try {
            if (!File(TextTools.provideScreenshotsDirectory(contract.context())).exists()) {
                File(TextTools.provideScreenshotsDirectory(contract.context())).mkdirs()
            }
            FileOutputStream(path).use { out ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
        } catch (e: IOException) {
            Timber.w(e, "Failed to save thumbnail!")
            return ""
        }
        return path
    }

    /**
     * Converts and saves only when the counter has reached 120, then resets it, so one thumbnail
     * is written every 121 calls. The YUV conversion runs on the caller's thread.
     */
    fun saveOncamThumbnail(image: Image, isSemiPlanar: Boolean, cameraDevice: CameraDevice?, width: Int, contract: VideoGridViewContract) {
        if (thumbnailSaveCounter == THUMBNAIL_SAVE_RATE_FRAMES) {
            thumbnailSaveCounter = 0
            Timber.d("OnCam Image output format: ${translateFormat(image)}, semiPlanar? $isSemiPlanar")
            val bitmap = yuv420ToBitmap(image, isSemiPlanar, width)
            if (bitmap != null) {
                if (cameraDevice != null) {
                    saveThumbnail(bitmap, cameraDevice.channelId, cameraDevice.dvr, cameraDevice, cameraDevice.channelId, contract)
                } else {
                    Timber.w("Camera device null.")
                }
            } else {
                Timber.w("Bitmap image null.")
            }
        } else {
            thumbnailSaveCounter++
        }
    }

    /**
     * Writes only when the name contains the camera's channel id, or this decoder's channelId
     * without a camera. It saves JPEG at quality 50 in the DVR's thumbnail directory, falling back
     * to the global DVR from user preferences when none is given. IOException is only logged.
     */
    private fun saveThumbnail(bitmap: Bitmap, name: String, dvr: DVR?, cameraDevice: CameraDevice?, channelId: String, contract: VideoGridViewContract) {
        val thumbnailSourceText = cameraDevice?.channelId ?: channelId
        if (name.contains(thumbnailSourceText)) {
            val resultDvr = dvr ?: UserPreferencesHelper.retrieveGlobalDVR(contract.context())
            val path = TextTools.provideThumbnailsDirectory(resultDvr, contract.context())
            try {
                if (!File(path).exists()) {
                    File(path).mkdirs()
                }
                FileOutputStream(TextTools.provideThumbnailFilePath(contract.context(), name, resultDvr)).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
                    out.close()
                }
            } catch (e: IOException) {
                Timber.w(e, "Failed to save thumbnail!")
            }
        }
    }

    /**
     * Does nothing for non-key frames, leaving mediaFormat as it was. h265 and "unknown" packets
     * get a single csd-0; every other type gets SPS and PPS as separate buffers.
     */
    fun createMediaFormat(rawDataPacket: RawDataPacket, maxWidth: Int, maxHeight: Int, cameraDevice: CameraDevice?) {

        if (rawDataPacket.isKeyFrame) {
            Timber.d("Creating media format (${cameraDevice?.cameraLabel})of size: w:$maxWidth, h:$maxHeight")
            // The format uses the maxWidth and maxHeight arguments.
            mediaFormat = getMediaFormat(rawDataPacket, maxWidth, maxHeight)
            Timber.tag("DIRECT").d("Wrap csd-0 and csd-1 buffers")
            if (rawDataPacket.codecType == TYPE_h265 || rawDataPacket.codecType == TYPE_h265_unknown) {
                wrapH265Buffers(rawDataPacket)
            } else {
                wrapH264Buffers(rawDataPacket)
            }
        }
    }

    /**
     * HEVC decoders in MediaCodec take VPS, SPS and PPS concatenated in one csd-0 buffer, in that
     * order.
     */
    private fun wrapH265Buffers(rawDataPacket: RawDataPacket) {
        val csdList = ArrayList<Byte>()
        csdList.addAll(rawDataPacket.VPS.toTypedArray())
        csdList.addAll(rawDataPacket.SPS.toTypedArray())
        csdList.addAll(rawDataPacket.PPS.toTypedArray())
        mediaFormat?.setByteBuffer("csd-0", ByteBuffer.wrap(csdList.toByteArray()))
    }

    /**
     * AVC decoders in MediaCodec take SPS as csd-0 and PPS as csd-1.
     */
    private fun wrapH264Buffers(rawDataPacket: RawDataPacket) {
        mediaFormat?.setByteBuffer("csd-0", ByteBuffer.wrap(rawDataPacket.SPS))
        mediaFormat?.setByteBuffer("csd-1", ByteBuffer.wrap(rawDataPacket.PPS))
    }

    /**
     * Tries the hardware decoder at the stream size first. If that fails and the hardware maximum
     * is smaller than the stream, it retries hardware at a clamped size and then software at the
     * maximum. Otherwise it goes straight to software at the stream size. Success on the first try
     * returns before the resolution check.
     */
    fun createCodec(
        surface: Surface?,
        rawDataPacket: RawDataPacket,
        cameraDevice: CameraDevice?,
        contract: VideoGridViewContract,
        setCallback: () -> Unit
    ) {
        // These defaults stand when the creation or capability lookup below throws before
        // assigning.
        var maxSupportedWidth = 1920
        var maxSupportedHeight = 1080
        Timber.i("#0 Trying to configure hardware decoder using original frame size ($width/$height)")
        // runCatching keeps exceptions from decoder creation, configure or start inside the
        // result. mapCatching runs only if creation and the size lookup succeeded.
        val firstAttemptSucceedWithHardware = runCatching {
            mediaCodec = if (rawDataPacket.codecType == TYPE_h264) {
                MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            } else {
                MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
            }
            val firstMaxResult = getMaxSupportedSize(rawDataPacket.codecType)
            maxSupportedWidth = firstMaxResult.first
            maxSupportedHeight = firstMaxResult.second
        }.mapCatching {
            checkExceedingRatio(maxSupportedWidth, maxSupportedHeight)
            // MediaCodec requires setCallback before configure for asynchronous mode, so this
            // order matters in every attempt.
            setCallback()
            createMediaFormat(rawDataPacket, width, height, cameraDevice)
            mediaCodec?.configure(mediaFormat, surface, null, 0)
            mediaCodec?.start()
        }

        if (firstAttemptSucceedWithHardware.isSuccess) {
            return
        }

        if (maxSupportedWidth < width || maxSupportedHeight < height) { // hardware can't handle video size - retry hardware with max supported size
            tryHardwareWithMaxSupportedSize(
                maxSupportedWidth,
                maxSupportedHeight,
                rawDataPacket,
                surface,
                cameraDevice,
                contract,
                setCallback
            )
        } else { // hardware codec failed to initialize - use software decoder
            trySoftwareWithDecodedFrameSize(rawDataPacket, surface, contract, cameraDevice, setCallback)
        }

        // Runs after whichever fallback was taken, using the maximum found on the first attempt.
        // Example: 3840x2160 against 1920x1080 fails the pixel comparison, so the codec is
        // released.
        checkIfResolutionIsSupported(maxSupportedWidth, maxSupportedHeight, width, height, contract)
    }

    /**
     * Only logs. Example: 3840x2160 against a 1920x1080 maximum reports a ratio of 4.0.
     */
    private fun checkExceedingRatio(maxSupportedWidth: Int, maxSupportedHeight: Int) {
        val maxPixels = maxSupportedWidth * maxSupportedHeight
        val streamSizePixels = width * height
        val failureRatio = streamSizePixels.toFloat() / maxPixels
        if (maxPixels >= streamSizePixels) {
            Timber.tag("DIRECT").d("Resolution supported: $width / $height - max: $maxSupportedWidth / $maxSupportedHeight")
        } else {
            Timber.tag("DIRECT")
                .d("Resolution not supported: $width / $height - max: $maxSupportedWidth / $maxSupportedHeight, exceeding ratio is: $failureRatio")
        }
    }

    private fun tryHardwareWithMaxSupportedSize(
        maxSupportedWidth: Int,
        maxSupportedHeight: Int,
        rawDataPacket: RawDataPacket,
        surface: Surface?,
        cameraDevice: CameraDevice?,
        contract: VideoGridViewContract,
        setCallback: () -> Unit
    ) {
        Timber.i("#1 Trying to configure hardware decoder using max supported frame size ($maxSupportedWidth/$maxSupportedHeight)")
        val result = runCatching {
            // Each dimension takes the smaller of stream and maximum. Example: a 3840x2160 stream
            // with a 4096x1080 maximum gives 3840x1080.
            val maxFrameSizeWidth = if (maxSupportedWidth > width) width else maxSupportedWidth
            val maxFrameSizeHeight = if (maxSupportedHeight > height) height else maxSupportedHeight
            // Stop and release failures are only logged, so a codec in a bad state does not stop
            // the retry.
            val stopResult = runCatching {
                mediaCodec?.stop()
            }
            if (stopResult.isFailure) {
                Timber.w("Failed codec init. Max supported size: ($maxSupportedWidth/$maxSupportedHeight).")
            }
            val releaseResult = runCatching {
                mediaCodec?.release()
            }
            if (releaseResult.isFailure) {
                Timber.w("Releasing. Max supported size: ($maxSupportedWidth/$maxSupportedHeight).")
            }
            mediaCodec = if (rawDataPacket.codecType == TYPE_h264) {
                MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            } else {
                MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
            }
            setCallback()
            createMediaFormat(rawDataPacket, maxFrameSizeWidth, maxFrameSizeHeight, cameraDevice)
            mediaCodec?.configure(mediaFormat, surface, null, 0)
            Timber.tag("DIRECT").d("Start the codec - second try")
            mediaCodec?.start()
        }
        if (result.isFailure) {
            // When the second hardware attempt throws, the software decoder gets the unclamped
            // maximum size.
            trySoftwareWithMaxSupportedSize(rawDataPacket, maxSupportedWidth, maxSupportedHeight, surface, contract, cameraDevice, setCallback)
        }
    }

    private fun trySoftwareWithMaxSupportedSize(
        rawDataPacket: RawDataPacket,
        maxSupportedWidth: Int,
        maxSupportedHeight: Int,
        surface: Surface?,
        contract: VideoGridViewContract,
        cameraDevice: CameraDevice?,
        setCallback: () -> Unit
    ) {
        Timber.i("#2 Trying to configure software decoder using max supported frame size ($maxSupportedWidth/$maxSupportedHeight)")
        runCatching {
            val stopResult = runCatching {
                mediaCodec?.stop()
            }
            if (stopResult.isFailure) {
                Timber.w("Failed codec init. Max supported size: ($maxSupportedWidth/$maxSupportedHeight).")
            }
            val releaseResult = runCatching {
                mediaCodec?.release()
            }
            if (releaseResult.isFailure) {
                Timber.w("Releasing. Max supported size: ($maxSupportedWidth/$maxSupportedHeight).")
            }
            // The software decoder is created by name as H.264, whatever the packet's codecType.
            mediaCodec = MediaCodec.createByCodecName("OMX.google.h264.decoder")
            setCallback()
            createMediaFormat(rawDataPacket, maxSupportedWidth, maxSupportedHeight, cameraDevice)
            mediaCodec?.configure(mediaFormat, surface, null, 0)
            Timber.tag("DIRECT").d("Start the codec - second try")
            mediaCodec?.start()
        }.onFailure {
            Timber.e("Failed to configure decoder and recover from all failures. ${it.message}")
            contract.notifyDecoderInitFailed()
            contract.dispose()
        }
    }

    private fun trySoftwareWithDecodedFrameSize(
        rawDataPacket: RawDataPacket,
        surface: Surface?,
        contract: VideoGridViewContract,
        cameraDevice: CameraDevice?,
        setCallback: () -> Unit
    ) {
        Timber.i("#1 Trying to configure software decoder using frame size ($width/$height)")
        runCatching {
            val stopResult = runCatching {
                mediaCodec?.stop()
            }
            if (stopResult.isFailure) {
                Timber.w("Failed codec init. Current chosen size: ($width/$height).")
            }
            val releaseResult = runCatching {
                mediaCodec?.release()
            }
            if (releaseResult.isFailure) {
                Timber.w("Releasing. Current chosen size: ($width/$height).")
            }
            // Same software decoder as the other fallback, but configured with the stream size.
            mediaCodec = MediaCodec.createByCodecName("OMX.google.h264.decoder")
            setCallback()
            createMediaFormat(rawDataPacket, width, height, cameraDevice)
            mediaCodec?.configure(mediaFormat, surface, null, 0)
            Timber.tag("DIRECT").d("Start the codec - second try")
            mediaCodec?.start()
        }.onFailure {
            Timber.e("Failed to configure decoder and recover from all failures. ${it.message}")
            contract.notifyDecoderInitFailed()
            contract.dispose()
        }
    }

    /**
     * Reads the upper bounds of the current codec's supported widths and heights for the MIME
     * type. With no codec or no capabilities, both are 0.
     */
    fun getMaxSupportedSize(codecType: String): Pair<Int, Int> {
        val mime = if (codecType == TYPE_h264) {
            "video/avc"
        } else {
            "video/hevc"
        }
        val codecCapabilities = mediaCodec?.codecInfo?.getCapabilitiesForType(mime)
        val widthRange = codecCapabilities?.videoCapabilities?.supportedWidths ?: Range(0, 0)
        val heightRange = codecCapabilities?.videoCapabilities?.supportedHeights ?: Range(0, 0)
        val maxSupportedWidth = widthRange.upper
        val maxSupportedHeight = heightRange.upper
        return Pair(maxSupportedWidth, maxSupportedHeight)
    }

    fun checkIfResolutionIsSupported(maxSupportedWidth: Int, maxSupportedHeight: Int, width: Int, height: Int, contract: VideoGridViewContract) {
        Timber.w("Reached resolution support procedure check.")
        // Compares pixel counts, not each side. Example: 2560x1440 (3,686,400) against 1920x1080
        // (2,073,600) fails, while 1080x1920 against 1920x1080 passes.
        if (maxSupportedWidth * maxSupportedHeight < width * height) {
            Timber.w("Failed to start decoder. Resolution not supported: $width / $height - max: $maxSupportedWidth / $maxSupportedHeight")
            mediaCodec?.release()
            mediaCodec = null
            contract.showResolutionNotSupportedByDecoder()
        }
    }

    /**
     * Only "h264" gets AVC; every other codec type, including "jpeg" or the enc_ types, gets HEVC.
     */
    private fun getMediaFormat(rawDataPacket: RawDataPacket, width: Int, height: Int): MediaFormat {
        return if (rawDataPacket.codecType == TYPE_h264)
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        else
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height)
    }

    /**
     * Decoding is deferred until subscription, so it runs on the pipeline's computation thread. An
     * unsupported codec, missing data, or bytes BitmapFactory cannot decode all give
     * NullableBitmap(null).
     */
    fun decodeJPEG(rawDataPacket: RawDataPacket, isCodecSupported: Boolean) = Observable.fromCallable {
        val bitmap = if (isCodecSupported) {
            val byteArray = rawDataPacket.data
            val bytesLength = byteArray?.size ?: 0
            val frame = byteArray?.let {
                BitmapFactory.decodeByteArray(rawDataPacket.data, 0, bytesLength)
            }
            frame
        } else {
            null
        }
        NullableBitmap(bitmap)
    }

    /**
     * The result comes only from the packet flag; the label check is only logged.
     */
    fun checkIfOnCam(rawDataPacket: RawDataPacket): Boolean {
        val is360ByName = cameraDevice?.cameraLabel?.contains("360") ?: false
        isOnCam = rawDataPacket.isOnCam
        Timber.i("Checking if onCam: $isOnCam, is360ByName? $is360ByName")
        return isOnCam
    }

    /**
     * Text goes straight to the contract, and the empty bitmap keeps the subscriber from drawing
     * anything.
     */
    private fun decodeTextOverlay(frame: QadpFrame.Media.Text): NullableBitmap {
        contract.onTextOverlay(frame.text)
        return NullableBitmap(null)
    }

    protected fun swapSurfacesIfOnCam(isOnCam: Boolean) {
        Timber.d("Checking if should swap surfaces: $isOnCam")
        if (isOnCam) {
            contract.swapSurfaces()
        }
    }

    /**
     * The file is written only when the returned Observable is subscribed, under this decoder's
     * channelId.
     */
    override fun saveScreenshot(timestamp: String, bitmap: Bitmap): Observable<String> {
        return Observable.fromCallable {
            saveScreenshot(bitmap, channelId, timestamp, contract)
        }
    }

    /**
     * Passing channelId means the name check in saveThumbnail needs the name to contain the
     * camera's channel id, or channelId when there is no camera.
     */
    override fun saveThumbnail(bitmap: Bitmap, name: String, dvr: DVR?) {
        saveThumbnail(bitmap, name, dvr, cameraDevice, channelId, contract)
    }

    /**
     * Publishes to the process-wide share bus; this decoder keeps no reference to the pair.
     */
    override fun shareScreenshot(filePath: String, text: String) {
        ScreenshotShareEventBus.instance.onNext(Pair(filePath, text))
    }

    /**
     * Each call wraps the TextureView's SurfaceTexture in a new Surface when one exists; otherwise
     * it falls back to the surface property.
     */
    protected fun obtainsSurface(): Surface? {
        return textureView?.surfaceTexture?.let {
            Surface(it)
        } ?: surface
    }

    fun context() = contract.context()

    override fun setSkipAudio(skipAudio: Boolean) {
        this.skipAudio = skipAudio
        // Turning audio back on recreates nothing here; render simply starts passing audio frames
        // to the decoder again.
        if (skipAudio) audioDecoder.dispose()
    }

    /**
     * Runs subclass teardown first, then stops and releases the codec, then disposes audio and the
     * held subscriptions. An exception, such as stop on a codec in the wrong state, skips the
     * remaining steps and is only logged.
     */
    override fun dispose() {
        try {
            Timber.i("Disposing decoder. (${cameraDevice?.cameraLabel})")
            onDispose()
            mediaCodec?.stop()
            mediaCodec?.release()
            mediaCodec = null
            mediaFormat = null
            audioDecoder.dispose()
            decoderDisposable.clear()
            // Only this channel's patches are cleared, as every decoder shares the map in the
            // companion object.
            cameraDevice?.let { patchMap.remove(it.channelId) }
        } catch (e: Exception) {
            Timber.w(e, "Failed to dispose decoder for camera (${cameraDevice?.cameraLabel}). ${e.message}")
        }
    }

    companion object {
        /**
         * A Double, so elapsed times divided by it keep fractions.
         */
        const val NANOS = 1e9
        const val RENDERING_RATE = 3
        const val DEFAULT_WIDTH = 3840
        const val DEFAULT_HEIGHT = 2160
        const val INPUT_BUFFER_TIMEOUT = 50000L
        const val OUTPUT_BUFFER_TIMEOUT = 1000L
        /**
         * Read by saveOncamThumbnail as the count to reach before saving.
         */
        const val THUMBNAIL_SAVE_RATE_FRAMES = 120 // save oncam thumbnail every 120 frames
        /**
         * A span in milliseconds; sendBitrate uses it as the bitrate window length.
         */
        const val THUMBNAIL_SAVE_RATE_SECONDS = 5000L
        /**
         * calculateFps computes a new rate once more than this many stamps have been collected.
         */
        const val MAX_COUNT = 50
        /**
         * Seconds of lag growth beyond the first key frame's baseline that set videoFallingBehind.
         */
        const val SECOND_DIFF_THRESHOLD = 10
        /**
         * Patches per channel id, shared by every decoder. parseAndValidatePacket writes them,
         * addPatchesToYPlane reads them, and dispose removes one channel's entry.
         */
        val patchMap = hashMapOf<String, ArrayList<RawPatch>>()
        val renderBus: PublishSubject<RawDataPacket> = PublishSubject.create()
        /**
         * Shared by all decoders. This class only sets it, when lag grows past
         * SECOND_DIFF_THRESHOLD.
         */
        val videoFallingBehind = AtomicBoolean(false)
        const val TYPE_h265 = "h265"
        /**
         * createMediaFormat treats this value like h265 when choosing codec-specific data.
         */
        const val TYPE_h265_unknown = "unknown"
        const val TYPE_h264 = "h264"
        const val TYPE_ENC_h265 = "enc_h265"
        const val TYPE_ENC_h264 = "enc_h264"
        const val TYPE_JPEG = "jpeg"
    }
}
