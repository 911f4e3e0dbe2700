/*
 * Builds raw HTTP/1.1 request text for calls sent to a recorder over a data channel: a header
 * block, a blank line, then the body, ready to be encoded to bytes and sent as one message.
 */
package com.pelriza.searchlight.data.recorder.webrtc

private const val REQUEST_TIMEOUT = 10 // seconds

/**
 * Content-length counts UTF-8 bytes, not characters, so a body of "é" gives 2; the session id goes
 * into a JSESSIONID cookie.
 */
internal fun createAuthRequest(path: String, sessionId: String, content: String, host: String) =
    "POST $path HTTP/1.1\n" +
        "Cookie: JSESSIONID=$sessionId\n" +
        "Content-Type: text/plain; charset=utf-8\n" +
        "Content-length: ${content.encodeToByteArray().size}\n" +
        "Host: $host\n" +
        "\n" +
        content

internal fun createSoapRequest(path: String, videoSessionId: String, soapAction: String, content: String, host: String) =
    "POST $path HTTP/1.1\n" +
        "Content-Type: text/xml; charset=utf-8\n" +
        "SOAPAction: $soapAction\n" +
        "Content-length: ${content.encodeToByteArray().size}\n" +
        "Expect: 100-continue\n" +
        "Cookie: sessionId=$videoSessionId\n" +
        "Host: $host\n" +
        "\n" +
        content

/**
 * An empty body yields Content-length: 0, and the request asks the server to close the connection.
 */
internal fun createCloseRequest(path: String, videoSessionId: String, content: String, host: String) =
    "POST $path HTTP/1.1\n" +
        "Content-length: ${content.encodeToByteArray().size}\n" +
        "Connection: close\n" +
        "Cookie: sessionId=$videoSessionId\n" +
        "Host: $host\n" +
        "\n" +
        content

/**
 * With no body, the request ends right after the blank line.
 */
internal fun createPeerStreamRequest(streamUrl: String, host: String) =
    "GET $streamUrl HTTP/1.1\n" +
        "Connection: Keep-Alive\n" +
        "Keep-Alive: timeout=$REQUEST_TIMEOUT, max=1000\n" +
        "Host: $host\n" +
        "\n"
