/*
 * Logs a throwable with a message at error level through Timber.
 */
package com.pelriza.searchlight.extensions

import timber.log.Timber

fun Throwable.log(message: String) = Timber.e(this,message)
