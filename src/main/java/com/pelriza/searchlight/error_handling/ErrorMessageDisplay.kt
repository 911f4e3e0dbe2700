package com.pelriza.searchlight.error_handling

/**
 * Interface to be implemented by target that requires error messages to be shown
 */
interface ErrorMessageDisplay {
    /**
     * Implementations decide how to present errorData, typically by its type.
     */
    fun showError(errorData: ErrorMessageDisplayData)
}
