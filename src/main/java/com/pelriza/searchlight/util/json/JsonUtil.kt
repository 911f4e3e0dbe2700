package com.pelriza.searchlight.util.json

import com.google.gson.Gson

/**
 * One shared Gson instance serves both helpers below.
 */
internal val gson = Gson()

/**
 * Convert receiver to json string.
 */
internal inline fun <reified T> T.toJson(): String = gson.toJson(this, T::class.java)

/**
 * Convert receiver to instance of [T].
 */
internal inline fun <reified T> String.fromJson(): T = gson.fromJson(this, T::class.java)

/**
 * The shared instance in function form; its JVM name keeps it apart from the property's getter.
 */
@JvmName("sharedGson")
fun getGson(): Gson = gson
