package com.pelriza.searchlight.error_handling

import com.pelriza.searchlight.enums.NegativeActionCode
import com.pelriza.searchlight.enums.NeutralActionCode
import com.pelriza.searchlight.enums.PositiveActionCode

/**
 * errorMessage must be a String or an Int string resource; anything else is shown as the unknown-error
 * text. The optional responses and action codes are used only by warning dialogs.
 */
data class ErrorMessageDisplayData(val errorCode: Int,
                                   val errorMessage: Any, // String or Int (string res)
                                   var errorTitle: String,
                                   val errorVisualisation: ErrorMessageDisplayType,
                                   val action: () -> Unit,
                                   val errorNavigationMode: OnErrorNavigationMode?,
                                   val positiveResponse: String? = null,
                                   val negativeText: String? = null,
                                   val neutralText: String? = null,
                                   val positiveActionCode: PositiveActionCode? = null,
                                   val negativeActionCode: NegativeActionCode? = null,
                                   val neutralActionCode: NeutralActionCode? = null
)
