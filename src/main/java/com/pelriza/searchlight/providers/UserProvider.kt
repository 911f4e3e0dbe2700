package com.pelriza.searchlight.providers

import android.content.Context

import com.pelriza.searchlight.model.user.Apps
import com.pelriza.searchlight.model.user.MemberView
import com.pelriza.searchlight.webservice.WebserviceBuilder
import com.pelriza.searchlight.webservice.rest.UserWebService

import io.reactivex.Observable

/**
 * UserProvider class provides the callGetApps, callGetServerInfo, and callGetUser api calls
 *
 * @property context Context of application
 *
 */

class UserProvider(val context: Context?) {
    private val builder = WebserviceBuilder(context)

    /**
     * Method to create the user web service instance and make the callGetApps api call.
     *
     * @return Array of [Apps] that were in the response.
     *
     * @see [UserWebService.callGetApps]
     */
    fun callGetApps(): Observable<Array<Apps>?> {
        // A user API instance is built on every call, so each request gets whatever the builder
        // creates at subscription time.
        return builder.createUserApiInstance().flatMap { it.callGetApps() }
    }

    /**
     * Method to create the user web service instance and make the callGetServerInfo api call.
     *
     * @return String that represents the response.
     *
     * @see [UserWebService.callGetServerInfo]
     */
    fun callGetServerInfo(): Observable<String> {
        // Errors from building the instance or from the call both reach the subscriber through the
        // same stream.
        return builder.createUserApiInstance().flatMap { it.callGetServerInfo() }
    }

    /**
     * Method to create the user web service instance and make the callGetUser api call.
     *
     * @param username the user name.
     * @return [MemberView] that contains the details that were in the response.
     *
     * @see [UserWebService.callGetUser]
     */
    fun callGetUser(username: String): Observable<MemberView?> {
        // The username is passed through unchanged; no validation happens here.
        return builder.createUserApiInstance().flatMap { it.callGetUser(username) }
    }
}
