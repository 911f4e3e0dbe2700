/*
 * Decodes incoming audio frames and plays them. render hands frames of the four listed codecs to
 * decode, which builds the MediaFormat from the first such frame and a MediaCodec decoder from
 * that format. The first decoded output buffer's format then builds a streaming AudioTrack. All
 * three stay cached in fields and are reused for later frames until dispose releases them and
 * clears the fields, so the next frame rebuilds them.
 */
package com.pelriza.searchlight.decode

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import androidx.media3.common.util.Util
import com.pelriza.searchlight.qadp.QadpFrame
import com.pelriza.searchlight.util.log.Log
import java.nio.ByteBuffer
import java.util.Arrays

class AudioDecoder {

	companion object {
		/**
		 * The input wait is up to 100 ms for a free buffer, while the output poll waits only 1 ms
		 * so draining ends soon after no more output is ready.
		 */
		private const val AUDIO_INPUT_BUFFER_TIMEOUT_US = 100_000L
		private const val AUDIO_OUTPUT_BUFFER_TIMEOUT_US = 1000L
		const val LOG_TAG = "AudioDecoder"
	}

	private var audioCodec: MediaCodec? = null
	private var audioTrack: AudioTrack? = null
	private var audioFormat: MediaFormat? = null

	/**
	 * Frames of any other codec are dropped without logging.
	 */
	fun render(frame: QadpFrame.Media.Audio) {
		when (frame.codec) {
			QadpFrame.Media.Audio.Codec.AAC,
			QadpFrame.Media.Audio.Codec.PCM,
			QadpFrame.Media.Audio.Codec.G711u,
			QadpFrame.Media.Audio.Codec.G711a -> decode(frame)
			else -> {
			}
		}
	}

	/**
	 * The codec is stopped before release, and the track is paused and flushed so queued samples
	 * are discarded. Nulling the fields makes a second call do nothing.
	 */
	fun dispose() {
		audioCodec?.also {
			it.stop()
			it.release()
		}
		audioCodec = null
		audioFormat = null

		audioTrack?.also {
			it.pause()
			it.flush()
			it.release()
		}
		audioTrack = null
	}

	/**
	 * requireNotNull throws for an AAC frame without csd0. decode calls this outside its try, so
	 * the exception reaches render's caller.
	 */
	private fun createAudioFormat(frame: QadpFrame.Media.Audio) {
		val mediaFormat = MediaFormat()

		when (frame.codec) {
			QadpFrame.Media.Audio.Codec.AAC -> {
				mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
				val buf = ByteBuffer.wrap(requireNotNull(frame.csd0))
				mediaFormat.setByteBuffer("csd-0", buf)
				val arr = buf.array()
				Log.d(LOG_TAG, "CSD: ${Arrays.toString(arr)}")
			}
			QadpFrame.Media.Audio.Codec.PCM -> {
				mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW)
				// Only 8 and 16 bits map to a PCM encoding; for example, 24 gives
				// ENCODING_INVALID.
				val pcmEncoding =
					when (frame.bitsPerSample) {
						8 -> AudioFormat.ENCODING_PCM_8BIT
						16 -> AudioFormat.ENCODING_PCM_16BIT
						else -> AudioFormat.ENCODING_INVALID
					}
				mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding)
			}
			QadpFrame.Media.Audio.Codec.G711u -> {
				mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_G711_MLAW)
			}
			QadpFrame.Media.Audio.Codec.G711a -> {
				mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_G711_ALAW)
			}
			else -> error("Codec not supported")
		}
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, frame.sampleRate)
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, frame.channels)

		audioFormat = mediaFormat
		Log.d(LOG_TAG, "Created ${frame.codec} MediaFormat: $audioFormat")
	}


	/**
	 * createDecoderByType runs outside the try, so its failure propagates; configure and start
	 * failures are only logged.
	 */
	private fun createAudioCodecSync() {
		val mime = audioFormat?.getString(MediaFormat.KEY_MIME)
		audioCodec = if (mime != null) MediaCodec.createDecoderByType(mime) else null
		try {
			audioCodec?.configure(audioFormat, null, null, 0)
			Log.d(LOG_TAG, "Starting audio codec: $audioFormat")
			audioCodec?.start()
		} catch (e: Exception) {
			Log.w(LOG_TAG, "Failed to configure Audio Codec", e)
		}
	}


	/**
	 * Each call queues at most one frame. If no input buffer frees up within the timeout, the
	 * frame is logged and not queued, but output is still drained.
	 */
	private fun decode(frame: QadpFrame.Media.Audio) {
		if (audioFormat == null) {
			createAudioFormat(frame)
		}

		audioFormat?.also { mediaFormat ->
			if (audioCodec == null) {
				createAudioCodecSync()
			}

			audioCodec?.also {
				try {
					val inputIndex = it.dequeueInputBuffer(AUDIO_INPUT_BUFFER_TIMEOUT_US)

					if (inputIndex >= 0) {
						it.getInputBuffer(inputIndex)?.put(frame.data)
						// The presentation time and flags are always 0.
						it.queueInputBuffer(inputIndex, 0, frame.data.size, 0, 0)
					} else {
						Log.w(LOG_TAG, "Input index negative $inputIndex")
					}

					val info = MediaCodec.BufferInfo()
					// Drain all available output; other negative status codes are logged and polling continues
					while (true) {
						val outputIndex = it.dequeueOutputBuffer(info, AUDIO_OUTPUT_BUFFER_TIMEOUT_US)
						if (outputIndex >= 0) {
							val outputBuffer = it.getOutputBuffer(outputIndex) ?: break
							val outputFormat = it.getOutputFormat(outputIndex)

							// The track is built only once, from the first output format; later
							// formats do not rebuild it.
							initAudioTrack(outputFormat)

							// WRITE_BLOCKING waits until all info.size bytes are queued, which
							// paces decoding to playback.
							audioTrack?.write(outputBuffer, info.size, AudioTrack.WRITE_BLOCKING)
							it.releaseOutputBuffer(outputIndex, false)
						} else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							break
						} else {
							Log.w(LOG_TAG, "Output index negative $outputIndex")
						}
					}
				} catch (e: Exception) {
					Log.w(LOG_TAG, "Failed to decode frame", e)
				}
			}
		}
	}

	/**
	 * If the output format has no PCM encoding key, getInteger throws and 16-bit PCM is assumed.
	 * The returned format is unused by decode.
	 */
	private fun initAudioTrack(outputFormat: MediaFormat): MediaFormat {
		if (audioTrack == null) {
			val sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
			val channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
			val pcmEncoding =
				try {
					outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
				} catch (e: Exception) {
					AudioFormat.ENCODING_PCM_16BIT
				}

			createAudioTrack(channels, pcmEncoding, sampleRate)
		}

		return outputFormat
	}


	private fun createAudioTrack(channelCount: Int, pcmEncoding: Int, sampleRate: Int) {
		// The media3 helper maps a channel count to an output mask, for example 2 to stereo.
		val channelConfig = Util.getAudioTrackChannelConfig(channelCount)
		// The track buffer is sized to the platform minimum for these parameters, in keeping with
		// low-latency mode.
		val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelConfig, pcmEncoding)
		Log.d(LOG_TAG, "MinBuffer size: $minBuffer for channelCount=$channelCount sampleRate=$sampleRate  encoding=$pcmEncoding")
		val audioAttributes =
			AudioAttributes.Builder()
				.setLegacyStreamType(AudioManager.STREAM_MUSIC)
				.build()
		val audioFormat =
			AudioFormat.Builder()
				.setChannelMask(channelConfig)
				.setEncoding(pcmEncoding)
				.setSampleRate(sampleRate)
				.build()
		audioTrack =
			AudioTrack.Builder()
				.setAudioAttributes(audioAttributes)
				.setTransferMode(AudioTrack.MODE_STREAM)
				.setBufferSizeInBytes(minBuffer)
				.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
				.setAudioFormat(audioFormat)
				.build()

		// Playback starts right away, so later writes are heard as they arrive.
		audioTrack?.play()
		Log.d(LOG_TAG, "Playing track: state ${audioTrack?.state}")
	}
}
