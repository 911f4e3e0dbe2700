package com.pelriza.searchlight.util.android.connection

import com.pelriza.searchlight.util.log.Log

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLHandshakeException

import kotlin.coroutines.resume
import kotlin.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val Tag = "IsHostAvailable"

/**
 * Asynchronously determines if the host is accessible at the provided address. The answer may
 * also reflect an SSL certificate error.
 */
suspend fun isHostAvailable(hostname: String, port: Int, path: String, timeout: Duration): HostAvailabilityResult =
	suspendCancellableCoroutine { continuation ->
		var urlConnection: HttpURLConnection? = null
		val job = GlobalScope.launch(Dispatchers.IO) {
			var connected = false
			try {
				urlConnection = URL("https://$hostname:$port/$path")
					.openConnection() as HttpURLConnection

				// The connect timeout follows the caller, while reading is capped at one second.
				urlConnection?.connectTimeout = timeout.inWholeMilliseconds.toInt()
				urlConnection?.readTimeout = 1000
				urlConnection?.connect()
				connected = true

				// Any HTTP status counts as available; only reaching the server matters.
				val code = urlConnection?.responseCode // start & block
				urlConnection?.disconnect()

				Log.d(Tag, "Host: $hostname:$port available: $code")

				// The continuation may already be cancelled; resuming twice would throw.
				if (continuation.isActive) {
					continuation.resume(HostAvailabilityResult.Yes)
				}
			} catch (e: CancellationException) {
				// Rethrown so job cancellation is not reported as a Maybe result.
				throw e
			} catch (e: SSLHandshakeException) {
				Log.d(Tag, "Host: $hostname:$port error=${e::class.simpleName}")

				// The hostname has resolved but not the certificate
				if (continuation.isActive) {
					// A failed handshake still means something answered on the port, so it counts
					// as reachable.
					continuation.resume(HostAvailabilityResult.Yes)
				}
			} catch (e: Throwable) {
				Log.d(Tag, "Host: $hostname:$port error=${e::class.simpleName}")

				if (continuation.isActive) {
					val reason = when (e) {
						// The hostname did not resolve, the host may be offline or port is already in use
						is SocketTimeoutException -> if (connected) HostAvailabilityResult.Yes else HostAvailabilityResult.No
						is UnknownHostException -> HostAvailabilityResult.No
						else -> HostAvailabilityResult.Maybe
					}
					continuation.resume(reason)
				}
			} finally {
				urlConnection?.disconnect()
			}
		}

		// Cancelling the caller stops the IO job and closes any open connection so the blocking
		// call returns.
		continuation.invokeOnCancellation {
			Log.d(Tag, "Host: $hostname.$port cancelled")
			job.cancel()
			urlConnection?.disconnect()
		}
	}
