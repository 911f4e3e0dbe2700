/*
 * Makes an AVC decoder available through two registrations that work together.
 * ShadowMediaCodecList lets MediaCodecList lookups find the decoder by its capabilities, and
 * ShadowMediaCodec supplies what a codec created for that MIME type does with its buffers.
 */
package com.pelriza.searchlight.start

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's video decoder: a device lists an AVC decoder up to 1080p. Robolectric's codec decodes nothing; each
 * input buffer queued to it goes to [input].
 */
fun installHostDecoder(input: (ByteArray) -> Unit = {}) {
    // The listed capabilities are 1920x1080 AVC at Baseline profile and level 4, with flexible YUV
    // 4:2:0 colour.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel4 }))
            .build()).build())
    // Input and output buffers are 512 KiB each. The callback copies the queued bytes from the
    // buffer's position to its limit and never writes the output buffer.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024) { from, _ ->
        input(ByteArray(from.remaining()).also { from.get(it) })
    })
}
