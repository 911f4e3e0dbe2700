/*
 * Supplies an auth token on request; the result may be null.
 */
package com.pelriza.searchlight.data.api.ces

interface AuthTokenProvider {

    fun getAuthToken(): String?
}
