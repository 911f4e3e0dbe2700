package com.pelriza.searchlight.webservice.soap

/**interface defining the fallback re-authorization for device authentication
 */
interface DeviceServiceContract {

    /**
     * Called when normal device authorization fails, to retry through another route.
     */
    fun reAuthorizeFallback()
}
