/*
 * Decodes one camera's video with an Android MediaCodec in asynchronous callback mode, set up from
 * a key frame of a legacy QADP stream. The key frame's codec type picks the path. enc_h264 and
 * enc_h265 stop the decoder. H.264, H.265 and unknown streams get an on-cam check, SPS parsing
 * that sets width and height, and codec creation. Any other type is decoded as JPEG off the main
 * thread. After setup, renderVideoFrame only queues packets in a concurrent FIFO that the codec's
 * input callback drains, while the output callback either lets the codec draw to the surface or,
 * for on-cam dewarping, reads each decoded Image and renders it, serving any pending screenshot.
 * Format changes resize the view with privacy patches, and codec errors either run a resolution
 * check or dispose the decoder.
 */
package com.pelriza.searchlight.decode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import android.view.TextureView

import com.pelriza.searchlight.decode.parser.NullableBitmap
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.enums.TimeFormat
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.QadpFrame
import com.pelriza.searchlight.qadp.legacy.RawDataPacket
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.view.grid.VideoGridViewContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentLinkedQueue

import timber.log.Timber

/**
 * Passes every constructor argument on to BaseDecoder; width, height, mediaCodec, renderToDewarp,
 * isOnCam and the screenshot flags used below are inherited, not declared here.
 */
class DecodingHelperAsynchronous(
    frameRelay: PublishSubject<ByteArray>,
    timeRelay: PublishSubject<TimeEvent>?,
    fpsRelay: PublishSubject<String>?,
    bitrateRelay: PublishSubject<String>?,
    channelId: String,
    private val contract: VideoGridViewContract,
    textureView: TextureView? = null,
    surface: Surface? = null,
    timeFormat: TimeFormat = TimeFormat.VIDEO_GRID_BIG,
    private val cameraDevice: CameraDevice? = null,
    skipAudio: Boolean,
    isOnCamSupported: Boolean
) : BaseDecoder(
    frameRelay,
    timeRelay,
    fpsRelay,
    bitrateRelay,
    cameraDevice,
    channelId,
    contract,
    textureView,
    surface,
    timeFormat,
    skipAudio,
    isOnCamSupported
) {

    /* Keep a copy of the first packet, in case we get an unsupported resolution exception */
    private var firstRawDataPacket: RawDataPacket? = null

    /**
     * renderVideoFrame adds packets from the thread that delivers frames, while
     * onInputBufferAvailable polls them on the codec's callback thread, so a concurrent queue is
     * used; onDispose empties it.
     */
    private var fifo: ConcurrentLinkedQueue<RawDataPacket> = ConcurrentLinkedQueue()
    /**
     * Non-legacy frames return at once and non-key frames only log their sequence number, so no
     * codec work starts until a legacy key frame arrives.
     */
    override fun handleFirstKeyFrame(frame: QadpFrame) {
        val rawDataPacket = (frame as? QadpFrame.Legacy)?.rawDataPacket ?: return
        Timber.tag("WEB_RTC DIRECT").d("Frame sequence number: ${rawDataPacket.seqNumber}")
        if (rawDataPacket.isKeyFrame) // Needed to get first key frame to parse to have SPS and PPS set up for codec
        {
            // Lowercased so the branches below match regardless of case; for example, a codecType
            // of "H265" takes the h265 branch.
            val codecType = rawDataPacket.codecType.lowercase()
            contract.setupCodecType(codecType)
            Timber.tag("WEB_RTC DIRECT").d("Codec type? (${codecType}), isKeyFrame? ${rawDataPacket.isKeyFrame}")

            when (rawDataPacket.codecType.lowercase()) {
                "enc_h264", "enc_h265" -> {
                    // No codec is created for these types: the decoder is disposed and the view is
                    // told the codec is not supported.
                    dispose()
                    contract.showCodecNotSupported()
                }
                "h264" -> {
                    // is265 = false selects H.264 SPS parsing; inside checkCodecType the on-cam
                    // check, SPS parse and codec creation run in that order.
                    checkCodecType(
                        false,
                        codecType,
                        rawDataPacket,
                        { checkIfOnCamPacket(it) }) { packet, is265 ->
                        parseSPS(packet, is265)
                        contract.showLockIcon()
                    }
                }
                "h265", "unknown" -> {
                    // "unknown" is handled like H.265, passing is265 = true to SPS and PPS
                    // parsing.
                    checkCodecType(
                        true,
                        codecType,
                        rawDataPacket,
                        { checkIfOnCamPacket(it) }) { packet, is265 ->
                        parseSPS(packet, is265)
                        contract.showLockIcon()
                    }
                }
                else -> {
                    Timber.i("Camera ${cameraDevice?.cameraLabel} is not h264: ${rawDataPacket.codecType}")
                    // Any other codec type is treated as JPEG: decoding subscribes on the IO
                    // scheduler, the result is handled on the main thread, and the subscription is
                    // held in decoderDisposable with the decoder's other subscriptions.
                    decoderDisposable.add(
                        decodeJPEG(rawDataPacket, isCodecSupported)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe { bitmap ->
                                bitmap.bitmap?.let { bmp ->
                                    val ratio = bmp.width.toFloat() / bmp.height
                                    val label = cameraDevice?.cameraLabel ?: ""
                                    // Sizes the surface from the decoded bitmap, with no patches;
                                    // a 640×480 bitmap gives ratio 640 / 480 = 1.333. A null
                                    // bitmap skips both this and onMJPEGAvailable.
                                    contract.changeSurfaceSize(
                                        ratio,
                                        bmp.width,
                                        bmp.height,
                                        isOnCam,
                                        startSavingThumbnails = true,
                                        cameraLabel = label,
                                        patchArrayList = ArrayList()
                                    )
                                    contract.onMJPEGAvailable()
                                }
                            })
                }
            }
        }
    }

    /**
     * renderToDewarp ends up true only when the packet is on-cam and on-cam support is enabled. It
     * has to be set before triggerCodecCreation, which reads it to choose between no surface and
     * the display surface.
     */
    private fun checkIfOnCamPacket(rawDataPacket: RawDataPacket) {
        val isOnCam = checkIfOnCam(rawDataPacket)
        contract.setIsOncam(isOnCam, cameraDevice?.cameraLabel ?: "")
        if (isOnCamSupported) {
            renderToDewarp = isOnCam
            swapSurfacesIfOnCam(isOnCam)
        } else {
            // The view is still told the isOnCam result, but frames are drawn straight to the
            // surface.
            renderToDewarp = false
        }
    }

    private fun parseSPS(packet: RawDataPacket, is265: Boolean) {
        // A packet with null data skips parsing entirely, leaving width, height and
        // firstRawDataPacket unchanged and reporting no failure.
        packet.data?.let { data ->
            getSPSandPPS(data, packet, is265, { width, height, packet ->
                this.width = width
                this.height = height
                this.firstRawDataPacket = packet
            }, {
                // An SPS parse failure tells the view that decoder init failed and disposes the
                // decoder.
                Timber.e("Failed to parse SPS and recover.")
                contract.notifyDecoderInitFailed()
                dispose()
            })
        }
    }

    private fun triggerCodecCreation(rawDataPacket: RawDataPacket) {
        // The codec is created once; a later key frame while mediaCodec is set does nothing here.
        // The async callback is attached in createCodec's completion block, once the codec exists.
        if (mediaCodec == null) {
            Timber.d("Surface? $surface, surfaceTexture? $textureView, is available? ${textureView?.isAvailable}")
            // With no surface, decoded frames stay in output buffers, where the dewarp path reads
            // them with getOutputImage; otherwise the codec draws to the surface from
            // obtainsSurface().
            if (renderToDewarp) {
                createCodec(null, rawDataPacket, cameraDevice, contract) {
                    mediaCodec?.setCallback(callback)
                }
            } else {
                createCodec(obtainsSurface(), rawDataPacket, cameraDevice, contract) {
                    mediaCodec?.setCallback(callback)
                }
            }
        }
    }

    /**
     * The three steps depend on this order: onOncam sets renderToDewarp, function parses SPS and
     * sets width and height, and triggerCodecCreation then uses both. The also chains only
     * sequence the calls.
     */
    private fun checkCodecType(
        is265: Boolean,
        codecType: String,
        rawDataPacket: RawDataPacket,
        onOncam: (RawDataPacket) -> Unit,
        function: (RawDataPacket, Boolean) -> Unit
    ) {
        Timber.d("Camera ${cameraDevice?.cameraLabel} recognized as ${codecType}.")
        onOncam(rawDataPacket).also {
            function(rawDataPacket, is265).also {
                triggerCodecCreation(rawDataPacket)
            }
        }
    }

    override fun renderVideoFrame(rawDataPacket: RawDataPacket): Observable<NullableBitmap> {
        // No frame is rendered here. The packet is queued for onInputBufferAvailable, and
        // subscribers just see completion with no bitmap, since decoded output reaches the screen
        // through the codec callback.
        addPacketToQueue(rawDataPacket)
        return Observable.empty()
    }

    override fun onDispose() {
        // Drops every packet still waiting for the codec when the decoder is disposed.
        fifo.clear()
    }

    /**
     * Called only from the output callback while renderToDewarp is true. The caller releases the
     * buffer right after this returns, which invalidates the Image, so all reads of it happen in
     * here.
     */
    private fun renderToDewarp(codec: MediaCodec, index: Int) {
        val outputFormat = codec.getOutputFormat(index)
        codec.getOutputImage(index)?.let { image ->
            when (outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> {
                    saveOncamThumbnail(image, false, cameraDevice, width, contract)
                    prepareAndRenderYUV420Planar(
                        image,
                        contract,
                        onPrepared = { image ->
                            cameraDevice?.let { device ->
                                if (screenshotRequested) {
                                    // Each flag is cleared before saving, so one request yields
                                    // one screenshot even though later frames keep arriving;
                                    // requests are served only when cameraDevice is set.
                                    screenshotRequested = false
                                    Timber.d("Requested screenshot for OnCam, prepareAndRenderYUV420Planar")
                                    val file = saveScreenshot(
                                        yuv420ToBitmap(
                                            image,
                                            isSemiPlanar = false,
                                            width
                                        ), device.channelId, System.currentTimeMillis().toString(), contract
                                    )
                                    // The share text is the camera label and the last frame time
                                    // joined by one space.
                                    val frameTime = String.format("%s %s", device.cameraLabel, lastFrameTime)
                                    shareScreenshot(file, frameTime)
                                }
                                // A paused screenshot goes to the view through
                                // onPausedOnCamSnapshot instead of being shared; a single frame
                                // can serve both flags.
                                if (pausedScreenshotRequested) {
                                    pausedScreenshotRequested = false
                                    Timber.d("Requested paused screenshot for OnCam, prepareAndRenderYUV420Planar")
                                    contract.onPausedOnCamSnapshot(
                                        saveScreenshot(
                                            yuv420ToBitmap(image, false, width),
                                            device.channelId,
                                            System.currentTimeMillis().toString(),
                                            contract
                                        )
                                    )
                                }
                            }
                        }
                    )
                }
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                    // Same flow as the planar branch, with the semi-planar flag set to true for
                    // the thumbnail, the render and the screenshot conversion.
                    saveOncamThumbnail(image, true, cameraDevice, width, contract)
                    prepareAndRenderYUV420SemiPlanar(image, contract, onPrepared = { image ->
                        cameraDevice?.let { device ->
                            if (screenshotRequested) {
                                screenshotRequested = false
                                Timber.d("Requested screenshot for OnCam, prepareAndRenderYUV420SemiPlanar")
                                val file = saveScreenshot(
                                    yuv420ToBitmap(
                                        image,
                                        isSemiPlanar = true,
                                        width
                                    ), device.channelId, System.currentTimeMillis().toString(), contract
                                )
                                val frameTime = String.format("%s %s", device.cameraLabel, lastFrameTime)
                                shareScreenshot(file, frameTime)
                            }

                            if (pausedScreenshotRequested) {
                                pausedScreenshotRequested = false
                                Timber.d("Requested paused screenshot for OnCam, prepareAndRenderYUV420SemiPlanar")
                                contract.onPausedOnCamSnapshot(
                                    saveScreenshot(
                                        yuv420ToBitmap(image, true, width),
                                        device.channelId,
                                        System.currentTimeMillis().toString(),
                                        contract
                                    )
                                )
                            }
                        }
                    })
                }
            }
        } ?: Timber.e("Output image (${cameraDevice?.cameraLabel}) is null!")
    }

    /**
     * Being a getter, each read builds a new Callback; here it is read only in createCodec's
     * completion blocks.
     */
    private val callback: MediaCodec.Callback
        get() = object : MediaCodec.Callback() {
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                // Any exception while handling output is caught and logged without its details, so
                // it does not leave this callback.
                try {
                    if (index >= 0) {
                        // Each output buffer must be released on every path, or the codec stalls
                        // once all its output buffers are held. The dewarp path releases it after
                        // reading the image, also when no image came or reading it threw.
                        if (renderToDewarp) {
                            try {
                                renderToDewarp(codec, index)
                            } finally {
                                // render = false because renderToDewarp already consumed the
                                // frame; the codec must not also draw it.
                                codec.releaseOutputBuffer(index, false)
                            }
                        } else {
                            // render = true makes the codec draw this buffer to the surface it was
                            // created with.
                            codec.releaseOutputBuffer(index, true)
                        }

                    } else {
                        Timber.w("Output index negative $index - (${cameraDevice?.cameraLabel})")
                    }
                } catch (e: Exception) {
                    Timber.w("onOutputBufferAvailable error.")
                }
            }

            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                try {
                    // An empty queue yields a zero-length array, so the buffer is still handed
                    // back: queueInputBuffer(index, 0, 0, 0, 0). Presentation time and flags are
                    // always 0.
                    val data: ByteArray = fifo.poll()?.data ?: ByteArray(0)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)
                        // put copies at the buffer's position; data longer than the remaining
                        // space throws BufferOverflowException, which the catch logs, and this
                        // index is not queued.
                        buffer?.put(data)
                        codec.queueInputBuffer(index, 0, data.size, 0, 0)
                    } else {
                        Timber.w("Input index negative - (${cameraDevice?.cameraLabel}).")
                    }
                } catch (e: Exception) {
                    Timber.w("onInputBufferAvailable error.")
                }
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                // Width and height come from the new output format and replace any values set from
                // the SPS.
                this@DecodingHelperAsynchronous.width = getWidth(format)
                this@DecodingHelperAsynchronous.height = getHeight(format)

                // For example, 1920×1080 gives ratio 1920 / 1080 = 1.778.
                val ratio = width.toFloat() / height
                val label = cameraDevice?.cameraLabel
                // Without a cameraDevice the surface is not resized; only a debug line is logged.
                cameraDevice?.let { device ->
                    val p: ArrayList<RawPatch> =
                        patchMap[device.channelId] as ArrayList<RawPatch>? ?: ArrayList()
                    // Patches are passed only when the channel has some and canUnmaskPrivacyPatch
                    // is false; otherwise an empty list is passed. The two calls below differ only
                    // in that list.
                    val patches =
                        if (p.isEmpty() || canUnmaskPrivacyPatch) null else p
                    if (patches != null) {
                        Timber.d("outputFormatChanged Patches (${p.size}) size: ${patches.size}")
                        contract.changeSurfaceSize(
                            ratio,
                            width,
                            height,
                            isOnCam,
                            startSavingThumbnails = true,
                            cameraLabel = label,
                            patchArrayList = patches
                        )
                    } else {
                        contract.changeSurfaceSize(
                            ratio,
                            width,
                            height,
                            isOnCam,
                            startSavingThumbnails = true,
                            cameraLabel = label,
                            patchArrayList = ArrayList()
                        )
                    }
                    Timber.w("outputFormatChanged Patches size (${p.size})")
                    Timber.tag("WEB_RTC DIRECT").i(
                        String.format(
                            "Output size changed - (%s) - width: %s, height: %s. ratio: %s",
                            device.cameraLabel, width, height, ratio
                        )
                    )
                } ?: Timber.d("Camera device is null. Could not change output size / surface size.")
            }

            // Messages holding either code go to a resolution check, using the maximum size for
            // the first packet's codec type. If no first packet was kept, nothing further happens.
            // Every other error reports init failure and disposes the decoder.
            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                Timber.tag("WEB_RTC DIRECT")
                    .w(error, "${cameraDevice?.cameraLabel} MediaCodec error. ${error.message}")

                // These error codes are treated as a resolution the decoder can't handle
                if (error.message?.contains("0x80001019") == true || error.message?.contains("0xe") == true) {
                    firstRawDataPacket?.codecType?.let { codecType ->
                        val maxSize = getMaxSupportedSize(codecType)
                        // Compares the codec type's maximum width and height with the current
                        // width and height, and passes the contract for the outcome.
                        checkIfResolutionIsSupported(maxSize.first, maxSize.second, width, height, contract)
                    }
                } else {
                    contract.notifyDecoderInitFailed()
                    dispose()
                }
            }
        }

    private fun addPacketToQueue(packet: RawDataPacket): NullableBitmap {
        // Only queues the packet; the returned empty NullableBitmap carries no image.
        fifo.add(packet)
        return NullableBitmap()
    }
}
