/*
 * Receives string messages from the React Native side, decodes a type from the first argument and
 * the payload from the second with the shared Gson instance, and forwards the result to the
 * matching subject in NativeMessageEventBus. Page-title messages are also persisted through
 * UserPreferencesHelper before being published, and the cleanup message only clears the stored
 * notification. Playback messages fan out into one NativeSLMessage per channel, with timestamps
 * normalised to milliseconds by parseTimestamp. Page names pass through parsePageNameMessage and
 * parsePageName, which turn free text into a NativePageNames entry and fall back to NONE_MSG.
 */
package com.pelriza.searchlight.native_modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.UserAccessRights
import com.pelriza.searchlight.model.react.NotificationMessage
import com.pelriza.searchlight.model.react.TopologyMessage
import com.pelriza.searchlight.model.react.device.TopologyMessageDevice
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import timber.log.Timber

@ReactModule(name = "Message")
class Message(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Type strings are compared exactly and case-sensitively against the decoded type field; note
     * that the topology one starts with a lowercase letter.
     */
    companion object {
        const val RN_CLEANUP_PUSH_NOTIFICATION = "CleanupPushNotification"
        const val RN_MESSAGE_TYPE_SL_PLAYBACK = "SLPlayback"
        const val RN_MESSAGE_TYPE_PAGE_TITLE = "PageTitle"
        const val RN_MESSAGE_TYPE_NAVIGATE_TO_PAGE = "NavigateToPage"
        const val RN_MESSAGE_TYPE_RIGHTS = "UserAccessRight"
        const val RN_MESSAGE_TYPE_NOTIFICATION = "PushNotification"
        const val RN_MESSAGE_TYPE_CES_INFO = "CESInfo"
        const val RN_MESSAGE_TYPE_TOPOLOGY_MESSAGE = "topologyMessage"
    }

    override fun getName(): String {
        return "Message"
    }

    /**
     * The type argument is itself JSON, decoded to ReactNativeMessage, and only its type field
     * chooses the branch; messageFromRN is the payload handed to that branch.
     */
    @ReactMethod
    fun reactMessage(type: String?, messageFromRN: String?) {
        Timber.d("""Got the following message [$messageFromRN] of type: $type""")
        val rnMessage = TextTools.gson.fromJson(type, ReactNativeMessage::class.java)
        when (rnMessage.type) {
            RN_MESSAGE_TYPE_SL_PLAYBACK -> createSLMessage(messageFromRN)
            // Persists and publishes only the text after the last "} ", so "{...} Home" stores
            // "Home" and emits HOME_REACT_MSG.
            RN_MESSAGE_TYPE_PAGE_TITLE -> messageFromRN?.let {
                parsePageNameMessage(messageFromRN)?.let {
                    UserPreferencesHelper.persistLastRequestedSLPage(it, context)
                    NativeMessageEventBus.PAGE_CHANGE_BUS.onNext(parsePageName(it))
                } ?: run {
                    Timber.w("Unable to parse page name.")
                }
            } ?: run {
                Timber.w("Message from RN null.")
            }
            // Unlike PAGE_TITLE, the raw payload is matched as a whole and nothing is persisted.
            RN_MESSAGE_TYPE_NAVIGATE_TO_PAGE -> messageFromRN?.let {
                NativeMessageEventBus.PAGE_CHANGE_BUS.onNext(parsePageName(it))
            } ?: run {
                Timber.w("Message from RN null.")
            }
            RN_MESSAGE_TYPE_RIGHTS -> {
                val rights: UserAccessRights = TextTools.gson.fromJson(messageFromRN, UserAccessRights::class.java)
                NativeMessageEventBus.NAVIGATION_MENU_BUS.onNext(rights)
            }
            RN_MESSAGE_TYPE_NOTIFICATION -> {
                val message = TextTools.gson.fromJson(messageFromRN, NotificationMessage::class.java)
                Timber.d("""Parsed notification message: ${TextTools.gson.toJson(message)}""")
                // Only a non-null parse reaches NOTIFICATION_BUS; the debug log above runs either
                // way.
                message?.let {
                    NativeMessageEventBus.NOTIFICATION_BUS.onNext(message)
                }
            }
            // Clears the stored notification by persisting null; nothing is published.
            RN_CLEANUP_PUSH_NOTIFICATION -> {
                UserPreferencesHelper.persistNotification(null, context)
            }
            RN_MESSAGE_TYPE_CES_INFO -> {
                Timber.i("""Login message: $messageFromRN""")
                val info = TextTools.gson.fromJson(messageFromRN, CESDetails::class.java)
                NativeMessageEventBus.LOGIN_BUS.onNext(info)
            }
            RN_MESSAGE_TYPE_TOPOLOGY_MESSAGE -> {
                // Topology payloads come in two shapes, and which one is parsed depends on whether
                // the current server (looked up with the flag true) is direct; with no current
                // server the message is dropped without a log.
                val db = SLDatabase.getDatabase(context).serverDao().getCurrentServer(true)
                //is it a direct server?
                db?.let {
                    // Direct servers get the device-level TopologyMessageDevice on
                    // TOPOLOGY_DIRECT_BUS, and all others get TopologyMessage on TOPOLOGY_BUS.
                    if (db.isDirect()) {
                        val topologyMessage = TextTools.gson.fromJson(messageFromRN, TopologyMessageDevice::class.java)
                        Timber.d(topologyMessage.toString())
                        topologyMessage?.let {
                            NativeMessageEventBus.TOPOLOGY_DIRECT_BUS.onNext(topologyMessage)
                        } ?: run {
                            Timber.w("""Failed to parse Topology Message: $messageFromRN""")
                        }
                    } else {
                        val topologyMessage = TextTools.gson.fromJson(messageFromRN, TopologyMessage::class.java)
                        Timber.d(topologyMessage.toString())
                        topologyMessage?.let {
                            NativeMessageEventBus.TOPOLOGY_BUS.onNext(topologyMessage)
                        } ?: run {
                            Timber.w("""Failed to parse Topology Message: $messageFromRN""")
                        }
                    }
                }
            }
            else -> {
                Timber.w("""Unhandled message: [$messageFromRN], of type: $type""")
            }
        }
    }


    /**
     * Builds one NativeSLMessage per entry in channelsInfo, and each one shares the parent
     * message's fullScreenMode.
     */
    private fun createSLMessage(messageFromRN: String?) {
        val transactionDetailsMessage = TextTools.gson.fromJson(messageFromRN, TransactionDetailsMessage::class.java)
        val nativeMessages = ArrayList<NativeMessage>()

        transactionDetailsMessage?.let {
            it.channelsInfo?.forEach { it ->
                val timestamp = parseTimestamp(it.dateUTCMsecs)
                nativeMessages.add(NativeSLMessage(it.recorderId, it.localCameraId, timestamp, transactionDetailsMessage.fullScreenMode))
            }
        }

        // Emitted even when the payload or its channel list is null, in which case subscribers
        // receive an empty array.
        NativeMessageEventBus.BUS.onNext(nativeMessages.toTypedArray())
    }


    /* ONLY PARSE THE TIMESTAMP MESSAGE IF NEEDED */
    private fun parseTimestamp(stringTimestamp: String): String {
        // Normalises a numeric string to whole milliseconds, using ten integer digits as the
        // boundary between seconds and milliseconds; a non-numeric string throws
        // NumberFormatException.
        return when {
            stringTimestamp.contains(".") -> {
                //fractional timestamp, in sec or msec depending on its length
                val msecs = if (stringTimestamp.split(".")[0].length > 10) {
                    stringTimestamp.toDouble().toLong()
                } else {
                    (stringTimestamp.toDouble() * 1000).toLong()
                }
                msecs.toString()
            }
            // Integer strings longer than ten digits are returned unchanged, without checking that
            // they are numeric.
            stringTimestamp.length > 10 -> {
                //timestamp already in msec
                stringTimestamp
            }
            else -> {
                //timestamp in sec
                val msecs = (stringTimestamp.toLong() * 1000).toString()
                msecs
            }
        }
    }

    /**
     * Any text containing "Video Access" collapses to exactly that value so that parsePageName can
     * match it; all other text passes through unchanged.
     */
    private fun parseMessageFromReact(msgFromReact: String): String {
        return if (msgFromReact.contains(NativePageNames.COMMAND_VIDEO_ACCESS_MSG.value)) {
            NativePageNames.COMMAND_VIDEO_ACCESS_MSG.value
        } else {
            msgFromReact
        }
    }

    private fun parsePageNameMessage(messageFromRN: String?): String? {
        return messageFromRN?.let {
            //Keep only the text after the last "} " separator.
            val date = it.split("} ")
            date.lastOrNull()
        }
    }

    /**
     * Maps text to the entry whose value equals it exactly after parseMessageFromReact; unknown
     * text gives NONE_MSG.
     */
    private fun parsePageName(msgFromReact: String): NativePageNames {
        val message = parseMessageFromReact(msgFromReact)
        Timber.d("""Parsing - $message""")
        return when (message) {
            NativePageNames.LOGIN_MSG.value -> NativePageNames.LOGIN_MSG
            NativePageNames.HIDE_TOP_BAR_AND_MENU_MSG.value -> NativePageNames.HIDE_TOP_BAR_AND_MENU_MSG
            NativePageNames.COMMAND_VIDEO_ACCESS_MSG.value -> NativePageNames.COMMAND_VIDEO_ACCESS_MSG
            NativePageNames.TRANSACTION_REPORT_MSG.value -> NativePageNames.TRANSACTION_REPORT_MSG
            NativePageNames.OPERATIONS_AUDIT_MSG.value -> NativePageNames.OPERATIONS_AUDIT_MSG
            NativePageNames.SECURITY_AUDIT_MSG.value -> NativePageNames.SECURITY_AUDIT_MSG
            NativePageNames.BUSINESS_RULES_SUMMARY_MSG.value -> NativePageNames.BUSINESS_RULES_SUMMARY_MSG
            NativePageNames.BUSINESS_ANALYTICS_MSG.value -> NativePageNames.BUSINESS_ANALYTICS_MSG
            NativePageNames.NOTIFICATIONS_MSG.value -> NativePageNames.NOTIFICATIONS_MSG
            NativePageNames.HOME_REACT_MSG.value -> NativePageNames.HOME_REACT_MSG
            NativePageNames.BADGE_MSG.value -> NativePageNames.BADGE_MSG
            NativePageNames.SEARCHLIGHT_CLOUD_MSG.value -> NativePageNames.SEARCHLIGHT_CLOUD_MSG
            NativePageNames.HELP_MSG.value -> NativePageNames.HELP_MSG
            NativePageNames.COMING_SOON_MSG.value -> NativePageNames.COMING_SOON_MSG
            NativePageNames.USER_MISSING_LICENSE_MSG.value -> NativePageNames.USER_MISSING_LICENSE_MSG
            NativePageNames.LEGAL_MSG.value -> NativePageNames.LEGAL_MSG
            NativePageNames.MAPS_MSG.value -> NativePageNames.MAPS_MSG
            else -> {
                NativePageNames.NONE_MSG
            }
        }
    }
}
