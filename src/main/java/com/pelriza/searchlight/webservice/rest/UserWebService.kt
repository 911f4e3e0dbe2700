package com.pelriza.searchlight.webservice.rest

import com.pelriza.searchlight.model.user.Apps
import com.pelriza.searchlight.model.user.MemberView

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * This interface is defines all the rest calls functions to be performed on the server.
 *
 * */
interface UserWebService {

    /**
     * The username is substituted into the path, so Retrofit URL-encodes it as a path segment.
     */
    @GET("/Command/rest/users/{username}")
    fun callGetUser(@Path("username") username: String): Observable<MemberView>

    @GET("/Command/rest/apps")
    fun callGetApps(): Observable<Array<Apps>>

    @GET("/Command/info")
    fun callGetServerInfo(): Observable<String>

}
