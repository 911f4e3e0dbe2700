/*
 * Names four ways an error can be shown: warning dialog, dialog, toast, snack bar.
 */
package com.pelriza.searchlight.error_handling

enum class ErrorMessageDisplayType {
    WARNING_DIALOG,
    DIALOG,
    TOAST,
    SNACK_BAR
}
