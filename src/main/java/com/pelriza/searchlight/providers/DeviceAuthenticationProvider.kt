package com.pelriza.searchlight.providers

import android.content.Context
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.webrtc.WebRTCConfig
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Device Authentication DataProvider
 *
 */
class DeviceAuthenticationProvider(val context: Context?) {

    /**
     * One builder is shared by every call from this provider and is tied to the context given at
     * construction, which may be null.
     */
    private val webserviceBuilder = WebserviceBuilder(context)

    /**
     * Retrieve security token via api call (callGetSecurityToken) or saved in the internal userprefs
     * @param deviceId device id
     * @param interceptorArgs interceptor arguments
     *
     */
    fun callOrRetrieveSecurityToken(deviceId: String, interceptorArgs: Map<String, Boolean> = emptyMap())
        : Observable<String> =
        context?.let { context ->
            val savedSamlToken = UserPreferencesHelper.retrieveSamlToken(deviceId, context)
            // An empty saved token counts as none, so the server is asked instead; a null context
            // also skips the saved lookup and goes straight to the server.
            if (savedSamlToken.isNotEmpty()) {
                // fromCallable emits the saved token only when subscribed, and as a single value,
                // matching the shape of the network call.
                Observable.fromCallable {
                    Timber.tag("DIRECT WEB_RTC").i("Using retrieved token??")
                    savedSamlToken
                }
            } else null
        } ?: callGetSecurityToken(deviceId, interceptorArgs)

    /**
     * Retrieve the Security/Saml Token from the server
     *
     * @param deviceId device id
     * @param interceptorArgs interceptor arguments
     * @return retrieved Security/Saml Token
     */
    fun callGetSecurityToken(deviceId: String, interceptorArgs: Map<String, Boolean>): Observable<String> {
        // A new API instance is requested on every call; the token request runs only after that
        // instance is emitted.
        val deviceAuthApi = webserviceBuilder.createDeviceAuthenticationApiInstance(interceptorArgs)
        return deviceAuthApi.flatMap { it.callGetSecurityToken(deviceId) }
    }

    /**
     * Authenticate user against device with security token
     *
     * @param interceptorArgs interceptor arguments
     * @param dvr dvr object to use for api call
     * @return response
     */
    fun callAuthenticateDevice(token: String, interceptorArgs: Map<String, Boolean> = emptyMap(), dvr : DVR?): Observable<Response<ResponseBody>> {

        Timber.d("callAuthenticateDevice ${interceptorArgs.entries}")

        // With no DVR, address and port are passed as null and the serial number falls back to
        // "0"; the same fallback is used for logout.
        val deviceAuthApi = webserviceBuilder.createDeviceAuthenticationApiInstance(interceptorArgs, dvrAddress = dvr?.address, dvrPort = dvr?.port, dvrId = dvr?.id ?: "0")
        // The authenticate call errors with a timeout if no response arrives within 2500 ms, so
        // callers must handle that error as well as HTTP failures.
        return deviceAuthApi.flatMap { it.callAuthenticateDevice(token).timeout(2500, TimeUnit.MILLISECONDS) }
    }

    /**
     * Get WebRTC configuration from the device
     *
     * @param interceptorArgs interceptor arguments
     * @return WebRTC configuration
     */
    fun callGetWebRTCConfiguration(interceptorArgs: Map<String, Boolean> = emptyMap()): Observable<WebRTCConfig> {
        val deviceAuthApi = webserviceBuilder.createDeviceAuthenticationApiInstance(interceptorArgs)
        return deviceAuthApi.flatMap { it.callGetWebRTCConfiguration() }
    }

    /**
     * Logout on recorder
     * @param interceptorArgs interceptor arguments
     * @return response
     */
    fun callLogoutOnRecorder(interceptorArgs: Map<String, Boolean> = emptyMap(), dvr : DVR?): Observable<Response<ResponseBody>> =
        webserviceBuilder.createDeviceAuthenticationApiInstance(interceptorArgs, dvrAddress = dvr?.address, dvrPort = dvr?.port, dvrId = dvr?.id ?: "0")
            .flatMap { it.callLogoutOnRecorder() }

    /**
     * Get recorder info page
     * @param interceptorArgs interceptor arguments
     * @return response
     */
    fun callGetPageInfo(interceptorArgs: Map<String, Boolean> = emptyMap()): Observable<Response<ResponseBody>> =
        webserviceBuilder.createDeviceAuthenticationApiInstance(interceptorArgs).flatMap { it.callGetInfoPage() }
}
