/*
 * Turns exceptions from Retrofit, ksoap2, the platform's network stack and the app into
 * ErrorMessageDisplayData values that tell the UI how to show an error and what navigation should
 * follow. provide first checks for a metered-connection message, then dispatches on exception
 * type. It hands HTTP failures to per-protocol status-code tables. A separate entry point turns
 * stream connection failures into a toast. Nothing is stored between calls, so each call builds a
 * fresh value from its arguments alone.
 */
package com.pelriza.searchlight.error_handling

import android.content.Context
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.StreamConnectionError
import com.pelriza.searchlight.enums.NeutralActionCode
import com.pelriza.searchlight.enums.PositiveActionCode
import com.pelriza.searchlight.error_handling.exception.NoRecordCoverageException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import org.ksoap2.SoapFault
import org.ksoap2.transport.HttpResponseException
import retrofit2.HttpException

object ErrorDataFactory {

    /**
     * The message check comes before the type dispatch, so a matching message wins whatever the
     * throwable's class.
     */
    fun provide(error: Throwable, context: Context): ErrorMessageDisplayData {
        val handledErrorMessage = error.message
        // The comparison is against the localized resource text, so any throwable whose message
        // equals that exact string becomes a warning dialog with positive and neutral actions. A
        // throwable with a null message never matches.
        if (handledErrorMessage == context.getString(R.string.metered_connection_warning)) {
            return ErrorMessageDisplayData(
                errorCode = -1,
                errorMessage = handledErrorMessage,
                errorTitle = context.getString(R.string.metered_connection_warning_rationale),
                errorVisualisation = ErrorMessageDisplayType.WARNING_DIALOG,
                {},
                errorNavigationMode = OnErrorNavigationMode.DO_NOTHING,
                positiveActionCode = PositiveActionCode.BOTHER_METERED,
                positiveResponse = context.getString(R.string.ok),
                neutralText = context.getString(R.string.dont_bother_anymore),
                neutralActionCode = NeutralActionCode.DONT_BOTHER
            )
        }
        // Branches are tried in order and the first match wins. SocketTimeoutException is a
        // subclass of InterruptedIOException, so a socket timeout gets the dashboard timeout
        // dialog. Non-HTTP branches use -1 as the error code. Any type not listed falls to the
        // last branch, which shows the generic error text with the exception's class name as the
        // title.
        return when (error) {
            is HttpException -> getByErrorCodeRest(error)
            is HttpResponseException -> getByErrorCodeSoap(error)
            is ConnectException -> ErrorMessageDisplayData(errorCode = -1, errorMessage = error.message!!, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.TOAST, {}, errorNavigationMode = null)
            is SoapFault -> ErrorMessageDisplayData(errorCode = -1, errorMessage = error.faultstring, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.TOAST, {}, errorNavigationMode = null)
            is InterruptedIOException -> ErrorMessageDisplayData(errorCode = -1, errorMessage = "", errorTitle = context.getString(R.string.dashboard_timeout), errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = null)
            is UnknownHostException -> ErrorMessageDisplayData(errorCode = -1, errorMessage = "", errorTitle = context.getString(R.string.login_unknown_host_exception), errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = null)
            is SSLPeerUnverifiedException -> ErrorMessageDisplayData(errorCode = -1, errorMessage = context.getString(R.string.ssl_hostname_unverified), errorTitle = error.message ?: "", errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = OnErrorNavigationMode.ONE_STEP_BACK)
            is NoRecordCoverageException -> ErrorMessageDisplayData(errorCode = -1, errorMessage = context.getString(R.string.record_coverage_title), errorTitle = context.getString(R.string.record_coverage_message), errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = null)
            else -> ErrorMessageDisplayData(errorCode = -1, errorMessage = context.getString(R.string.error_an_error_occured), errorTitle = error.javaClass.name, errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = null)
        }
    }

    /**
     * Maps ksoap2 HTTP status codes to display data. For example, 401 gives a dialog with
     * LOGOUT_WIPE navigation, while 403 has no entry here and falls to the last branch: a snack
     * bar with an empty message and the class name as the title.
     */
    private fun getByErrorCodeSoap(error: HttpResponseException) : ErrorMessageDisplayData {
        // A null or empty message becomes an empty string, so the listed codes always get a
        // non-null errorMessage.
        val message = if(error.message != null && error.message!!.isNotEmpty()) error.message!! else ""

        // Only 400, 401, 404 and 500 carry the server message. Every other code, including 403 and
        // 405, drops it.
        return when (error.statusCode) {
            400 -> ErrorMessageDisplayData(errorCode = error.statusCode, errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = null)
            401 -> ErrorMessageDisplayData(errorCode = error.statusCode, errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = OnErrorNavigationMode.LOGOUT_WIPE)
            404 -> ErrorMessageDisplayData(errorCode = error.statusCode, errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = OnErrorNavigationMode.DO_NOTHING)
            500 -> ErrorMessageDisplayData(errorCode = error.statusCode, errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.TOAST, {}, errorNavigationMode = null)
            else -> ErrorMessageDisplayData(errorCode = error.statusCode, errorMessage = "", errorTitle = error.javaClass.name, errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = null)
        }
    }

    /**
     * Same scheme for Retrofit failures, keyed by error.code(). Here message() is Retrofit's HTTP
     * status message, not the exception text.
     */
    private fun getByErrorCodeRest(error: HttpException): ErrorMessageDisplayData {
        val message = error.message()
        // This table also handles 403 as a dialog and 405 as a snack bar, both with DO_NOTHING.
        // Any other code, such as 502, gets the snack bar fallback with the class name as the
        // title.
        return when (error.code()) {
            400 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = null)
            401 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = OnErrorNavigationMode.LOGOUT_WIPE)
            500 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.TOAST, {}, errorNavigationMode = null)
            403 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.DIALOG, {}, errorNavigationMode = OnErrorNavigationMode.DO_NOTHING)
            404 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = OnErrorNavigationMode.DO_NOTHING)
            405 -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = message, errorTitle = "", errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = OnErrorNavigationMode.DO_NOTHING)
            else -> ErrorMessageDisplayData(errorCode = error.code(), errorMessage = "", errorTitle = error.javaClass.name, errorVisualisation = ErrorMessageDisplayType.SNACK_BAR, {}, errorNavigationMode = null)
        }
    }

    /**
     * Builds a camera-unavailable toast whose text names the failure cause.
     */
    fun provideStreamConnectionVisualisation(error: StreamConnectionError) : ErrorMessageDisplayData {
        // The label is an Int status code or a String, and string interpolation renders either
        // one. An HttpResponseException with status 503 gives "Camera is unavailable: 503", a
        // SocketTimeoutException gives "Camera is unavailable: Timeout", and anything else gives
        // "Unknown".
        val errorCode = if (error.throwable is HttpResponseException) (error.throwable as HttpResponseException).statusCode else if (error.throwable is SocketTimeoutException) "Timeout" else "Unknown"
        // The returned errorCode stays -1 even when an HTTP status was found, so the status
        // appears only in the message text.
        return ErrorMessageDisplayData(
            errorCode = -1,
            errorMessage = "Camera is unavailable: $errorCode",
            errorTitle = "",
            errorVisualisation = ErrorMessageDisplayType.TOAST,
            {},
            errorNavigationMode = OnErrorNavigationMode.DO_NOTHING
        )
    }

}
