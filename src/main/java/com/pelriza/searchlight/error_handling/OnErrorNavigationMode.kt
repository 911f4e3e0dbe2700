package com.pelriza.searchlight.error_handling

/**
 * Type of actions that will be taken when OK is pressed in alert dialog for occurred error.
 */
enum class OnErrorNavigationMode {
    /**
     * Applied when OK is pressed in the error dialog.
     */
    LOGOUT_WIPE,
    DO_NOTHING,
    ONE_STEP_BACK
}
