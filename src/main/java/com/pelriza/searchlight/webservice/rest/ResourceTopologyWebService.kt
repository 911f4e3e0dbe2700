package com.pelriza.searchlight.webservice.rest

import com.pelriza.searchlight.model.resource.ResourceWrapper

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * This interface is defines all the rest calls functions to be performed on the server.
 *
 * */

interface ResourceTopologyWebService {

    /**
     * Retrofit repeats resourceIds once per array element; recursionLevel sets how deep the
     * returned topology goes.
     */
    @GET("/Command/rest/resources/resources")
    fun callResourceTopology(@Query("resourceIds") resourceIds: Array<Long>,
                             @Query("recursionLevel") recursionLevel: Int): Observable<Array<ResourceWrapper>>

}
