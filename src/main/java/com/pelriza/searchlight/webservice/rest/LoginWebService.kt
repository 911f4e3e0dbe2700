/*
 * Declares the Retrofit calls for the login flow: sending an Authorization header to index.jsp,
 * validating an app id and answering its challenge on the identity endpoint, and posting a logout.
 * Each call returns the raw Response wrapped in an Observable, so callers check status codes and
 * read bodies themselves.
 */
package com.pelriza.searchlight.webservice.rest

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * This Interface is for making the login and logout requests to the server using Retrofit.
 * */

interface LoginWebService {

    @GET("/Command/index.jsp")
    fun callAuthenticateUser(@Header("Authorization") authorizationHeader: String): Observable<Response<ResponseBody>>

    @GET("/Command/tokens/identity?")
    fun callValidateApp(@Query("app_id") appId: String): Observable<Response<ResponseBody>>

    /**
     * This call differs from callValidateApp only by the added app_id_response query parameter.
     */
    @GET("/Command/tokens/identity?")
    fun callChallengeApp(@Query("app_id") appId: String, @Query("app_id_response") appIdResponse: String): Observable<Response<ResponseBody>>

    @POST("/Command/Logout")
    fun callLogout(): Observable<Response<ResponseBody>>
}
