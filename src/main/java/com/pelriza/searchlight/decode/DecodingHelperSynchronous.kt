/*
 * Decodes one camera channel's legacy packets with a MediaCodec that is polled on a computation
 * thread, and reports codec, OnCam and picture-size changes to the grid view contract.
 * handleFirstKeyFrame inspects a key frame to choose OnCam and dewarp routing, then decodes JPEG,
 * refuses encrypted streams, or parses SPS/PPS to learn width and height. Each video packet then
 * goes through renderVideoFrame and decodeH264, which lazily builds the MediaFormat and codec and
 * pushes the packet onto renderBus. observeRenderBUS, set up in subscribe before the base
 * subscription, drains that bus through renderH264: queue input, drain all ready output, then
 * validateRatio. Width, height, mediaCodec, renderToDewarp and the screenshot flags live in
 * BaseDecoder and are read and written from these several threads.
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
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

/**
 * Only contract and cameraDevice are kept as properties here; every other argument is handed
 * straight to BaseDecoder.
 */
class DecodingHelperSynchronous(
    frameRelay: PublishSubject<ByteArray>,
    timeRelay: PublishSubject<TimeEvent>,
    fpsRelay: PublishSubject<String>?,
    bitRateRelay: PublishSubject<String>?,
    channelId: String,
    private val contract: VideoGridViewContract,
    textureView: TextureView? = null,
    surface: Surface? = null,
    timeFormat: TimeFormat = TimeFormat.VIDEO_GRID_BIG,
    private val cameraDevice: CameraDevice? = null,
    skipAudio: Boolean,
    isOnCamSupported: Boolean
) : BaseDecoder(
    frameRelay, timeRelay, fpsRelay,
    bitRateRelay, cameraDevice, channelId,
    contract, textureView, surface, timeFormat, skipAudio,
    isOnCamSupported
) {
    /**
     * Becomes true after the first surface resize in validateRatio; after that, only packets
     * flagged firstKeyFrame cause another resize.
     */
    private var ratioChanged = false

    override fun subscribe(): Disposable {
        // The render bus observer is added first so that it is already in place when the base
        // subscription starts.
        observeRenderBUS()

        return super.subscribe()
    }

    override fun onDispose() {
    }

    override fun handleFirstKeyFrame(frame: QadpFrame) {
        // Non-legacy frames return here, so no OnCam, codec or size setup happens for them.
        val rawDataPacket = (frame as? QadpFrame.Legacy)?.rawDataPacket ?: return
        Timber.tag("WEB_RTC DIRECT").d("Frame sequence number: ${rawDataPacket.seqNumber}")

        val isOnCam = checkIsOnCam(rawDataPacket)
        contract.setIsOncam(isOnCam, cameraDevice?.cameraLabel ?: "")

        val codecType = rawDataPacket.codecType
        contract.setupCodecType(codecType)

        Timber.tag("WEB_RTC DIRECT").d("""Codec type? ($codecType), isKeyFrame? ${rawDataPacket.isKeyFrame}""")
        // checkIsOnCam has already stored this value; it is written again before the dewarp
        // decision reads it.
        this.isOnCam = isOnCam
        // With OnCam support, an OnCam stream turns dewarp on, but a non-OnCam stream leaves
        // renderToDewarp as it was; without support, dewarp is forced off so the codec renders
        // straight to a surface.
        if (isOnCamSupported) {
            if (isOnCam) {
                renderToDewarp = true
            }
            swapSurfacesIfOnCam(isOnCam)
        } else {
            renderToDewarp = false
        }

        when (codecType) {
            "jpeg" -> {
                // decodeJPEG runs on the io scheduler and results arrive on the main thread; a
                // 1280x720 bitmap resizes the surface with ratio 1280/720 = 1.777… and no privacy
                // patches, while a null bitmap changes nothing.
                decoderDisposable.add(decodeJPEG(rawDataPacket, isCodecSupported)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe {
                        it.bitmap?.run {
                            val ratio = width / height.toFloat()
                            val cameraName = cameraDevice?.cameraLabel ?: ""
                            contract.changeSurfaceSize(
                                ratio, width, height, isOnCam, true, cameraName, arrayListOf()
                            )
                            contract.onMJPEGAvailable()
                        }
                    })
            }

            "enc_h264", "enc_h265" -> {
                // Encrypted streams dispose the decoder before the view is told, so no SPS parsing
                // or codec setup follows.
                dispose()
                contract.showCodecNotSupported()
            }

            "unknown", "h265" -> {
                // The two SPS branches differ only in the boolean passed to getSPSandPPS; on
                // success the parsed size is kept for createMediaFormat, on failure the decoder is
                // disposed. Null packet data skips parsing and leaves width and height unchanged.
                rawDataPacket.data?.let {
                    getSPSandPPS(it, rawDataPacket, true, { width, height, _ ->
                        this.width = width
                        this.height = height
                        contract.showLockIcon()
                    }, {
                        Timber.e("Failed to parse SPS and recover.")
                        contract.notifyDecoderInitFailed()
                        dispose()
                    })
                }
            }

            else -> {
                rawDataPacket.data?.let {
                    getSPSandPPS(it, rawDataPacket, false, { width, height, _ ->
                        this.width = width
                        this.height = height
                        contract.showLockIcon()
                    }, {
                        Timber.e("Failed to parse SPS and recover.")
                        contract.notifyDecoderInitFailed()
                        dispose()
                    })
                }
            }
        }

        // validateRatio resizes for any packet carrying this flag, even after ratioChanged is set.
        if (rawDataPacket.isKeyFrame) {
            rawDataPacket.firstKeyFrame = true
        }
    }

    /**
     * Writes the packet's OnCam flag into the shared isOnCam field as well as returning it.
     */
    private fun checkIsOnCam(rawDataPacket: RawDataPacket): Boolean {
        isOnCam = rawDataPacket.isOnCam
        Timber.i("Is OnCam? $isOnCam")
        return isOnCam
    }

    override fun renderVideoFrame(rawDataPacket: RawDataPacket): Observable<NullableBitmap> {
        // fromCallable defers the work until subscription; decodeH264 returns only placeholder
        // NullableBitmap values, since decoded pictures leave through renderBus and the codec's
        // output instead.
        return Observable.fromCallable { decodeH264(rawDataPacket) }
    }

    private fun decodeH264(rawDataPacket: RawDataPacket): NullableBitmap {
        // Packets of type 101 are dropped before they reach the format, codec or bus.
        if (rawDataPacket.type == 101) {
            return NullableBitmap(null)
        }

        // The format is built once, from the first key frame, using the width and height learned
        // from SPS parsing; frames before that key frame are dropped by the next check.
        if (rawDataPacket.isKeyFrame && mediaFormat == null) {
            createMediaFormat(rawDataPacket, width, height, cameraDevice)
        }

        if (mediaFormat == null) {
            return NullableBitmap()
        }

        // The codec is created once, on the first frame after the format exists. OnCam with dewarp
        // gets a null surface so output is read as images in onOutputIndex; every other case
        // renders to obtainsSurface(). Buffers are then polled with dequeueInputBuffer and
        // dequeueOutputBuffer in renderH264.
        if (mediaCodec == null) {
            Timber.d("Surface? $surface, surfaceTexture? $textureView, is available? ${textureView?.isAvailable}")

            if (isOnCam) {
                if (renderToDewarp) {
                    createCodec(
                        null,
                        rawDataPacket,
                        cameraDevice,
                        contract,
                        setCallback = {
                        }
                    )
                } else {
                    createCodec(
                        obtainsSurface(),
                        rawDataPacket,
                        cameraDevice,
                        contract,
                        setCallback = {
                        }
                    )
                }
            } else {
                createCodec(
                    obtainsSurface(),
                    rawDataPacket,
                    cameraDevice,
                    contract,
                    setCallback = {
                    }
                )
            }
        }

        // Decoding happens on the bus observer, so this call returns without waiting for the
        // frame.
        renderBus.onNext(rawDataPacket)

        return NullableBitmap()
    }

    private fun observeRenderBUS() {
        // The fall-behind flag is reset each time the bus observer is set up.
        videoFallingBehind.set(false)
        // Packets with null data are skipped. An error reaching onError is logged and ends this
        // subscription, after which nothing more from the bus is rendered; renderH264 catches its
        // own exceptions, so decode failures do not end it.
        decoderDisposable.add(renderBus.filter {
            it.data != null
        }
            .map { renderH264(it) }
            .observeOn(Schedulers.computation())
            .subscribeOn(Schedulers.computation())
            .subscribe({

            }, {
                Timber.e(it, "Failed to process / observe frame to render.")
            }))
    }

    private fun renderH264(rawDataPacket: RawDataPacket) {
        // Frames that arrive before the codec exists are silently dropped.
        val codec = mediaCodec ?: return

        try {
            // Input is queued before output is drained so that width and height reflect the newest
            // output format when validateRatio reads them. Any exception drops only this frame.
            onInputIndex(codec, rawDataPacket.data ?: ByteArray(0))
            onOutputIndex(codec)
            validateRatio(rawDataPacket)
        } catch (e: Exception) {
            Timber.w(e, "Failed to decode h264 frame (${cameraDevice?.cameraLabel}. ${e.message}")
        }
    }


    private fun onInputIndex(codec: MediaCodec, byteArray: ByteArray) {
        // Waits up to 50000 µs (50 ms) for a free input buffer; if none frees up, the packet is
        // dropped without retry.
        val inputBufferId = codec.dequeueInputBuffer(50000)

        if (inputBufferId >= 0) {
            // fill inputBuffer with valid data
            val inputBuffer = codec.getInputBuffer(inputBufferId)
            // put writes from the buffer's current position; a packet larger than the remaining
            // capacity throws BufferOverflowException, which renderH264 catches.
            inputBuffer?.put(byteArray)

            // The whole packet is queued as one unit with presentation time 0.
            codec.queueInputBuffer(
                inputBufferId,
                0,  // offset
                byteArray.size,
                0,
                0 //  flag can be a combination of MediaCodec.BUFFER_FLAG_KEY_FRAME, MediaCodec.BUFFER_FLAG_END_OF_STREAM, MediaCodec.BUFFER_FLAG_PARTIAL_FRAME, MediaCodec.BUFFER_FLAG_CODEC_CONFIG.
            )
        }
    }

    private fun onOutputIndex(codec: MediaCodec) {
        // Each dequeue waits up to 1000 µs. Non-negative indexes are processed and released; other
        // negative codes, such as a format change, simply loop again.
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            val outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 1000)

            if (outputBufferId >= 0) {
                // Width and height are refreshed from every output buffer's own format, so
                // mid-stream size changes reach validateRatio.
                val outputFormat = codec.getOutputFormat(outputBufferId)
                width = getWidth(outputFormat)
                height = getHeight(outputFormat)

                // On the dewarp path the YUV image is rendered by its colour format; any other
                // colour format is neither rendered nor captured, though the buffer is still
                // released.
                if (renderToDewarp) try {
                    codec.getOutputImage(outputBufferId)?.let {
                        when (outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                                prepareAndRenderYUV420SemiPlanar(it, contract) { image ->
                                    cameraDevice?.let {
                                        // Each flag is cleared before saving, so one request
                                        // produces one file; the share text is the camera label
                                        // followed by the last frame time.
                                        if (screenshotRequested) {
                                            Timber.d("Requested screenshot for OnCam, prepareAndRenderYUV420SemiPlanar")
                                            screenshotRequested = false
                                            val screenShotUri = saveScreenshot(
                                                yuv420ToBitmap(
                                                    image,
                                                    true,
                                                    width
                                                ), cameraDevice!!.channelId,
                                                System.currentTimeMillis().toString(), contract
                                            )
                                            val shareText =
                                                String.format("${cameraDevice!!.cameraLabel} $lastFrameTime")
                                            shareScreenshot(screenShotUri, shareText)
                                        }

                                        // A paused screenshot is saved the same way but handed to
                                        // the contract instead of being shared.
                                        if (pausedScreenshotRequested) {
                                            Timber.d("Requested paused screenshot for OnCam, prepareAndRenderYUV420SemiPlanar")
                                            pausedScreenshotRequested = false
                                            contract.onPausedOnCamSnapshot(
                                                saveScreenshot(
                                                    yuv420ToBitmap(
                                                        image,
                                                        true,
                                                        width
                                                    ), cameraDevice!!.channelId,
                                                    System.currentTimeMillis().toString(), contract
                                                )
                                            )
                                        }
                                    }
                                }
                            }

                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> {
                                // Same handling as the semi-planar branch, except false is passed
                                // to yuv420ToBitmap.
                                prepareAndRenderYUV420Planar(it, contract) { image ->
                                    cameraDevice?.let {
                                        if (screenshotRequested) {
                                            Timber.d("Requested screenshot for OnCam, prepareAndRenderYUV420Planar")
                                            screenshotRequested = false
                                            val screenShotUri = saveScreenshot(
                                                yuv420ToBitmap(
                                                    image,
                                                    false,
                                                    width
                                                ), cameraDevice!!.channelId,
                                                System.currentTimeMillis().toString(), contract
                                            )
                                            val shareText =
                                                String.format("${cameraDevice!!.cameraLabel} $lastFrameTime")
                                            shareScreenshot(screenShotUri, shareText)
                                        }

                                        if (pausedScreenshotRequested) {
                                            Timber.d("Requested paused screenshot for OnCam, prepareAndRenderYUV420Planar")
                                            pausedScreenshotRequested = false
                                            contract.onPausedOnCamSnapshot(
                                                saveScreenshot(
                                                    yuv420ToBitmap(
                                                        image,
                                                        false,
                                                        width
                                                    ), cameraDevice!!.channelId,
                                                    System.currentTimeMillis().toString(), contract
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } ?: run { Timber.w("Output image is null!") }
                } finally {
                    // Released only after the image has been rendered and any screenshot saved,
                    // because the image is backed by this buffer; also when that threw.
                    codec.releaseOutputBuffer(outputBufferId, false)
                } else {
                    // Passing true renders this buffer to the codec's output surface.
                    codec.releaseOutputBuffer(outputBufferId, true)
                }
            } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Only INFO_TRY_AGAIN_LATER ends the drain, so every output already waiting is
                // handled for each input packet.
                break
            }
        }
    }

    private fun validateRatio(rawDataPacket: RawDataPacket) {
        // For example, a first output of 1920x1080 gives ratio 1.777… and a resize, then
        // ratioChanged turns true and later frames skip this block. A 3840x2160 stream resizes
        // only for packets flagged firstKeyFrame.
        if ((!ratioChanged && (width != 3840 || height != 2160)) || rawDataPacket.firstKeyFrame) {
            val ratio = width / height.toFloat()
            cameraDevice?.let {
                val cameraName = it.cameraLabel
                val patches = patchMap[it.channelId]
                // Stored patches for this channel are passed on only when there are some and
                // canUnmaskPrivacyPatch is false; otherwise an empty list is used.
                var foundPatches = patches ?: arrayListOf()
                if (foundPatches.isEmpty() || canUnmaskPrivacyPatch) {
                    foundPatches = arrayListOf()
                }


                if (foundPatches.isNotEmpty()) {
                    contract.changeSurfaceSize(
                        ratio, width, height, isOnCam, true, cameraName, foundPatches
                    )
                } else {
                    contract.changeSurfaceSize(
                        ratio, width, height, isOnCam, true, cameraName, arrayListOf()
                    )
                }

                Timber.tag("WEB_RTC DIRECT").i(
                    String.format(
                        "Output size changed - (${cameraDevice!!.cameraLabel}) - width: $width, height: $height. ratio: $ratio"
                    )
                )
            } ?: run {
                Timber.d("Camera device is null. Could not change output size / surface size.")
            }

            // Set even when cameraDevice is null, so later unflagged frames do not retry the
            // resize.
            ratioChanged = true
        }
    }
}
