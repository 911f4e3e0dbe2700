/*
 * Runs SOAP calls against a DVR's device web service over HTTPS and returns each reply as a
 * string. `call` resolves the target DVR and opens a ksoap2 transport, then hands off to
 * `callSimple`. `callSimple` builds the request with `prepareArgs` and the envelope with
 * `prepareEnvelope`, and adds a session cookie taken from `args[0]`. It then installs the SSL
 * socket factory and hostname verifier, sends the request, and turns the reply into a string with
 * `parseResponse` or the raw dump. Transport failures are mostly logged and yield an empty string.
 * Authentication failures can instead raise re-authorization through `deviceServiceContract` and
 * the shared `ConnectionHelper.pendingReAuth` flag.
 */
package com.pelriza.searchlight.webservice.soap

import android.content.Context

import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.extensions.isNotAuthorized
import com.pelriza.searchlight.marshals.DateMarshal
import com.pelriza.searchlight.marshals.FloatMarshal
import com.pelriza.searchlight.marshals.FrameRequestTypeMarshal
import com.pelriza.searchlight.marshals.MediaTypeMarshal
import com.pelriza.searchlight.marshals.RequestStreamMarshal
import com.pelriza.searchlight.marshals.RequestStreamsMarshal
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.video.MediaType
import com.pelriza.searchlight.model.video.RequestStream
import com.pelriza.searchlight.model.video.RequestStreams
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.webservice.CMPHostnameVerifier
import com.pelriza.searchlight.webservice.WebserviceBuilder

import io.reactivex.Observable
import io.reactivex.exceptions.UndeliverableException

import java.io.InterruptedIOException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException

import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.MarshalFloat
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpsServiceConnectionSE
import org.ksoap2.transport.HttpsTransportSE

import timber.log.Timber

/**
 * The contract may be null; every re-authorization request goes through a safe call, so with a
 * null contract those failures are only logged and reported.
 */
class DeviceService(
        private val context: Context, private val deviceServiceContract: DeviceServiceContract?) {

    /**
     * Supplies the SSL socket factory that `callSimple` installs on each connection, keyed by the
     * DVR's address and port.
     */
    private val builder: WebserviceBuilder = WebserviceBuilder(context)

    /**
     * Each constant selects an element name in `getMethod`, a SOAPAction in `getAction`, an
     * argument layout in `prepareArgs` and a reply conversion in `parseResponse`. `getMethod` and
     * `getAction` are exhaustive `when` expressions, so a new constant will not compile until it
     * is mapped there.
     */
    enum class DeviceServiceEnum {
        GET_DEVICE_TIME,
        GET_CHANNEL_DETAILS,
        GET_CHANNEL_DETAILS_FOR_ARCHIVE,
        GET_ALL_CHANNEL_DETAILS,
        GET_SYSTEM_DETAILS,
        GET_LIVE_REQUEST,
        GET_ARCHIVE_REQUEST,
        GET_RECORD_COVERAGE,
        PTZ_TAKE_CONTROL,
        PTZ_RELEASE_CONTROL,
        PTZ_MOVE,
        CHANGE_ARCHIVE_STREAM_SPEED
    }

    /**
     * `endpoint` is the path given to the transport, and `namespace` qualifies both the request
     * element and the custom type mappings in `prepareEnvelope`. The `action*` strings are sent as
     * SOAPAction values, and the `method*` strings name the request element.
     */
    companion object {
        const val endpoint = "/device_ws/"
        const val namespace = "http://pelriza.com/device_ws/"

        const val actionGetDeviceTime = "http://pelriza.com/device_ws/GetTime"
        const val actionGetChannelDetails = "http://pelriza.com/device_ws/GetChannelDetails"
        const val actionGetChannelDetailsForArchive = "http://pelriza.com/device_ws/GetChannelSectorDetails"
        const val actionGetAllChannelDetails = "http://pelriza.com/device_ws/GetAllChannelDetails"
        const val actionGetSystemDetails = "http://pelriza.com/device_ws/GetSystemDetails"
        const val actionGetLiveRequest = "http://pelriza.com/device_ws/CreateLiveRequest"
        const val actionGetArchiveRequest = "http://pelriza.com/device_ws/CreateArchiveRequest"
        const val actionGetRecordCoverageRequest = "http://pelriza.com/device_ws/GetRecordCoverage"
        const val actionPTZTakeControl = "http://pelriza.com/device_ws/PTZTakeControl"
        const val actionPTZReleaseControl = "http://pelriza.com/device_ws/PTZReleaseControl"
        const val actionPTZMove = "http://pelriza.com/device_ws/PTZMove"
        const val actionChangeArchiveStreamSpeed = "http://pelriza.com/device_ws/ModifyArchiveStream"

        const val methodGetDeviceTime = "GetTime"
        const val methodGetChannelDetails = "GetChannelDetails"
        const val methodGetChannelDetailsForArchive = "GetChannelSectorDetails"
        const val methodGetAllChannelDetails = "GetAllChannelDetails"
        const val methodGetSystemDetails = "GetSystemDetails"
        const val methodGetLiveRequest = "CreateLiveRequest"
        const val methodGetArchiveRequest = "CreateArchiveRequest"
        const val methodGetRecordCoverageRequest = "GetRecordCoverage"
        const val methodPTZTakeControl = "PTZTakeControl"
        const val methodPTZReleaseControl = "PTZReleaseControl"
        const val methodPTZMove = "PTZMove"
        const val methodChangeArchiveStreamSpeed = "ModifyArchiveStream"
    }

    /**
     * The global DVR is always read, but a non-null `cameraDVR` replaces it as the target.
     * `biasTime` is passed through to the date marshal. A blank reply completes the Observable
     * without emitting a value, and a non-blank reply emits once. Any exception that escapes
     * `callSimple` reaches subscribers as an error.
     */
    fun call(method: DeviceServiceEnum, args: Array<String> = arrayOf(),
            cameraDVR: DVR? = null, biasTime: Boolean = true): Observable<String> {
        return getDVR()
                .flatMap {
                    val finalCameraDVR = cameraDVR ?: it
                    // The last argument is the ksoap2 timeout in milliseconds, so each call waits
                    // up to 10 seconds.
                    val transportSE = HttpsTransportSE(finalCameraDVR.address, finalCameraDVR.port.toInt(),
                            endpoint, 10000)
                    // Debug mode makes ksoap2 keep `requestDump` and `responseDump`. The
                    // channel-details branches return `responseDump` itself, and the error
                    // handlers inspect `requestDump`.
                    transportSE.debug = true
                    val response = callSimple(method, transportSE, args, finalCameraDVR, biasTime)
                    Timber.d("Call response: $response")
                    if (response.isNullOrEmpty()) {
                        Observable.empty()
                    } else {
                        Observable.fromCallable { response }
                    }
                }
    }

    /**
     * Reads the DVR stored in user preferences. A failure is also posted to `ErrorEventBus` before
     * it propagates as the Observable's error.
     */
    private fun getDVR(): Observable<DVR> {
        return Observable.fromCallable { UserPreferencesHelper.retrieveGlobalDVR(context) }
                .doOnError { ErrorEventBus.INSTANCE.onNext(it) }
    }

    /**
     * `args[0]` must always be the video session id, and the remaining positions depend on
     * `method` as laid out in `prepareArgs`. Because `prepareArgs` and `prepareEnvelope` run
     * before the `try`, bad arguments (unparsable numbers, JSON or enum names) escape this method
     * instead of being logged. On any exception caught below, the initial empty string is
     * returned.
     */
    internal fun callSimple(method: DeviceServiceEnum, transportSE: HttpsTransportSE,
            args: Array<String>, dvr: DVR, biasTime: Boolean = true): String {
        var soapContent = ""
        val request = SoapObject(namespace, getMethod(method))
        val preparedRequest = prepareArgs(method, request, args)
        val envelope = prepareEnvelope(preparedRequest, dvr, context, biasTime)
        val cookie = ArrayList<HeaderProperty>()

        Timber.d("Video session id added to header.")

        // For example, `args[0]` = "abc" produces the header `Cookie: sessionId=abc`.
        val videoSessionCookie = getVideoSessionCookie(args[0])
        cookie.add(HeaderProperty("Cookie", videoSessionCookie))
        (transportSE.serviceConnection as HttpsServiceConnectionSE).setSSLSocketFactory(builder
                .getSSLSocketFactory(address = dvr.address, port = dvr.port))

        try {
            // The hostname verifier can only be set on the underlying `HttpsURLConnection`, which
            // is reached by reflection on the private `connection` field. If this fails, the error
            // is only logged and the connection keeps whatever verifier it already had.
            val connectionField = HttpsServiceConnectionSE::class.java.getDeclaredField("connection")
            connectionField.isAccessible = true
            val connectionObj = connectionField.get((transportSE.serviceConnection as HttpsServiceConnectionSE))
            (connectionObj as HttpsURLConnection).hostnameVerifier = CMPHostnameVerifier()
        } catch (e: Throwable) {
            Timber.d("Could not set host verifier: ${e.message}")
        }

        Timber.d("Calling: ${transportSE.url}${getMethod(method)}")
        // The current server is looked up before the call, but it is only consulted in the
        // `SSLPeerUnverifiedException` branch.
        val server = SLDatabase.getDatabase(context).serverDao().getCurrentServer(true)
        try {
            transportSE.call(getAction(method), envelope, cookie)

            Timber.i("Request dump: ${transportSE.url} ${transportSE.requestDump}")
            Timber.i("Response dump: ${transportSE.responseDump}")

            // For both channel-details methods, the raw response dump is returned: the whole XML
            // body text, not the parsed `envelope.response`.
            soapContent = when (method) {
                DeviceServiceEnum.GET_CHANNEL_DETAILS, DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE -> {
                    transportSE.responseDump
                }
                else -> {
                    val response = envelope.response
                    // A `SoapObject` reply goes through `parseResponse`, and a null result from it
                    // becomes a "Parsing failed" string. Any other reply is turned into a string
                    // with `toString()`, and a null reply becomes "".
                    if (response is SoapObject) parseResponse(method, response) ?: "Parsing failed: $response"
                    else response?.toString() ?: ""
                }
            }

            //determine if we get invalid soap content
            if (soapContent.lowercase(Locale.ROOT).contains("fault") && !soapContent.lowercase(Locale.ROOT)
                            .contains("default")) {
                // The check is a plain substring test on the lowercased content. A reply that
                // contains "fault" is flagged only if "default" appears nowhere in it. The content
                // is still returned unchanged; only a not-authorized fault is also posted to
                // `ErrorEventBus`.
                Timber.w("Soap fault: $soapContent")
                if (soapContent.isNotAuthorized()) ErrorEventBus.INSTANCE.onNext(Throwable("Soap fault not authorized. $soapContent"))
            }
        } catch (e: UndeliverableException) {
            // These failures are only logged, so the empty `soapContent` makes `call` complete
            // without a value. `InterruptedIOException` also covers socket timeouts.
            Timber.e("UndeliverableException Exception catch: ${e.message} / ${transportSE.requestDump}")
        } catch (e: InterruptedIOException) {
            Timber.e("InterruptedIOException Exception catch: ${e.message} / ${transportSE.requestDump}")
        } catch (e: SSLPeerUnverifiedException) {
            Timber.e("SSLPeerUnverifiedException: ${e.message} / ${transportSE.requestDump}")
            // Re-authorization is only attempted when a current server exists and no re-auth is
            // already pending. The first such failure sets the shared flag, reports the error, and
            // marks the DVR as WebRTC-capable. It then asks the contract to re-authorize. Later
            // failures while the flag stays true are only logged.
            if (server != null) {
                if (!ConnectionHelper.pendingReAuth.get()) {
                    ConnectionHelper.pendingReAuth.set(true)
                    Timber.tag("WEB_RTC DIRECT").e("Triggering hostname not verified error.")
                    ErrorEventBus.INSTANCE.onNext(e)
                    CommandUtils().markDVRAsWebRTCCapable(dvr, context)
                    deviceServiceContract?.reAuthorizeFallback()
                }
            } else {
                Timber.e("Hostname not verified error. ${e.message} / ${transportSE.requestDump}")
            }
        } catch (e: Exception) {
            Timber.e(e, "General Exception catch: ${e.message} / ${transportSE.requestDump}")

            // This is worked out from the request dump before the 401 check. A 401 on a
            // take-control request therefore leads to re-authorization rather than the throw
            // below.
            val ptzTakeFailed = transportSE.requestDump?.contains(methodPTZTakeControl) == true

            // If `requestDump` is null, `?.contains(...) == false` evaluates to false, so no
            // re-authorization happens without a dump. Example: a 401 on a `PTZMove` request whose
            // body has no "logout" triggers `reAuthorizeFallback`.
            if (    e.message?.contains("401") == true &&
                    transportSE.requestDump?.contains(methodPTZReleaseControl) == false &&
                    transportSE.requestDump?.lowercase(Locale.ROOT)?.contains("logout") == false) {
                //ON PTZ release we should not re-authorize and also if the user logged out we should not try to re-authorize
                Timber.e("Triggering re-auth.")
                deviceServiceContract?.reAuthorizeFallback()
            } else {
                if (ptzTakeFailed) {
                    Timber.w("PTZ_TAKE_CTRL_FAILED")
                    // This throw is the one failure that leaves `callSimple`; through `call` it
                    // reaches subscribers as an error.
                    throw Throwable("PTZ_TAKE_CTRL_FAILED")
                }
                Timber.w("Re-auth skipped.")
            }
        }
        return soapContent
    }

    /**
     * Maps each constant to the request element name. The element is created in `namespace` by
     * `callSimple`.
     */
    private fun getMethod(method: DeviceServiceEnum): String {
        return when (method) {
            DeviceServiceEnum.GET_DEVICE_TIME                   -> methodGetDeviceTime
            DeviceServiceEnum.GET_CHANNEL_DETAILS               -> methodGetChannelDetails
            DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE   -> methodGetChannelDetailsForArchive
            DeviceServiceEnum.GET_ALL_CHANNEL_DETAILS           -> methodGetAllChannelDetails
            DeviceServiceEnum.GET_SYSTEM_DETAILS                -> methodGetSystemDetails
            DeviceServiceEnum.GET_LIVE_REQUEST                  -> methodGetLiveRequest
            DeviceServiceEnum.GET_ARCHIVE_REQUEST               -> methodGetArchiveRequest
            DeviceServiceEnum.GET_RECORD_COVERAGE               -> methodGetRecordCoverageRequest
            DeviceServiceEnum.PTZ_TAKE_CONTROL                  -> methodPTZTakeControl
            DeviceServiceEnum.PTZ_RELEASE_CONTROL               -> methodPTZReleaseControl
            DeviceServiceEnum.PTZ_MOVE                          -> methodPTZMove
            DeviceServiceEnum.CHANGE_ARCHIVE_STREAM_SPEED       -> methodChangeArchiveStreamSpeed
        }
    }

    /**
     * Maps each constant to the SOAPAction passed to `transportSE.call`; it must stay consistent
     * with `getMethod`.
     */
    private fun getAction(method: DeviceServiceEnum): String {
        return when (method) {
            DeviceServiceEnum.GET_DEVICE_TIME                   -> actionGetDeviceTime
            DeviceServiceEnum.GET_CHANNEL_DETAILS               -> actionGetChannelDetails
            DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE   -> actionGetChannelDetailsForArchive
            DeviceServiceEnum.GET_ALL_CHANNEL_DETAILS           -> actionGetAllChannelDetails
            DeviceServiceEnum.GET_SYSTEM_DETAILS                -> actionGetSystemDetails
            DeviceServiceEnum.GET_LIVE_REQUEST                  -> actionGetLiveRequest
            DeviceServiceEnum.GET_ARCHIVE_REQUEST               -> actionGetArchiveRequest
            DeviceServiceEnum.GET_RECORD_COVERAGE               -> actionGetRecordCoverageRequest
            DeviceServiceEnum.PTZ_TAKE_CONTROL                  -> actionPTZTakeControl
            DeviceServiceEnum.PTZ_RELEASE_CONTROL               -> actionPTZReleaseControl
            DeviceServiceEnum.PTZ_MOVE                          -> actionPTZMove
            DeviceServiceEnum.CHANGE_ARCHIVE_STREAM_SPEED       -> actionChangeArchiveStreamSpeed
        }
    }

    /**
     * The id is interpolated into the string before formatting, so the result is `sessionId=`
     * followed by the id.
     */
    private fun getVideoSessionCookie(videoSessionId: String): String {
        return String.format("sessionId=$videoSessionId")
    }

    /**
     * Builds the envelope around the prepared request. `dotNet` mode changes how ksoap2 writes
     * element namespaces. The custom type mappings let ksoap2 serialize the model types, floats
     * and `Date` values added by `prepareArgs`. The `Date` marshal is built per call from the DVR,
     * the context and `biasTime`, so time values are written for that specific DVR.
     */
    private fun prepareEnvelope(
            request: SoapObject,
            dvr: DVR,
            context: Context,
            biasTime: Boolean = true
    ): SoapSerializationEnvelope {

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER10)
        envelope.outputSoapObject = request
        envelope.dotNet = true

        envelope.addMapping(namespace, "FrameRequestType", FrameRequestType::class.java, FrameRequestTypeMarshal())
        envelope.addMapping(namespace, "MediaType", MediaType::class.java, MediaTypeMarshal())
        envelope.addMapping(namespace, "RequestStream", RequestStream::class.java, RequestStreamMarshal())
        envelope.addMapping(namespace, "requestStreams", RequestStreams::class.java, RequestStreamsMarshal())
        envelope.addMapping(namespace, "Float", Float::class.javaPrimitiveType, FloatMarshal())
        envelope.addMapping(namespace, "dateTime", Date::class.java, DateMarshal(dvr, context, biasTime))
        MarshalFloat().register(envelope)

        return envelope
    }

    /**
     * Adds method-specific properties to `request` from `args`. Index 0 is always the session id,
     * so method data starts at index 1. The time, channel-details and PTZ methods read positions
     * as described below. Device time, all-channel details and system details add nothing.
     */
    private fun prepareArgs(method: DeviceServiceEnum, request: SoapObject, args: Array<String>): SoapObject {
        when (method) {
            DeviceServiceEnum.GET_DEVICE_TIME                   -> {}
            DeviceServiceEnum.GET_ALL_CHANNEL_DETAILS           -> {}
            DeviceServiceEnum.GET_SYSTEM_DETAILS                -> {}
            DeviceServiceEnum.GET_CHANNEL_DETAILS               -> {
                request.addProperty("id", args[1])
            }
            DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE   -> {
                request.addProperty("id", args[1])
            }
            // Live layout: `args[1]` stream format, `args[2]` JSON array of `RequestStream`,
            // `args[3]` a `FrameRequestType` name. One stream is sent as a single `RequestStream`,
            // and two or more are wrapped in `RequestStreams`. Live requests always use playback
            // rate 100.
            DeviceServiceEnum.GET_LIVE_REQUEST                  -> {
                // streamFmt
                request.addProperty("streamFmt", args[1])
                // requestStreams
                val streams: Array<RequestStream> = TextTools.gson.fromJson(args[2], Array<RequestStream>::class.java)
                if (streams.size < 2) {
                    request.addProperty("requestStreams", streams[0])
                } else {
                    val requestStreams = RequestStreams()
                    requestStreams.arrayOfRequestStreams = streams
                    request.addProperty("requestStreams", requestStreams)
                }
                // dataTypes
                request.addProperty("dataTypes", "*")
                // playbackRate
                request.addProperty("playbackRate", 100)
                // frameTypes
                request.addProperty("frameTypes", FrameRequestType.valueOf(args[3]))
            }
            // Archive layout: `args[1]` format, `args[2]` stream JSON array, `args[3]` frame type,
            // `args[4]` JSON start date, `args[5]` integer playback rate.
            DeviceServiceEnum.GET_ARCHIVE_REQUEST               -> {
                // streamFmt
                request.addProperty("streamFmt", args[1])
                // requestStreams
                val streams: Array<RequestStream> = TextTools.gson.fromJson(args[2], Array<RequestStream>::class.java)
                // Streams are wrapped only when there are at least two and the rate is exactly 1.
                // For example, two streams at rate 100 send only the first stream.
                if (streams.size >= 2 && Integer.parseInt(args[5]) == 1) {
                    val requestStreams = RequestStreams()
                    requestStreams.arrayOfRequestStreams = streams
                    request.addProperty("requestStreams", requestStreams)
                } else {
                    request.addProperty("requestStreams", streams[0])
                }
                // startTime
                val startTime: Date = TextTools.gson.fromJson(args[4], Date::class.java)
                // Declaring the type as "dateTime" makes the value go through the `Date` mapping
                // registered in `prepareEnvelope`, so the DVR-specific date marshal writes it.
                val startTimePI = PropertyInfo()
                startTimePI.name = "startTime"
                startTimePI.type = "dateTime"
                startTimePI.setValue(startTime)
                request.addProperty(startTimePI)
                // playbackRate
                request.addProperty("playbackRate", Integer.parseInt(args[5]))
                // frameTypes
                request.addProperty("frameTypes", FrameRequestType.valueOf(args[3]))
                // dataTypes
                request.addProperty("dataTypes", "*")
                request.addProperty("bReleasePoster", true)
            }
            // Coverage layout: `args[1]` channel id, `args[2]` sector id, `args[3]` and `args[4]`
            // JSON start and end dates. Both dates use the same "dateTime" property typing as the
            // archive start time.
            DeviceServiceEnum.GET_RECORD_COVERAGE               -> {
                // channelId
                request.addProperty("channelId", args[1])
                // sectorId
                request.addProperty("sectorId", args[2])
                // startTime
                val startTime: Date = TextTools.gson.fromJson(args[3], Date::class.java)
                val startTimePI = PropertyInfo()
                startTimePI.name = "startTime"
                startTimePI.type = "dateTime"
                startTimePI.setValue(startTime)
                request.addProperty(startTimePI)
                // endTime
                val endTime: Date = TextTools.gson.fromJson(args[4], Date::class.java)
                val endTimePI = PropertyInfo()
                endTimePI.name = "endTime"
                endTimePI.type = "dateTime"
                endTimePI.setValue(endTime)
                request.addProperty(endTimePI)
                // gapAllowed
                request.addProperty("gapAllowed", 7)
            }
            // `args[1]` is the dome id whose control is requested.
            DeviceServiceEnum.PTZ_TAKE_CONTROL                  -> {
                // ptzDomeId
                request.addProperty("ptzDomeId", args[1])
            }
            // `args[1]` is the control id being released.
            DeviceServiceEnum.PTZ_RELEASE_CONTROL               -> {
                // ptzControlId
                Timber.i("Control Token added to request.")
                request.addProperty("ptzControlId", args[1])
            }
            // Move layout: `args[1]` control id, and `args[2..4]` pan, tilt and zoom as numeric
            // strings. Those three are declared as "double" properties. Iris, focus, duration and
            // nudge are always sent as fixed values. A non-numeric pan, tilt or zoom throws
            // `NumberFormatException` before the call is made.
            DeviceServiceEnum.PTZ_MOVE                          -> {
                // ptzControlId
                request.addProperty("ptzControlId", args[1])
                // pan
                val pan = PropertyInfo()
                pan.name = "pan"
                pan.type = "double"
                pan.setValue(args[2].toDouble())
                request.addProperty(pan)
                // tilt
                val tilt = PropertyInfo()
                tilt.name = "tilt"
                tilt.type = "double"
                tilt.setValue(args[3].toDouble())
                request.addProperty(tilt)
                // zoom
                val zoom = PropertyInfo()
                zoom.name = "zoom"
                zoom.type = "double"
                zoom.setValue(args[4].toDouble())
                request.addProperty(zoom)
                // iris
                request.addProperty("iris", 0)
                // focus
                request.addProperty("focus", 0)
                // duration
                request.addProperty("duration", 0.5f)
                // bNudge
                request.addProperty("bNudge", false)
            }
            // Layout: `args[1]` stream URI, `args[2]` rate, `args[3]` frame type. The rate is
            // parsed as a double and truncated toward zero, so "2.5" becomes 2 and "-1.9" becomes
            // -1.
            DeviceServiceEnum.CHANGE_ARCHIVE_STREAM_SPEED       -> {
                // playbackRate
                val playbackRate = args[2].toDouble().toInt()
                // streamUri
                request.addProperty("streamUri", args[1])
                // playbackRate
                request.addProperty("playbackRate", playbackRate)
                // frameTypes
                request.addProperty("frameTypes", FrameRequestType.valueOf(args[3]))
                // dataTypes
                request.addProperty("dataTypes", "video")
                // mediaTypes
                request.addProperty("mediaTypes", 1)
                // bReleasePoster
                request.addProperty("bReleasePoster", true)
                // bIncludeAudio
                request.addProperty("bIncludeAudio", false)
            }
        }
        return request
    }

    /**
     * Converts a `SoapObject` reply to the string that `callSimple` returns. The two
     * channel-details methods convert their named property through `TextTools.soapStrToJson`, and
     * every other method returns `toString()` of the whole reply. A null result is replaced by
     * `callSimple` with a "Parsing failed" message.
     */
    private fun parseResponse(method: DeviceServiceEnum, response: SoapObject): String? {
        when (method) {
            DeviceServiceEnum.GET_DEVICE_TIME                   -> return response.toString()
            DeviceServiceEnum.GET_CHANNEL_DETAILS               -> {
                Timber.i("video: ${response.getPropertyAsString("video")}")
                return TextTools.soapStrToJson(
                        response.getPropertyAsString("video"))
            }
            DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE   -> {
                Timber.i("video: ${response.getPropertyAsString("SectorDetails")}")
                return TextTools.soapStrToJson(response.getPropertyAsString("SectorDetails"))
            }
            DeviceServiceEnum.GET_ALL_CHANNEL_DETAILS           -> return response.toString()
            DeviceServiceEnum.GET_SYSTEM_DETAILS                -> return response.toString()
            DeviceServiceEnum.GET_LIVE_REQUEST                  -> return response.toString()
            DeviceServiceEnum.GET_ARCHIVE_REQUEST               -> return response.toString()
            DeviceServiceEnum.GET_RECORD_COVERAGE               -> return response.toString()
            DeviceServiceEnum.PTZ_TAKE_CONTROL                  -> return response.toString()
            // The reply's string form is stored through `UserPreferencesHelper` as the PTZ control
            // token, and the same string is returned.
            DeviceServiceEnum.PTZ_RELEASE_CONTROL               -> {
                val ptzControlId = response.toString()
                UserPreferencesHelper.persistPTZControlToken(ptzControlId, context)
                return response.toString()
            }
            DeviceServiceEnum.PTZ_MOVE                          -> return response.toString()
            DeviceServiceEnum.CHANGE_ARCHIVE_STREAM_SPEED       -> return response.toString()
        }
    }
}
