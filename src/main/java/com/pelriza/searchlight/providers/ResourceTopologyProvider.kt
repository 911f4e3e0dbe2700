package com.pelriza.searchlight.providers

import android.content.Context
import com.pelriza.searchlight.model.resource.ResourceWrapper
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.Observable

/**
 *
 * ResourceTopology DataProvider
 *
 */
class ResourceTopologyProvider(val context: Context?) {

    /**
     * Each call builds a fresh topology API instance from this builder and flat-maps into the
     * request.
     */
    private val builder = WebserviceBuilder(context)


    /**
     * Retrieve dvr resources according to the given DVR id's
     *
     * @param ids ids of dvr resources whose topologies will be retrieved
     * @param recursionLevel Determining how many levels (depth) from each of the selected resources to retrieve
     * @return list of dvr resources with channel details
     */
    fun callGetResources(ids: Array<Long>, recursionLevel: Int = 3): Observable<Array<ResourceWrapper>> =
        builder.createResourceTopologyApiInstance().flatMap { it.callResourceTopology(ids, recursionLevel) }

}
