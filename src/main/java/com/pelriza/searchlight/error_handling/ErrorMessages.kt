package com.pelriza.searchlight.error_handling

/**
 * Class containing list of incoming message constants
 */
object ErrorMessages {

    // Errors in string form
    const val ptzTakeControlFailed = "PTZ_TAKE_CTRL_FAILED"
}
