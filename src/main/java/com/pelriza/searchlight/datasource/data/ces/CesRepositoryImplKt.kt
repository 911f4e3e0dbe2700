/*
 * Joins a server's IP address and port with a colon.
 */
@file:JvmName("CesRepositoryImplKt")

package com.pelriza.searchlight.datasource.data.ces

import com.pelriza.searchlight.model.user.Server

internal fun Server.getHost(): String = ipAddress + ":" + port
