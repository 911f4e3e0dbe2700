package com.pelriza.searchlight.data.api.recorder.soap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The action's body wrapped in a SOAP 1.1 envelope, ready to post to the recorder.
 */
val SoapAction.envelope: String
    get() = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
        "<soap:Body>$soapBody</soap:Body>" +
        "</soap:Envelope>"

/**
 * The SOAPAction header value: the namespace followed by the operation name.
 */
val SoapAction.fullActionName: String get() = "${SoapAction.NAMESPACE}$action"

/**
 * The recorder's archive time text, always in UTC, e.g. 2024-01-31T23:59:58.123Z. A formatter is
 * made per call, since SimpleDateFormat is not safe to share between threads.
 */
fun Date.formatTimeArchive(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(this)
