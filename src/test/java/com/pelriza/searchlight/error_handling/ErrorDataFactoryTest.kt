/*
 * Checks how ErrorDataFactory.provide turns an exception into the data the UI shows: display type,
 * navigation mode, title, message, code and dialog actions. Retrofit HttpException statuses 401,
 * 403 and 500 each get their own display and navigation. Other statuses fall to a snack bar titled
 * with the exception's class name. A ksoap2 HttpResponseException keeps its server message for 401
 * only. Connection, timeout and unknown exceptions get fixed strings, and an exception carrying
 * the metered-connection warning becomes a warning dialog.
 */
package com.pelriza.searchlight.error_handling

import android.app.Application
import com.pelriza.searchlight.R
import com.pelriza.searchlight.enums.NeutralActionCode
import com.pelriza.searchlight.enums.PositiveActionCode
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.ksoap2.transport.HttpResponseException
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorDataFactoryTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds an HttpException from an error response with an empty body, so only the status code
     * varies between cases.
     */
    private fun rest(code: Int) = ErrorDataFactory.provide(HttpException(Response.error<Any>(code, "".toResponseBody())), context)

    @Test
    fun restStatusesPickDisplayAndNavigation() {
        assertEquals(ErrorMessageDisplayType.DIALOG to OnErrorNavigationMode.LOGOUT_WIPE, rest(401).let { it.errorVisualisation to it.errorNavigationMode })
        assertEquals(ErrorMessageDisplayType.DIALOG to OnErrorNavigationMode.DO_NOTHING, rest(403).let { it.errorVisualisation to it.errorNavigationMode })
        // A 500 shows a toast and sets no navigation mode at all.
        assertEquals(ErrorMessageDisplayType.TOAST to null, rest(500).let { it.errorVisualisation to it.errorNavigationMode })
        val other = rest(418)
        assertEquals(ErrorMessageDisplayType.SNACK_BAR, other.errorVisualisation)
        // Unlisted statuses use the exception's class name as the title and keep the status as
        // errorCode; 418 is the example.
        assertEquals(HttpException::class.java.name, other.errorTitle)
        assertEquals(418, other.errorCode)
    }

    @Test
    fun soapStatusesKeepTheServerMessageOnlyWhenListed() {
        val unauthorized = ErrorDataFactory.provide(HttpResponseException("denied", 401), context)
        assertEquals("denied", unauthorized.errorMessage)
        assertEquals(OnErrorNavigationMode.LOGOUT_WIPE, unauthorized.errorNavigationMode)
        val forbidden = ErrorDataFactory.provide(HttpResponseException("denied", 403), context)
        // For 403 the server text is dropped, and the title becomes the class name.
        assertEquals("", forbidden.errorMessage)
        assertEquals(HttpResponseException::class.java.name, forbidden.errorTitle)
    }

    @Test
    fun exceptionTypesAndMeteredWarning() {
        assertEquals(ErrorMessageDisplayType.TOAST, ErrorDataFactory.provide(ConnectException("refused"), context).errorVisualisation)
        val timeout = ErrorDataFactory.provide(SocketTimeoutException(), context)
        assertEquals(context.getString(R.string.dashboard_timeout), timeout.errorTitle)
        val unknown = ErrorDataFactory.provide(IllegalStateException(), context)
        assertEquals(context.getString(R.string.error_an_error_occured), unknown.errorMessage)

        // The match is on message text: a plain Exception whose message is the metered-connection
        // string is treated as that warning.
        val metered = ErrorDataFactory.provide(Exception(context.getString(R.string.metered_connection_warning)), context)
        assertEquals(ErrorMessageDisplayType.WARNING_DIALOG, metered.errorVisualisation)
        assertEquals(context.getString(R.string.dont_bother_anymore), metered.neutralText)
        assertEquals(NeutralActionCode.DONT_BOTHER, metered.neutralActionCode)
        assertEquals(PositiveActionCode.BOTHER_METERED, metered.positiveActionCode)
    }
}
