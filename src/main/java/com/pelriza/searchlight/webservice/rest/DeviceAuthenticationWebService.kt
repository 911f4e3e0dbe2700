/*
 * Declares the Retrofit calls made against a recorder: fetching a security token for a device id,
 * reading its info page, posting a token to authenticate locally, logging out, and loading WebRTC
 * configuration from two paths. Each call returns a cold RxJava Observable, so no request is sent
 * until someone subscribes.
 */
package com.pelriza.searchlight.webservice.rest

import com.pelriza.searchlight.model.webrtc.WebRTCConfig

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * This interface is defines all the rest calls functions to be performed on the recorders.
 *
 * */
interface DeviceAuthenticationWebService {

    @GET("/Command/securityToken")
    fun callGetSecurityToken(@Query("deviceid") deviceId: String): Observable<String>

    @GET("/info")
    fun callGetInfoPage(): Observable<Response<ResponseBody>>

    @POST("/tokens/local")
    fun callAuthenticateDevice(@Body token: String): Observable<Response<ResponseBody>>

    @GET("/Logout")
    fun callLogoutOnRecorder(): Observable<Response<ResponseBody>>

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path,
     * while the other paths resolve against the host root.
     */
    @GET("api/webrtc/configuration")
    fun callGetWebRTCNGConfiguration(): Observable<WebRTCConfig>

    @GET("/Command/webrtc/configuration")
    fun callGetWebRTCConfiguration(): Observable<WebRTCConfig>
}
