/*
 * Builds the app's file paths, display labels and websocket URL by plain string concatenation, and
 * rewrites raw server text into other forms: a session id taken from a cookie header, capability
 * dumps and cell XML turned into JSON by ordered text replacement, and cell JSON parsed through
 * one shared Gson instance. The directory helpers feed the file-path helpers, so thumbnails sit in
 * a per-DVR folder under the thumbnails folder of the app's files directory. The label helpers put
 * a string resource in front of a camera name cleaned up by the private alias parser.
 */
package com.pelriza.searchlight.utils

import android.content.Context
import android.os.Environment
import com.google.gson.Gson
import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.resource.cells.CellMetaData
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.util.json.getGson

class TextTools {

    companion object {
        const val EXPORT_FILES_ROOT = "/PelriZa"
        const val KEY_EMPTY_STRING = ""

        /**
         * Created once by getGson when the companion object initializes, then reused by
         * parseCellMetaData.
         */
        val gson: Gson

        init {
            gson = getGson()
        }

        /**
         * Transforms received cookie to Jsession value
         * @param setCookiesHeader - header containing the cookie
         * @return - Jessionid value
         */
        fun extractJSessionId(setCookiesHeader: String?): String {

            if (setCookiesHeader == null) {
                return KEY_EMPTY_STRING
            }

            // With no '=', indexOfFirst gives -1 and the increment makes the value start at index
            // 0. Example: "JSESSIONID=abc123; Path=/" gives "abc123".
            var indexId = setCookiesHeader.indexOfFirst { it.toString() == "=" }
            indexId++
            var indexIdEnd = setCookiesHeader.indexOfFirst { it.toString() == ";" }
            // A cookie without attributes has no ';' and the value runs to the end
            if (indexIdEnd == -1) {
                indexIdEnd = setCookiesHeader.length
            }

            return setCookiesHeader.substring(indexId, indexIdEnd)
        }

        fun provideThumbnailFilePath(context: Context?, fileName: String, dvr: DVR): String {
            // Example: with files directory F, DVR id 7 and name "cam1", the result is
            // F/thumbnails/7/cam1.jpg.
            return String.format(provideThumbnailsDirectory(dvr, context) + "/" + fileName + ".jpg")
        }

        fun provideScreenshotFilePath(context: Context?, fileName: String, timestamp: String): String {
            return String.format(provideScreenshotsDirectory(context) + "/scr_" + fileName + "_" + timestamp + ".jpg")
        }

        fun provideThumbnailsDirectoryWithoutDVR(context: Context?): String {
            return String.format("%s%s", context?.getFilesDir(), "/thumbnails/")
        }

        fun provideThumbnailsDirectory(dvr: DVR, context: Context?): String {
            return String.format("%s%s", context?.getFilesDir(), "/thumbnails/" + dvr.id)
        }

        fun provideScreenshotsDirectory(context: Context?): String {
            return String.format("%s%s", context?.getFilesDir(), "/screenshots")
        }

        fun provideLiveCameraLabel(label: String, context: Context?): String {
            return context?.getResources()?.getString(R.string.live_label) + " " + parseNameFromString(label)
        }

        fun provideArchiveCameraLabel(label: String, context: Context?): String {
            return context?.getResources()?.getString(R.string.rec_label) + " " + parseNameFromString(label)
        }

        fun provideCESWebSocketUrl(ipAddress: String?, port: String, sessionId: String): String {
            return "wss://" + ipAddress + ":" + port + "/Command/websocket?sessionId=" + sessionId
        }

        fun provideGeneralExportedFilesDirectory(): String {
            return String.format("%s%s", Environment.getExternalStorageDirectory(), "/Download")
        }

        fun provideGeneralFilesDirectory(context: Context): String {
            return String.format("%s%s", context.getFilesDir(), EXPORT_FILES_ROOT)
        }

        fun parseCellMetaData(json: String): CellMetaData {
            return gson.fromJson(json, CellMetaData::class.java)
        }

        fun provideLogFileName(): String {
            return "log.txt"
        }

        /**
         * Checks the alias of a Camera and returns it as
         * a User-friendly Camera Name
         * @param name - Camera's alias
         * @return - String containing the User-friendly label
         */
        private fun parseNameFromString(name: String): String {
            var name = name
            val tokens = name.split(" ")
            if (tokens.isNotEmpty()) {
                // Only the first two tokens are used: "<<ip_video>> 5" becomes "IP Camera 5",
                // "<<video>> 2" becomes "Camera 2", and any other alias comes back unchanged.
                if (tokens[0] == "<<ip_video>>") {
                    name = "IP Camera " + tokens[1]

                } else if (tokens[0] == "<<video>>") {
                    name = "Camera " + tokens[1]
                }
            } else {
                name = KEY_EMPTY_STRING
            }
            return name
        }

        /**
         * Transforms output string from Device Capabilities
         * to a valid JSON
         * @param input - output string from Device Capabilities
         * @param others - not used
         * @return a valid JSON
         */

        fun soapStrToJson(input: String, vararg others: String): String {
            var str = input
            // The order matters: the longer patterns that contain '=' or '; ' run first, because
            // the general '=' and '; ' rules further down would otherwise split them. Example:
            // "a=1; b=2" ends as a":"1", "b":"2.
            str = str.replace("=anyType{}; ", "\":[], \"")
            str = str.replace("=anyType{", "\": {\"")
            str = str.replace("anyType{", "{\"")
            str = str.replace("; };", "\"}, \"")
            str = str.replace("; }", "\"}")
            str = str.replace("=", "\":\"")
            str = str.replace("; ", "\", \"")
            str = str.replace(", \" }", "]")
            str = str.replace("{\"VideoDetails\": ", "[")
            str = str.replace("\" VideoDetails\": ", "")
            return str
        }

        fun parseCellMetaDataXMLToJSON(cellMetaData: String?): String? {
            var xml = cellMetaData
            // A null input stays null. Example: <cell id="3" name="x" /> becomes {"id":"3",
            // "name":"x"}, because the space before "/>" produces the ", "/>" pattern that the
            // last step closes.
            xml = xml?.replace("<?xml version=\"1.0\" encoding=\"utf-16\"?>", "")
            xml = xml?.replace("<channel ", "{\"")
            xml = xml?.replace("<cell ", "{\"")
            xml = xml?.replace("=\"", "\":\"")
            xml = xml?.replace("\" ", "\", \"")
            xml = xml?.replace(", \"/>", "}")
            return xml
        }
    }
}
