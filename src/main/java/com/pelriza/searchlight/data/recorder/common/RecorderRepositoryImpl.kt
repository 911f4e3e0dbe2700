package com.pelriza.searchlight.data.recorder.common

import android.content.Context
import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.data.api.ces.WebRtcConfigurationProvider
import com.pelriza.searchlight.data.api.ces.WebRtcWebSocketFactory
import com.pelriza.searchlight.data.api.recorder.RecorderApiService
import com.pelriza.searchlight.data.api.recorder.soap.SoapAction
import com.pelriza.searchlight.data.api.recorder.soap.envelope
import com.pelriza.searchlight.data.api.recorder.soap.formatTimeArchive
import com.pelriza.searchlight.data.api.recorder.soap.fullActionName
import com.pelriza.searchlight.data.api.recorder.soap.dto.CommonBodyResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.CreateArchiveRequestResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.CreateLiveRequestResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.GetChannelDetailsResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.GetChannelSectorDetailsResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.GetRecordCoverageResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.ModifyArchiveStreamResponse
import com.pelriza.searchlight.data.api.recorder.soap.dto.toDomain
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.network.executeNetworkCall
import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import com.pelriza.searchlight.domain.data.CameraStreamRepository
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.data.RecorderRepository
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderId
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.util.result.flatMap
import com.pelriza.searchlight.util.result.flatMapFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.simpleframework.xml.core.Persister
import retrofit2.HttpException
import java.io.IOException
import java.util.Date

/**
 * Most constructor arguments are only forwarded to the service factory. isDirect decides whether
 * authenticate and logout exchange session calls with the recorder or succeed locally.
 */
@Suppress("LongParameterList")
class RecorderRepositoryImpl(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val isDirect: Boolean,
    private val mediaSessionRepository: MediaSessionRepository,
    authTokenProvider: AuthTokenProvider,
    selfSignedCertificateHandler: SelfSignedCertificateHandler,
    webRtcConfigurationProvider: WebRtcConfigurationProvider,
    webRtcWebSocketFactory: WebRtcWebSocketFactory,
    featureFlag: FeatureFlag
) : RecorderRepository {
    private val logTag = "RecorderRepository"

    /**
     * Built once and holding every connection dependency, the factory is used only by
     * createApiServiceIfNeeded to open direct or WebRTC services.
     */
    private val recorderApiServiceFactory = RecorderApiServiceFactory(
        context = context,
        coroutineScope = coroutineScope,
        isDirect = isDirect,
        mediaSessionRepository = mediaSessionRepository,
        authTokenProvider = authTokenProvider,
        selfSignedCertificateHandler = selfSignedCertificateHandler,
        webRtcConfigurationProvider = webRtcConfigurationProvider,
        webRtcWebSocketFactory = webRtcWebSocketFactory,
        featureFlag = featureFlag
    )

    /**
     * Holds the live service for each recorder, and every SOAP call below takes its service from
     * here.
     */
    private val apiServiceManager = RecorderApiServiceManager()

    /**
     * Makes sure a service exists before anything else happens; if building one fails, that
     * failure is returned and no authentication is attempted. In direct mode, having the service
     * is enough. Otherwise the device is authenticated with the token and the media session id
     * from the reply is stored under recorder.id for the other repositories.
     */
    override suspend fun authenticate(recorder: Recorder, token: String): TfResult<Unit, ConnectionError> {
        return createApiServiceIfNeeded(recorder).flatMap {
            if (isDirect) {
                TfResult.success(Unit)
            } else {
                withContext(Dispatchers.IO) {
                    executeNetworkCall {
                        val apiService = apiServiceManager.requireApiService(recorder)

                        val response = apiService.callAuthenticateDevice(token)
                        if (response.isSuccessful) {
                            // A successful reply without a media session id is still turned into a
                            // failure, by throwing a synthetic HTTP 500.
                            val mediaSessionId = response.extractMediaSessionId()
                                ?: throw HttpException(createHttpErrorResponse(500, "No media session"))
                            mediaSessionRepository.setMediaSessionId(recorder.id, mediaSessionId)
                        } else {
                            throw HttpException(response)
                        }
                    }
                }
            }
        }
    }

    /**
     * In direct mode no recorder call is made; otherwise the recorder session is ended only when a
     * media session id is stored.
     */
    override suspend fun logout(recorder: Recorder): TfResult<Unit, ConnectionError> {
        return (if (isDirect) {
            TfResult.success(Unit)
        } else {
            withContext(Dispatchers.IO) {
                executeNetworkCall {
                    val mediaSessionId = mediaSessionRepository.getMediaSessionId(recorder.id)
                    if (mediaSessionId == null) {
                        // Without a stored session id there is nothing to end on the recorder, but
                        // the service is still dropped below.
                        return@executeNetworkCall // Shortcut: Already logged out
                    }

                    val apiService = apiServiceManager.requireApiService(recorder)
                    val response = apiService.callLogoutOnRecorder()
                    if (response.isSuccessful) {
                        mediaSessionRepository.setMediaSessionId(recorder.id, null)
                    } else {
                        throw HttpException(response)
                    }
                }
            }
        }).also {
            // Runs after success and after failure alike: it removes the service from the map and
            // closes it, so the next use of this recorder must authenticate again to rebuild it.
            apiServiceManager.setApiService(recorder, null)
        }
    }

    /**
     * Sends two SOAP requests one after the other, for channel details and then sector details.
     * The sector result is converted first and passed into the channel conversion, so together
     * they form one CameraDetails.
     */
    override suspend fun getCameraDetails(recorder: Recorder, cameraId: String): TfResult<CameraDetails, ConnectionError> {
        return withContext(Dispatchers.IO) {
            executeNetworkCall {
                val channelDetailsResponse = getChannelDetailsResponse(recorder, cameraId)
                val channelSectorDetailResponse = getChannelSectorDetailsResponse(recorder, cameraId)
                val cameraDetails = channelDetailsResponse.toDomain(channelSectorDetailResponse.toDomain())
                Log.d(logTag, "getCameraDetails for channelId=$cameraId on $recorder:\n$cameraDetails")
                cameraDetails
            }
        }
    }

    /**
     * Not suspending and makes no network call, but it needs a stored service: without one,
     * requireApiService throws. The factory is a method reference bound to the service present
     * now, so the stream repository keeps using that instance even if the map entry is replaced
     * later.
     */
    override fun createCameraStreamRepository(recorder: Recorder, cameraId: String): CameraStreamRepository {
        val apiService = apiServiceManager.requireApiService(recorder)

        return CameraStreamRepositoryImpl(
            coroutineScope = coroutineScope,
            recorder = recorder,
            cameraId = cameraId,
            recorderRepository = this,
            websocketFactory = apiService::createWebSocket
        )
    }

    /**
     * Asks the recorder for a stream path, either live or archive depending on the kind of
     * videoDetails; both branches derive the frame type from playbackRate.
     */
    override suspend fun getCameraStreamPath(
        recorder: Recorder,
        cameraId: String,
        videoDetails: CameraDetails.VideoDetails,
        audioDetails: CameraDetails.AudioDetails,
        streamPosition: StreamPosition,
        playbackRate: Int
    ): TfResult<String, ConnectionError> {
        return withContext(Dispatchers.IO) {
            executeNetworkCall {
                when (videoDetails) {
                    is CameraDetails.VideoDetails.Live -> {
                        createLiveStreamRequest(
                            recorder = recorder,
                            channelId = cameraId,
                            encoderId = videoDetails.encoderId,
                            framesType = getFrameTypes(playbackRate),
                            audioChannelId = audioDetails.audioChannelId
                        )
                    }

                    is CameraDetails.VideoDetails.Archive -> {
                        createArchiveStreamRequest(
                            recorder = recorder,
                            channelId = cameraId,
                            encoderId = videoDetails.encoderId,
                            framesType = getFrameTypes(playbackRate),
                            audioChannelId = audioDetails.audioChannelId,
                            streamPosition = streamPosition as StreamPosition.Archive,
                            playbackRate = playbackRate
                        )
                    }
                }
            }
        }
    }

    /**
     * Changes the playback rate of a stream that is already open, addressing it by the path that
     * the given repository holds.
     */
    override suspend fun modifyCameraStream(recorder: Recorder, playbackRate: Int, cameraStreamRepository: CameraStreamRepository) =
        withContext(Dispatchers.IO) {
            executeNetworkCall {
                // Works only with CameraStreamRepositoryImpl instances whose streamPath is set;
                // otherwise the cast or checkNotNull throws.
                val streamPath = checkNotNull((cameraStreamRepository as CameraStreamRepositoryImpl).streamPath) {
                    "No stream path"
                }

                // The frame type is recomputed from the new rate, so a rate change also updates
                // the requested frames.
                val response = SoapAction.ModifyArchiveStream(
                    streamUri = streamPath,
                    playbackRate = playbackRate,
                    framesType = getFrameTypes(playbackRate)
                ).let { action ->
                    val apiService = apiServiceManager.requireApiService(recorder)
                    apiService.callSoapAction(action.fullActionName, action.envelope)
                        .let { Persister().read(ModifyArchiveStreamResponse::class.java, it) }
                        .also { Log.d(logTag, "modifyCameraStream for playbackRate=$playbackRate on $recorder:\n$it") }
                }
                response.toDomain()
                Unit
            }
        }

    /**
     * Sends the action's full name and envelope through the recorder's service and parses the raw
     * XML reply into the channel details DTO.
     */
    private suspend fun getChannelDetailsResponse(recorder: Recorder, channelId: String): GetChannelDetailsResponse {
        return Persister().read(
            GetChannelDetailsResponse::class.java,
            SoapAction.GetChannelDetails(channelId).run {
                val apiService = apiServiceManager.requireApiService(recorder)
                apiService.callSoapAction(fullActionName, envelope)
            }
        ).also {
            Log.d(logTag, "getChannelDetailsResponse for channelId=$channelId on $recorder:\n$it")
        }
    }

    /**
     * Same request pattern as getChannelDetailsResponse, parsed as sector details.
     */
    private suspend fun getChannelSectorDetailsResponse(recorder: Recorder, channelId: String): GetChannelSectorDetailsResponse {
        return Persister().read(
            GetChannelSectorDetailsResponse::class.java,
            SoapAction.GetChannelSectorDetails(channelId).run {
                val apiService = apiServiceManager.requireApiService(recorder)
                apiService.callSoapAction(fullActionName, envelope)
            }
        ).also {
            Log.d(logTag, "getArchiveSectorDetailResponse for channelId=$channelId on $recorder:\n$it")
        }
    }

    private suspend fun createLiveStreamRequest(
        recorder: Recorder,
        channelId: String,
        encoderId: String,
        framesType: SoapAction.FramesType,
        audioChannelId: String
    ): String {
        return SoapAction.CreateLiveRequest(channelId, "qadp:text", encoderId, framesType, audioChannelId).run {
            val apiService = apiServiceManager.requireApiService(recorder)
            apiService.callSoapAction(fullActionName, envelope)
        }.let {
            Persister().read(CreateLiveRequestResponse::class.java, it).toDomain()
        }.also {
            Log.d(logTag, "createLiveStreamRequest for channelId=$channelId on $recorder:\n$it")
        }
    }

    /**
     * Like createLiveStreamRequest, but with its own fixed option string plus the start time and
     * playback rate needed for archive playback.
     */
    @Suppress("LongParameterList")
    private suspend fun createArchiveStreamRequest(
        recorder: Recorder,
        channelId: String,
        encoderId: String,
        framesType: SoapAction.FramesType,
        audioChannelId: String,
        streamPosition: StreamPosition.Archive,
        playbackRate: Int
    ): String {
        // The archive start time is the UTC date of the position, formatted by formatTimeArchive
        // for the SOAP request.
        val startTime = streamPosition.utcDate.formatTimeArchive()
        return SoapAction.CreateArchiveRequest(
            channelId,
            "qadp:noskip,text",
            encoderId,
            framesType,
            audioChannelId,
            startTime,
            playbackRate
        ).run {
            val apiService = apiServiceManager.requireApiService(recorder)
            apiService.callSoapAction(fullActionName, envelope)
        }.let {
            Persister().read(CreateArchiveRequestResponse::class.java, it).toDomain()
        }.also {
            Log.d(logTag, "createArchiveStreamRequest for channelId=$channelId on $recorder:\n$it")
        }
    }

    /**
     * Asks for record coverage of one channel and encoder between two dates, both formatted the
     * same way as the archive start time. It returns the inner response only when the SOAP body
     * carries no fault.
     */
    @Throws(IOException::class)
    private suspend fun getArchiveRecordCoverage(
        recorder: Recorder,
        channelId: String,
        encoderId: String,
        startDate: Date,
        endDate: Date
    ): GetRecordCoverageResponse.GetRecordCoverageBody.Response {
        val response = Persister().read(
            GetRecordCoverageResponse::class.java,
            SoapAction.GetRecordCoverage(channelId, encoderId, startDate.formatTimeArchive(), endDate.formatTimeArchive(), "7").run {
                val apiService = apiServiceManager.requireApiService(recorder)
                apiService.callSoapAction(fullActionName, envelope)
            }
        ).body.let { body ->
            val commonBody = body as CommonBodyResponse<GetRecordCoverageResponse.GetRecordCoverageBody.Response?>
            // A SOAP fault, or a body with neither fault nor response, becomes a synthetic HTTP
            // 500 whose message carries the cause.
            if (commonBody.fault != null) {
                throw HttpException(createHttpErrorResponse(500, "SOAP: ${commonBody.fault}"))
            }
            commonBody.response ?: throw HttpException(createHttpErrorResponse(500, "SOAP: no response"))
        }.also {
            Log.d(logTag, "getArchiveRecordCoverage for channelId=$channelId on $recorder:\n$it")
        }

        return response
    }

    /**
     * Returns success at once if a service is already stored, so repeated authenticate calls reuse
     * the connection. Otherwise it tries direct first, and only ConnectionError.HostNotAvailable
     * leads on to WebRTC. For example, if direct fails with HostNotAvailable and WebRTC succeeds,
     * the WebRTC service is stored and the result is success. Any other direct error is returned
     * unchanged, and WebRTC is not tried.
     */
    private suspend fun createApiServiceIfNeeded(recorder: Recorder): TfResult<Unit, ConnectionError> {
        if (apiServiceManager.getApiService(recorder) != null) {
            return TfResult.success(Unit)
        }

        Log.d(logTag, "Trying direct connection for $recorder")
        return recorderApiServiceFactory.createDirectRecorderApiService(recorder).flatMap { recorderApiService ->
            Log.d(logTag, "Direct connection available for $recorder")
            apiServiceManager.setApiService(recorder, recorderApiService)
            TfResult.success(Unit)
        }.flatMapFailure<ConnectionError, Unit> { connectionError ->
            Log.d(logTag, "Direct connection failed for $recorder $connectionError")
            if (connectionError !is ConnectionError.HostNotAvailable) {
                return@flatMapFailure TfResult.failure(connectionError)
            }

            Log.d(logTag, "Trying WebRTC connection for $recorder")
            recorderApiServiceFactory.createWebRtcRecorderApiService(recorder).flatMap { recorderApiService ->
                Log.d(logTag, "WebRTC connection available for $recorder")
                apiServiceManager.setApiService(recorder, recorderApiService)
                TfResult.success(Unit)
            }.flatMapFailure { webRtcConnectionError ->
                Log.d(logTag, "WebRTC connection failed for $recorder $webRtcConnectionError")
                // When WebRTC also fails, its own error is returned and the direct error is
                // dropped.
                TfResult.failure(webRtcConnectionError)
            }
        }
    }

    /**
     * Owns the services map; all access is synchronized on the map because callers run on IO
     * threads and from non-suspending methods.
     */
    private class RecorderApiServiceManager {
        private val recorderApiServiceMap = mutableMapOf<RecorderId, RecorderApiService>()

        /**
         * Throws IllegalArgumentException when no service is stored for the recorder id.
         */
        fun requireApiService(recorder: Recorder): RecorderApiService {
            return synchronized(recorderApiServiceMap) {
                requireNotNull(recorderApiServiceMap[recorder.id])
            }
        }

        fun getApiService(recorder: Recorder): RecorderApiService? {
            return synchronized(recorderApiServiceMap) {
                recorderApiServiceMap[recorder.id]
            }
        }

        /**
         * Passing null removes the entry and closes the removed service, if there was one; a
         * non-null service is stored under the recorder id, replacing any earlier entry.
         */
        fun setApiService(recorder: Recorder, apiService: RecorderApiService?) {
            synchronized(recorderApiServiceMap) {
                if (apiService != null) {
                    recorderApiServiceMap[recorder.id] = apiService
                } else {
                    recorderApiServiceMap.remove(recorder.id)?.close()
                }
            }
        }
    }
}
