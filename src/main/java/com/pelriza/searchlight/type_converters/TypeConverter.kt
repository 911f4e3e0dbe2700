/*
 * Lets Room store Credentials as a JSON string column and read it back, using the Gson instance
 * shared from the json utility package.
 */
package com.pelriza.searchlight.type_converters

import com.google.gson.Gson
import com.pelriza.searchlight.model.user.Credentials
import com.pelriza.searchlight.util.json.gson as jsonGson

class TypeConverter {

    companion object {
        val gson: Gson = jsonGson
    }

    @androidx.room.TypeConverter
    fun credentialsToJsonString(credentials: Credentials?): String = gson.toJson(credentials)

    @androidx.room.TypeConverter
    fun jsonStringToCredentials(jsonString: String?): Credentials? = gson.fromJson(jsonString,
            Credentials::class.java)
}
