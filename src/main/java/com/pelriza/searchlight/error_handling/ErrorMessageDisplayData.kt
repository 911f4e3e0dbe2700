package com.pelriza.searchlight.error_handling

import com.pelriza.searchlight.enums.NegativeActionCode
import com.pelriza.searchlight.enums.NeutralActionCode
import com.pelriza.searchlight.enums.PositiveActionCode

/**
 * message must be a String or an Int string resource; anything else is shown as the unknown-error
 * text. The optional responses and action codes are used only by warning dialogs.
 */
data class ErrorMessageDisplayData(val errorCode: Int,
                                   val message: Any, // String or Int (string res)
                                   var additionalMessage: String,
                                   val type: ErrorMessageDisplayType,
                                   val action: () -> Unit,
                                   val mode: OnErrorNavigationMode?,
                                   val positiveResponse: String? = null,
                                   val negativeResponse: String? = null,
                                   val neutralResponse: String? = null,
                                   val positiveActionCode: PositiveActionCode? = null,
                                   val negativeActionCode: NegativeActionCode? = null,
                                   val neutralActionCode: NeutralActionCode? = null
)
