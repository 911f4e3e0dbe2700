/*
 * Header and cookie names shared by both session-cookie interceptors.
 */
package com.pelriza.searchlight.data.network

const val WEB_ENCODING = "Encoding"
const val WEB_COOKIE = "Cookie"
const val WEB_SESSION_ID = "JSESSIONID"
const val WEB_VIDEO_SESSION_ID = "sessionId"
