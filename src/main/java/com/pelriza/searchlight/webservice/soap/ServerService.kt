/*
 * Sends SOAP requests to the selected server's ServerService endpoint over HTTPS using ksoap2.
 * call loads the selected server, builds a transport for it, and hands off to callSimple.
 * callSimple builds the request and envelope, adds the stored session as a JSESSIONID cookie,
 * installs the SSL socket factory and hostname verifier, runs the call, and turns the reply into a
 * string. ServerServiceEnum selects the method name, action, argument layout and response parsing
 * through exhaustive when expressions.
 */
package com.pelriza.searchlight.webservice.soap

import android.content.Context

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.providers.ServerProvider
import com.pelriza.searchlight.webservice.CMPHostnameVerifier
import com.pelriza.searchlight.webservice.WebserviceBuilder

import io.reactivex.Observable
import io.reactivex.exceptions.UndeliverableException

import java.io.InterruptedIOException

import javax.net.ssl.HttpsURLConnection

import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpsServiceConnectionSE
import org.ksoap2.transport.HttpsTransportSE

import timber.log.Timber

/**
 * This Class is for making SOAP WebService requests to the server.
 * */
class ServerService(private val context: Context) {

    /**
     * Supplies the SSL socket factory that callSimple installs on each transport.
     */
    private val builder: WebserviceBuilder = WebserviceBuilder(context)

    companion object {
        private const val serviceName = "ServerService"
        const val endpoint = "/Command/$serviceName"

        const val namespace = "http://system.management.pelriza.com/"

        const val methodGetParameterValue = "getParameterValue"

        // The SOAP action is the namespace followed directly by the method name.
        const val actionGetParameterValue = "$namespace$methodGetParameterValue"


    }

    /**
     * The request runs inside map, so it blocks whichever scheduler the subscriber uses. One
     * string is emitted for each server that getSelectedServer emits. A null port falls back to
     * 443, and the transport timeout is 10000 ms.
     */
    fun call(method: ServerServiceEnum, args: Array<String> = emptyArray()): Observable<String> {
        return getServer().map { server ->
            val transportSE = HttpsTransportSE(server.ipAddress, server.port?.toInt() ?: 443, endpoint, 10000).apply {
                // Makes ksoap2 keep requestDump and responseDump, which callSimple logs after the
                // call.
                debug = true
            }


            return@map callSimple(method, transportSE, args, server)
        }
    }

    private fun getServer(): Observable<Server> {
        val serverProvider = ServerProvider()
        val db = SLDatabase.getDatabase(context)
        return serverProvider.getSelectedServer(db)
    }

    /**
     * For GET_PARAMETER_VALUE, args must hold at least one element.
     */
    private fun callSimple(method: ServerServiceEnum, transportSE: HttpsTransportSE, args: Array<String>, server: Server): String {
        val request = prepareArgs(method, SoapObject(namespace, getMethod(method)), args)
        val envelope = prepareEnvelope(request)

        val headers: ArrayList<HeaderProperty> = ArrayList()
        val session: Session? = SLDatabase.getDatabase(context).loginDao().getSession()
        // With no stored session, the cookie becomes "JSESSIONID=" with an empty id.
        val cookie = session?.sessionId ?: ""

        Timber.d("Session id added to header")
        headers.add(HeaderProperty("Cookie", getSessionCookie(cookie)))

        (transportSE.serviceConnection as HttpsServiceConnectionSE).setSSLSocketFactory(
                builder.getSSLSocketFactory(address = server.ipAddress, port = server.port.toString()))
        // The hostname verifier is set on ksoap2's private connection field via reflection
        try {
            // Reads ksoap2's private connection field. If the lookup or the cast fails, the error
            // is only logged and the call goes ahead without CMPHostnameVerifier.
            val field = HttpsServiceConnectionSE::class.java.getDeclaredField("connection")
            field.isAccessible = true
            (field.get(transportSE.serviceConnection as HttpsServiceConnectionSE) as HttpsURLConnection).hostnameVerifier = CMPHostnameVerifier()
        } catch (e: Throwable) {
            Timber.d("Could not set host verifier: " + e.message)
        }

        Timber.d("Calling: ${transportSE.url}${getMethod(method)}")

        // If one of the two caught exceptions occurs, the method returns "" and the exception goes
        // to ErrorEventBus instead. Any other exception escapes map and reaches the subscriber as
        // onError.
        var response: String = ""
        try {
            transportSE.call(getAction(method), envelope, headers)
            Timber.i("Request dump: \n" + transportSE.requestDump)
            Timber.i("Response dump: \n" + transportSE.responseDump)
            // A SoapObject reply goes through parseResponse, any other reply is converted with
            // toString, and a null reply becomes "".
            response = if (envelope.response is SoapObject) {
                parseResponse(method, envelope.response as SoapObject)
            } else {
                envelope?.response?.toString() ?: ""
            }
        } catch (e: UndeliverableException) {
            ErrorEventBus.INSTANCE.onNext(e)
        } catch (e: InterruptedIOException) {
            ErrorEventBus.INSTANCE.onNext(e)
        }
        return response
    }

    private fun getMethod(method: ServerServiceEnum): String {
        return when (method) {
            ServerServiceEnum.GET_PARAMETER_VALUE -> methodGetParameterValue
        }
    }

    private fun getAction(method: ServerServiceEnum): String {
        return when (method) {
            ServerServiceEnum.GET_PARAMETER_VALUE -> actionGetParameterValue
        }
    }


    private fun getSessionCookie(sessionId: String): String {
        // For example, sessionId "abc" gives "JSESSIONID=abc".
        return String.format("JSESSIONID=$sessionId")
    }


    private fun prepareEnvelope(request: SoapObject): SoapSerializationEnvelope {
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER10)
        envelope.setOutputSoapObject(request)
        envelope.dotNet = true
        return envelope
    }

    private fun prepareArgs(method: ServerServiceEnum, request: SoapObject, args: Array<String>): SoapObject {
        return when (method) {
            // addProperty returns the same SoapObject, so the request itself is the result. With
            // empty args, args[0] throws ArrayIndexOutOfBoundsException, which callSimple does not
            // catch.
            ServerServiceEnum.GET_PARAMETER_VALUE -> request.addProperty(namespace, "parameterName", args[0])
        }
    }

    private fun parseResponse(method: ServerServiceEnum, response: SoapObject): String {
        return when (method) {
            ServerServiceEnum.GET_PARAMETER_VALUE -> {
                // The whole SoapObject's toString is returned; no single field is extracted.
                response.toString()
            }
        }


    }

    /**
     * Adding a constant needs a new branch in getMethod, getAction, prepareArgs and parseResponse,
     * because those when expressions are exhaustive and the compiler rejects a missing branch.
     */
    enum class ServerServiceEnum {
        GET_PARAMETER_VALUE
    }

}
