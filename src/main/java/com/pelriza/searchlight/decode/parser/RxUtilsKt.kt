/*
 * Lets any Observable apply RxUtils.doUntilFirstKeyFrame through compose, running action on the
 * first legacy key frame.
 */
@file:JvmName("RxUtilsKt")

package com.pelriza.searchlight.decode.parser

import io.reactivex.Observable
import io.reactivex.functions.Consumer

fun <T> Observable<T>.doUntilFirstKeyFrame(action: Consumer<T>): Observable<T> = compose(RxUtils.doUntilFirstKeyFrame(action))
