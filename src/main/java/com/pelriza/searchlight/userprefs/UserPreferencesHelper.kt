/*
 * Stores the app's user settings and session values in one private SharedPreferences file, through
 * a lazily created singleton. The companion object offers pairs of persist and retrieve functions,
 * each bound to a key constant. Simple values go through typed private helpers, and objects and
 * arrays are stored as JSON strings. Several display flags and the video fit type are also pushed
 * into shared BehaviorSubjects, so subscribers see new values as soon as they are saved. The text
 * overlay model lives in a StateFlow that writes each later value back to the same file.
 */
package com.pelriza.searchlight.userprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.extensions.arrayToArrayList
import com.pelriza.searchlight.menu.MenuItem
import com.pelriza.searchlight.model.CommandTile
import com.pelriza.searchlight.model.LegalTile
import com.pelriza.searchlight.model.react.FirebaseNotification
import com.pelriza.searchlight.model.resource.ResourceWrapper
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.webrtc.WebRTCConfig
import com.pelriza.searchlight.native_modules.NativePageNames
import com.pelriza.searchlight.preferences.TextOverlayPreferences
import com.pelriza.searchlight.util.json.gson
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import io.reactivex.subjects.BehaviorSubject
import java.util.Arrays
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.webrtc.PeerConnection
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor is private, so the companion's getInstance is the only way in, and every public
 * function calls it before reading or writing.
 */
class UserPreferencesHelper private constructor(context: Context) : TextOverlayPreferences {

    /**
     * Starts from the stored overlay model, or from a default Model when nothing is stored, and
     * every value after that is saved under KEY_TEXT_OVERLAY by the collector started in init.
     */
    override val textOverlayStateFlow: MutableStateFlow<TextOverlayPreferences.Model>
    /**
     * Assigned once in init, before the flow and collector that use it are set up.
     */
    private val prefs: SharedPreferences
    /**
     * Created on first access, inside init; the persisting collector runs here, so writes from the
     * overlay flow happen on the main dispatcher.
     */
    private val coroutineScope: CoroutineScope by lazy { MainScope() }

    init {
        // Using the application context keeps the singleton from holding onto a shorter-lived
        // context passed by a caller.
        prefs = context.applicationContext.getSharedPreferences(KEY_USER_PREFS, Context.MODE_PRIVATE)
        // A missing key yields null, and the elvis branch then falls back to a default Model, so
        // the flow never starts out empty.
        val initList = prefs.getString(KEY_TEXT_OVERLAY, null)?.let { str ->
            gson.fromJson(
                str, TextOverlayPreferences.Model::class.java
            )
        } ?: TextOverlayPreferences.Model()
        // Because a StateFlow drops a value equal to the current one, setting the same model again
        // causes no new write.
        textOverlayStateFlow = MutableStateFlow<TextOverlayPreferences.Model>(initList)

        // Persist every change after the initial value
        textOverlayStateFlow
            .drop(1)
            .onEach {
                // The edit block from core-ktx applies by default, so the in-memory value changes
                // at once and the disk write happens in the background.
                prefs.edit {
                    gson.toJson(it, TextOverlayPreferences.Model::class.java).let { json ->
                        putString(KEY_TEXT_OVERLAY, json)
                    }
                }
            }
            .launchIn(coroutineScope)
    }

    /**
     * Each persist helper opens its own edit, so two related values written one after the other
     * are saved in two separate applies.
     */
    private fun persistInt(value: Int, key: String) {
        prefs.edit {
            putInt(key, value)
        }
    }

    private fun retrieveInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    private fun persistLong(value: Long, key: String) {
        prefs.edit {
            putLong(key, value)
        }
    }

    private fun retrieveLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    /**
     * The value is narrowed to a 32-bit float before storage, so for example a speed of 0.1 reads
     * back as about 0.10000000149, while 2.0 comes back exactly.
     */
    private fun persistDouble(value: Double, key: String) {
        prefs.edit {
            putFloat(key, value.toFloat())
        }
    }

    /**
     * The default is a Float because the stored type is a float; the result is widened back to
     * Double for callers.
     */
    private fun retrieveDouble(key: String, defaultValue: Float): Double {
        return prefs.getFloat(key, defaultValue).toDouble()
    }

    private fun persistString(value: String, key: String) {
        prefs.edit {
            putString(key, value)
        }
    }

    /**
     * With an empty-string default, a missing key reads as "" rather than null, so callers must
     * test for emptiness and not only for null.
     */
    private fun retrieveString(key: String): String? {
        return prefs.getString(key, "")
    }

    /**
     * Its argument order is key then value, the reverse of the other persist helpers.
     */
    private fun persistBoolean(key: String, value: Boolean) {
        prefs.edit {
            putBoolean(key, value)
        }
    }

    /**
     * With no explicit default, a missing flag reads as false.
     */
    private fun retrieveBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    /**
     * Removing the key makes later string reads return the empty default again.
     */
    private fun removeKey(key: String) {
        prefs.edit {
            remove(key)
        }
    }

    /**
     * Holds the singleton, the key names, the shared subjects and every public accessor, so
     * callers use the class like a static utility.
     */
    companion object {
        private const val KEY_USER_PREFS = "KEY_USER_PREFS"
        private const val KEY_TEXT_OVERLAY = "KEY_TEXT_OVERLAY"
        private const val KEY_CURRENT_STREAM_QUALITY = "KEY_CURRENT_STREAM_QUALITY"
        private const val KEY_CURRENT_FF_STREAM_SPEED = "KEY_CURRENT_FF_STREAM_SPEED"
        private const val KEY_CURRENT_FR_STREAM_SPEED = "KEY_CURRENT_FR_STREAM_SPEED"
        private const val KEY_PTZ_CONTROL_TOKEN = "KEY_PTZ_CONTROL_TOKEN"
        private const val KEY_PTZ_CONTROL_MODE = "KEY_PTZ_CONTROL_MODE"
        private const val KEY_CURRENT_VIDEO_FIT_TYPE = "KEY_CURRENT_VIDEO_FIT_TYPE"
        /**
         * The stored key text differs from the constant's name; saved data lives under the text,
         * so changing the value orphans existing entries.
         */
        private const val KEY_GLOBAL_DVR = "KEY_CURRENT_DVR"
        private const val KEY_GLOBAL_DVRS = "KEY_GLOBAL_DVRS"
        private const val KEY_SINGLE_VIDEO_CELLS = "KEY_SINGLE_VIDEO_CELLS"
        private const val KEY_MAP_OF_DVR = "KEY_MAP_OF_DVR"
        private const val KEY_GRID = "KEY_GRID"
        private const val KEY_SAML_TOKEN = "KEY_SAML_TOKEN"
        private const val KEY_VIDEO_SESSION_ID = "KEY_VIDEO_SESSION_ID"
        private const val KEY_SESSION_ID = "KEY_SESSION_ID"
        private const val KEY_CURRENT_TAB = "KEY_CURRENT_TAB"
        private const val KEY_LAST_OPENED_GRID = "KEY_LAST_OPENED_GRID"
        private const val KEY_NODE_MAP = "KEY_NODE_MAP"
        private const val KEY_NODE_LEGAL_MAP = "KEY_NODE_LEGAL_MAP"
        private const val KEY_LAST_AVAILABLE_SPACE = "KEY_LAST_AVAILABLE_SPACE"
        private const val GRID_VIDEO_DISPLAY_TIME = "GRID_VIDEO_DISPLAY_TIME"
        private const val KEY_DISPLAY_VIDEO_INFO = "KEY_DISPLAY_VIDEO_INFO"
        private const val KEY_DISPLAY_TEXT_OVERLAY = "KEY_DISPLAY_TEXT_OVERLAY"
        private const val KEY_TOP_BAR_HEIGHT = "KEY_TOP_BAR_HEIGHT"

        private const val KEY_SELECTED_MENU_ITEM = "KEY_SELECTED_MENU_ITEM"
        private const val KEY_LAST_ICE_CONNECTION_STATE = "KEY_LAST_ICE_CONNECTION_STATE"
        private const val KEY_REMOTE_DESCRIPTION_SETUP_STATUS = "KEY_REMOTE_DESCRIPTION_SETUP_STATUS"
        private const val APP_FIRST_RUN = "APP_FIRST_RUN"
        private const val KEY_NOTIFICATION = "KEY_NOTIFICATION"
        private const val KEY_USER_NAME = "KEY_USER_NAME"
        private const val KEY_EULA = "KEY_EULA"

        /*
        Key to store the user name used on the login screen.
         */
        private const val KEY_USER_NAME_LOGIN = "KEY_USER_NAME_LOGIN"
        private const val KEY_DONT_BOTHER_METERED = "KEY_DONT_BOTHER_METERED"
        private const val KEY_UNMASK_PRIVACY_PATCHES = "KEY_UNMASK_PRIVACY_PATCHES"
        private const val KEY_METERED_CONN_WARNING_ALREADY_SHOWN = "KEY_METERED_CONN_WARNING_ALREADY_SHOWN"
        /**
         * These two key texts drop the KEY_ prefix used by most others, and the same rule applies:
         * existing data is found only under these exact strings.
         */
        private const val KEY_AUDIO_CHANNEL = "AUDIO_CHANNEL"
        private const val KEY_AUDIO_CHANNEL_CAMERA = "AUDIO_CHANNEL_CAMERA"

        private const val KEY_WEB_RTC_CONFIG = "KEY_WEB_RTC_CONFIG"
        private const val KEY_WEB_RTC_CAPABLE = "KEY_WEB_RTC_CAPABLE"

        private const val KEY_SECOND_GRID_CAMERA_DEVICES_LIST = "KEY_SECOND_GRID_CAMERA_DEVICES_LIST"
        private const val KEY_SECOND_GRID_LANDSCAPE_CAMERA_DEVICES_LIST = "KEY_SECOND_GRID_LANDSCAPE_CAMERA_DEVICES_LIST"
        private const val KEY_SECOND_GRID_FIXED_VIEWS = "KEY_SECOND_GRID_FIXED_VIEWS"
        private const val KEY_SECOND_GRID_LANDSCAPE_FIXED_VIEWS = "KEY_SECOND_GRID_LANDSCAPE_FIXED_VIEWS"

        private const val KEY_PUSH_NOT_SUPPORTED_WARNING_SHOWN = "KEY_PUSH_NOT_SUPPORTED_WARNING_SHOWN"
        private const val KEY_CURRENT_CES_LABEL = "KEY_CURRENT_CES_LABEL"
        /**
         * Prefix for the resource keys built by getPersistedResourcesWrapperKey, followed by the
         * two numbers of a stored coordinate pair.
         */
        private const val RES_ID = "RES_ID_"
        private const val KEY_LAST_SL_PAGE_REQUESTED = "KEY_LAST_SL_PAGE_REQUESTED"


        /**
         * Null until the first getInstance call, then reused for the life of the process.
         */
        private var instance: UserPreferencesHelper? = null
        /**
         * These subjects belong to the companion, not to an instance, so there is one of each per
         * process; each keeps its latest value and replays it to new subscribers.
         */
        private val labelsDisplaySource: BehaviorSubject<Boolean> = BehaviorSubject.create()
        private val videoInfoSource: BehaviorSubject<Boolean> = BehaviorSubject.create()
        private val textOverlaySource: BehaviorSubject<Boolean> = BehaviorSubject.create()
        private val bitrateDisplaySource: BehaviorSubject<Boolean> = BehaviorSubject.create()
        private val fitTypeSource: BehaviorSubject<VideoFitType> = BehaviorSubject.create()

        // Always built from the application context; the passed context is not used
        @Synchronized
        fun getInstance(context: Context?): UserPreferencesHelper {
            // Because of @Synchronized, concurrent first calls create a single instance; the
            // instance is built from MNApplication's context, so it fails if that is not yet
            // available.
            return instance ?: UserPreferencesHelper(MNApplication.applicationContext).also {
                instance = it
            }
        }

        /**
         * Saves the enum's toString form, which the retrieve side turns back with valueOf.
         */
        fun persistLastIceConnectionState(state: PeerConnection.IceConnectionState, context: Context?) {
            getInstance(context).persistString(state.toString(), KEY_LAST_ICE_CONNECTION_STATE)
        }

        /**
         * Returns null when nothing is stored; a stored text that is not a constant name makes
         * valueOf throw IllegalArgumentException.
         */
        fun retrieveLastIceConnectionState(context: Context?): PeerConnection.IceConnectionState? {
            val iceState = getInstance(context).retrieveString(KEY_LAST_ICE_CONNECTION_STATE)
            return if (iceState.isNullOrEmpty()) {
                null
            } else {
                PeerConnection.IceConnectionState.valueOf(iceState)
            }
        }

        /**
         * One flag per recorder: the id is appended to the key, and a null id becomes the literal
         * suffix "_null" through string templating.
         */
        fun persistRemoteDescriptionSetupStatus(setup: Boolean, recorderId: String?, context: Context?) {
            getInstance(context).persistBoolean("${KEY_REMOTE_DESCRIPTION_SETUP_STATUS}_$recorderId", setup)
        }

        /**
         * A recorder with no stored flag reads as false.
         */
        fun retrieveRemoteDescriptionSetupStatus(context: Context?, recorderId: String?): Boolean {
            return getInstance(context).retrieveBoolean("${KEY_REMOTE_DESCRIPTION_SETUP_STATUS}_$recorderId", false)
        }

        /**
         * Stored as JSON text from TextTools.gson, read back by retrieveNotification with the same
         * instance.
         */
        fun persistNotification(notification: FirebaseNotification?, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(notification), KEY_NOTIFICATION)
        }

        fun retrieveNotification(context: Context?): FirebaseNotification? {
            val json = getInstance(context).retrieveString(KEY_NOTIFICATION)
            // An absent key reads as an empty string, which maps to null here instead of being
            // handed to the parser.
            return if (json.isNullOrEmpty()) {
                null
            } else {
                TextTools.gson.fromJson(json, FirebaseNotification::class.java)
            }
        }

        private const val KEY_POSITION_TO_REFRESH = "POSITION_TO_REFRESH"

        fun persistPositionToRefresh(position: Int, context: Context?) {
            getInstance(context).persistInt(position, KEY_POSITION_TO_REFRESH)
        }

        fun retrievePositionToRefresh(context: Context?): Int {
            // -1 is returned when no position was saved, so callers can tell "none" apart from
            // position 0.
            return getInstance(context).retrieveInt(KEY_POSITION_TO_REFRESH, -1)
        }

        /**
         * Only ever writes false; together with the true default in retrieveIsFirstRun, the flag
         * reads true until this is first called.
         */
        fun persistIsFirstRun(context: Context?) {
            getInstance(context).persistBoolean(APP_FIRST_RUN, false)
        }

        fun retrieveIsFirstRun(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(APP_FIRST_RUN, true)
        }

        fun persistSessionID(sessionId: String, context: Context?) {
            getInstance(context).persistString(sessionId, KEY_SESSION_ID)
        }

        fun retrieveSessionID(context: Context?): String? {
            return getInstance(context).retrieveString(KEY_SESSION_ID)
        }

        /**
         * The token is stored per DVR id; with the default empty id the key ends in "_", which is
         * a key of its own, separate from any numbered DVR.
         */
        fun persistSamlToken(samlToken: String, dvrId: String = "", context: Context?) {
            // Only the token's length is logged, never its content.
            Timber.d("Persisting saml token for dvr with id: $dvrId, " + "token size: ${samlToken.length}")
            getInstance(context).persistString(samlToken, "${KEY_SAML_TOKEN}_${dvrId}")
        }

        /**
         * The id must match the one used when persisting, or the lookup lands on another key and
         * returns "".
         */
        fun retrieveSamlToken(dvrId: String, context: Context?): String {
            val retrieved = getInstance(context).retrieveString("${KEY_SAML_TOKEN}_${dvrId}")
            Timber.d("Retrieved SAML token of dvr with id $dvrId, " + "token size: ${retrieved?.length ?: "null!"}")
            // The elvis covers a null read; a missing key already comes back as "" from
            // retrieveString.
            return retrieved ?: ""
        }

        /**
         * As with the SAML token, the session id is keyed by appending the DVR id after an
         * underscore.
         */
        fun persistVideoSessionID(sessionId: String, dvrId: String = "", context: Context?) {
            Timber.d("Persisting video session id of dvr with id: $dvrId")
            getInstance(context).persistString(sessionId, "${KEY_VIDEO_SESSION_ID}_${dvrId}")
        }

        /**
         * The default id here builds the key with suffix "_0"; a value persisted with a different
         * id is not found.
         */
        fun retrieveVideoSessionID(context: Context?, dvrId: String = "0"): String? {
            Timber.d("Retrieving video session id, of dvr with id: $dvrId")
            return getInstance(context).retrieveString("${KEY_VIDEO_SESSION_ID}_${dvrId}")
        }

        /**
         * The cells are serialized as a JSON array; skipLog only suppresses the log line, not the
         * write.
         */
        fun persistSingleVideoCells(cells: Array<VideoGridCell>, context: Context?, skipLog: Boolean = false) {
            getInstance(context).persistString(TextTools.gson.toJson(cells), KEY_SINGLE_VIDEO_CELLS)
            if(skipLog.not()){
                Timber.i("Persisting SVD cameras: ${cells.size} ${cells.contentToString()}")
            }

        }

        /**
         * An absent or empty entry yields an empty array; otherwise the stored JSON is read a
         * second time and parsed.
         */
        fun retrieveSingleVideoCells(context: Context?): Array<VideoGridCell> {
            return if (getInstance(context).retrieveString(KEY_SINGLE_VIDEO_CELLS).isNullOrEmpty()) {
                arrayOf()
            } else {
                return TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_SINGLE_VIDEO_CELLS), Array<VideoGridCell>::class.java)
            }
        }

        /**
         * The list is written through toArray(), so it is stored as a JSON array, the same shape
         * that retrieveGrid parses back as Array<VideoGridCell>.
         */
        fun persistGrid(cells: ArrayList<VideoGridCell>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(cells.toArray()), KEY_GRID)
            Timber.i("Persisting FG cameras: ${cells.size} ${cells.toTypedArray().contentToString()}")
        }

        fun retrieveGrid(context: Context?): ArrayList<VideoGridCell> {
            // With no stored grid the parser gets an empty string, and whatever it returns in that
            // case is handled on the next line.
            val retrieveString = TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_GRID), Array<VideoGridCell>::class.java)
            // A null parse result becomes an empty list, so callers always get a mutable
            // ArrayList.
            return (retrieveString ?: arrayOf()).arrayToArrayList()
        }

        /**
         * The second-grid portrait list, fixed views and their landscape versions each have their
         * own key, so saving one layout never overwrites another.
         */
        fun persistSecondGridCameraDevicesList(cells: Array<VideoGridCell>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(cells), KEY_SECOND_GRID_CAMERA_DEVICES_LIST)
            Timber.i("Persisting SG cameras: ${cells.size} ${cells.contentToString()}")
        }

        /**
         * Both a null result and an empty parsed array come back as a new empty array.
         */
        fun retrieveSecondGridCameraDevicesList(context: Context?): Array<VideoGridCell> {
            val videoCells = TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_SECOND_GRID_CAMERA_DEVICES_LIST), Array<VideoGridCell>::class.java)
            return if (videoCells.isNullOrEmpty()) {
                arrayOf()
            } else {
                return videoCells
            }
        }

        /**
         * Written like the camera list, but under the fixed-views key.
         */
        fun persistSecondGridFixedViews(cells: Array<VideoGridCell>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(cells), KEY_SECOND_GRID_FIXED_VIEWS)
            Timber.i("Persisting SG Fixed cameras: ${cells.size} ${cells.contentToString()}")
        }

        /**
         * Same fallback as the camera list: null or empty yields an empty array.
         */
        fun retrieveSecondGridFixedViews(context: Context?): Array<VideoGridCell> {
            val videoCells = TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_SECOND_GRID_FIXED_VIEWS), Array<VideoGridCell>::class.java)
            return if (videoCells.isNullOrEmpty()) {
                arrayOf()
            } else {
                return videoCells
            }
        }

        // Landscape SG key
        fun persistSecondGridLandscapeCameraDevicesList(cells: Array<VideoGridCell>, context: Context?) {
            // Uses the landscape key, so portrait and landscape camera lists are kept apart.
            getInstance(context).persistString(TextTools.gson.toJson(cells), KEY_SECOND_GRID_LANDSCAPE_CAMERA_DEVICES_LIST)
            Timber.i("Persisting SG Landscape cameras: ${cells.size} ${cells.contentToString()}")
        }

        /**
         * Null or empty parse results give an empty array, as in the portrait version.
         */
        fun retrieveSecondGridLandscapeCameraDevicesList(context: Context?): Array<VideoGridCell> {
            val videoCells = TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_SECOND_GRID_LANDSCAPE_CAMERA_DEVICES_LIST), Array<VideoGridCell>::class.java)
            return if (videoCells.isNullOrEmpty()) arrayOf()
            else videoCells
        }

        /**
         * The landscape fixed views use their own key, separate from the portrait fixed views.
         */
        fun persistSecondGridLandscapeFixedViews(cells: Array<VideoGridCell>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(cells), KEY_SECOND_GRID_LANDSCAPE_FIXED_VIEWS)
            Timber.i("Persisting SG Fixed Landscape cameras: ${cells.size} ${cells.contentToString()}")
        }

        /**
         * Null or empty parse results again become an empty array.
         */
        fun retrieveSecondGridLandscapeFixedViews(context: Context?): Array<VideoGridCell> {
            val videoCells = TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_SECOND_GRID_LANDSCAPE_FIXED_VIEWS), Array<VideoGridCell>::class.java)
            return if (videoCells.isNullOrEmpty()) arrayOf()
            else videoCells
        }

        /**
         * The storage key comes from getPersistedResourcesWrapperKey with both flags false, so it
         * depends on the current depth and stored coordinate pair.
         */
        fun persistCurrentCommandResources(wrappers: Array<ResourceWrapper>, context: Context?) {
            Timber.d("persist current")
            getInstance(context).persistString(TextTools.gson.toJson(wrappers), getPersistedResourcesWrapperKey(false, false))
        }

        /**
         * Uses the same key derivation as the persist side, so a read finds the last write only
         * while depth and the coordinate map are unchanged in between.
         */
        fun retrieveCurrentCommandResources(context: Context?): Array<ResourceWrapper>? {
            Timber.d("go back")
            val string = getInstance(context).retrieveString(getPersistedResourcesWrapperKey(false, false)).run {
                // A stored literal "null" is turned into a real null before parsing.
                if (this == "null") {
                    null
                } else {
                    this
                }
            }
            // Unlike most readers here, a null parse result is passed straight back to the caller.
            return TextTools.gson.fromJson(string, Array<ResourceWrapper>::class.java)
        }

        /**
         * Builds the resource key from the coordinate pair stored at the current depth, moving
         * depth first when a list request is flagged.
         */
        private fun getPersistedResourcesWrapperKey(isGoBack: Boolean, isListRequest: Boolean): String {
            // On the first call the map is empty, so the entry at the current depth is set to (0,
            // 0); from depth 0 the key is then "RES_ID_00".
            if (arrayOfCoordinates.size == 0) {
                arrayOfCoordinates[depth] = Pair(0, 0)
            }
            // When isListRequest is false, as in both callers here, depth and the map are left as
            // they are and only the key is read.
            if (isListRequest) {
                if (isGoBack) {
                    if (depth > 0) depth--
                    if (depth == 0) position = 0
                } else {
                    // The pre-increment runs first, so from depth 0 with position 3 the entry
                    // stored is at 1 as (1, 3), and the key becomes "RES_ID_13".
                    arrayOfCoordinates[++depth] = Pair(depth, position)
                }
            }
            // The two numbers are joined with no separator between them.
            val resKey = "$RES_ID${arrayOfCoordinates[depth]?.first}${arrayOfCoordinates[depth]?.second}"
            Timber.d("RES_ID: %s", resKey)
            return resKey
        }

        /**
         * Shared navigation state for resource keys; going back never takes it below 0.
         */
        private var depth = 0
        /**
         * Public and set from outside; its value is captured into the coordinate pair when a
         * deeper level is entered.
         */
        var position = 0
        /**
         * Maps each depth to the pair used to build that level's resource key.
         */
        private val arrayOfCoordinates = HashMap<Int, Pair<Int, Int>>()

        fun persistGlobalDVR(dvr: DVR, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(dvr), KEY_GLOBAL_DVR)
        }

        /**
         * With nothing stored, a fresh DVR() is returned instead of null.
         */
        fun retrieveGlobalDVR(context: Context?): DVR {
            return if (getInstance(context).retrieveString(KEY_GLOBAL_DVR).isNullOrEmpty()) {
                DVR()
            } else {
                return TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_GLOBAL_DVR), DVR::class.java)
            }
        }

        /**
         * The whole array is logged with contentDeepToString before it is written as JSON.
         */
        fun persistGlobalDVRs(dvrs: Array<DVR>, context: Context?) {
            Timber.d("Persisting Global DVRs:\n" + dvrs.contentDeepToString())
            getInstance(context).persistString(TextTools.gson.toJson(dvrs), KEY_GLOBAL_DVRS)
        }

        /**
         * A null parse result becomes an empty array.
         */
        fun retrieveGlobalDVRs(context: Context?): Array<DVR> {
            return TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_GLOBAL_DVRS), Array<DVR>::class.java) ?: emptyArray()
        }

        /**
         * Stored as a plain JSON array of DVR objects under KEY_MAP_OF_DVR.
         */
        fun persistDVRMap(dvrMap: Array<DVR>, context: Context?) {
            Timber.d("Persisting DVR map:\n" + Arrays.toString(dvrMap))
            getInstance(context).persistString(TextTools.gson.toJson(dvrMap), KEY_MAP_OF_DVR)
        }

        /**
         * A null parse result becomes an empty array, and the array is logged before it is
         * returned.
         */
        fun retrieveDVRMap(context: Context?): Array<DVR> {
            val dvrMap = (TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_MAP_OF_DVR), Array<DVR>::class.java) ?: emptyArray()).also {
                Timber.d("Retrieved DVR map: " + Arrays.toString(it))
            }
            return dvrMap
        }

        fun persistCurrentTab(position: Int, context: Context?) {
            getInstance(context).persistInt(position, KEY_CURRENT_TAB)
        }

        fun retrieveCurrentTab(context: Context?): Int {
            // Tab index 2 is returned when no tab was ever saved.
            return getInstance(context).retrieveInt(KEY_CURRENT_TAB, 2)
        }

        /**
         * The command tiles are saved as one JSON array; wipeNodeMap removes them.
         */
        fun persistNodeMap(map: Array<CommandTile>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(map), KEY_NODE_MAP)
        }

        /**
         * After removal, retrieveNodeMap reads an empty string for this key.
         */
        fun wipeNodeMap(context: Context?) {
            getInstance(context).removeKey(KEY_NODE_MAP)
        }

        /**
         * Unlike the grid readers, this one has no fallback, so a null parse result reaches the
         * caller.
         */
        fun retrieveNodeMap(context: Context?): Array<CommandTile>? {
            return TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_NODE_MAP), Array<CommandTile>::class.java)
        }

        /**
         * Stored as a JSON array under its own key, apart from the command tile map.
         */
        fun persistNodeLegalMap(map: Array<LegalTile>, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(map), KEY_NODE_LEGAL_MAP)
        }

        fun retrieveNodeLegalMap(context: Context?): Array<LegalTile>? {
            return TextTools.gson.fromJson(getInstance(context).retrieveString(KEY_NODE_LEGAL_MAP), Array<LegalTile>::class.java)
        }

        /**
         * Stored as plain text, not JSON.
         */
        fun persistPTZControlToken(ptzControlToken: String, context: Context?) {
            getInstance(context).persistString(ptzControlToken, KEY_PTZ_CONTROL_TOKEN)
        }

        /**
         * A missing token yields "".
         */
        fun retrievePTZControlToken(context: Context?): String {
            return getInstance(context).retrieveString(KEY_PTZ_CONTROL_TOKEN) ?: ""
        }

        /**
         * The fast forward and fast rewind speeds are stored separately, each as a float.
         */
        fun persistCurrentFastForwardStreamSpeed(speed: Double, context: Context?) {
            getInstance(context).persistDouble(speed, KEY_CURRENT_FF_STREAM_SPEED)
        }

        fun retrieveCurrentFastForwardStreamSpeed(context: Context?): Double {
            // Both speed readers default to 1.0 when nothing has been saved.
            return getInstance(context).retrieveDouble(KEY_CURRENT_FF_STREAM_SPEED, 1f)
        }

        fun persistCurrentFastRewindStreamSpeed(speed: Double, context: Context?) {
            getInstance(context).persistDouble(speed, KEY_CURRENT_FR_STREAM_SPEED)
        }

        fun retrieveCurrentFastRewindStreamSpeed(context: Context?): Double {
            return getInstance(context).retrieveDouble(KEY_CURRENT_FR_STREAM_SPEED, 1f)
        }

        /**
         * Quality is stored per channel by appending the channel id to the key, as the enum's
         * name.
         */
        fun persistCurrentStreamQuality(value: StreamQuality, channelId: String, context: Context?) {
            getInstance(context).persistString(value.name, "${KEY_CURRENT_STREAM_QUALITY}_$channelId")
        }

        fun retrieveCurrentStreamQuality(channelId: String, context: Context?): StreamQuality {
            val streamQuality = getInstance(context).retrieveString("${KEY_CURRENT_STREAM_QUALITY}_$channelId")
            // A missing or empty value falls back to HIGH; a stored name that is not a constant
            // makes valueOf throw.
            return StreamQuality.valueOf(streamQuality.takeIf { streamQuality.isNullOrEmpty().not() } ?: StreamQuality.HIGH.name)
        }

        /**
         * Stored as the enum name, which retrievePTZControlMode passes back to valueOf.
         */
        fun persistPTZControlMode(mode: PTZControlMode, context: Context?) {
            getInstance(context).persistString(mode.name, KEY_PTZ_CONTROL_MODE)
        }

        fun retrievePTZControlMode(context: Context?): PTZControlMode {
            val ptzControlMode = getInstance(context).retrieveString(KEY_PTZ_CONTROL_MODE)
            // An absent or empty value falls back to the constant named "GESTURES", which valueOf
            // requires to exist.
            return PTZControlMode.valueOf(ptzControlMode.takeIf { ptzControlMode.isNullOrEmpty().not() } ?: "GESTURES")
        }

        /**
         * After the write, the value is read back and pushed to labelsDisplaySource, so
         * subscribers see the stored flag.
         */
        fun persistGridVideoDisplayDateTime(displayDateTime: Boolean, context: Context?) {
            getInstance(context).persistBoolean(GRID_VIDEO_DISPLAY_TIME, displayDateTime)
            labelsDisplaySource.onNext(retrieveGridVideoDisplayDateTimeSimple(context))
        }

        /**
         * Re-emits the stored flag before returning, so each call also sends the current value to
         * existing subscribers.
         */
        fun retrieveGridVideoDisplayDateTime(context: Context?): BehaviorSubject<Boolean> {
            labelsDisplaySource.onNext(retrieveGridVideoDisplayDateTimeSimple(context))
            return labelsDisplaySource
        }

        /**
         * The date and time display defaults to true when never set.
         */
        fun retrieveGridVideoDisplayDateTimeSimple(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(GRID_VIDEO_DISPLAY_TIME, true)
        }

        /**
         * Writes the flag, then pushes the read-back value to videoInfoSource.
         */
        fun persistDisplayVideoInfo(displayVideoInfo: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_DISPLAY_VIDEO_INFO, displayVideoInfo)
            videoInfoSource.onNext(getInstance(context).retrieveBoolean(KEY_DISPLAY_VIDEO_INFO))
        }

        /**
         * Emits the stored value, false when never set, then returns the shared subject.
         */
        fun observeDisplayVideoInfo(context: Context?): BehaviorSubject<Boolean> {
            videoInfoSource.onNext(getInstance(context).retrieveBoolean((KEY_DISPLAY_VIDEO_INFO)))
            return videoInfoSource
        }

        /**
         * A plain read, with no emission to subscribers.
         */
        fun retrieveDisplayVideoInfo(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_DISPLAY_VIDEO_INFO)
        }

        /**
         * Seeds the subject from storage on each call, defaulting to false, then returns it.
         */
        fun observeDisplayTextOverlay(context: Context?): BehaviorSubject<Boolean> {
            textOverlaySource.onNext(getInstance(context).retrieveBoolean(KEY_DISPLAY_TEXT_OVERLAY))
            return textOverlaySource
        }

        /**
         * Writes the flag, then re-reads it and emits the result on textOverlaySource.
         */
        fun persistDisplayTextOverlay(enabled: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_DISPLAY_TEXT_OVERLAY, enabled)
            textOverlaySource.onNext(getInstance(context).retrieveBoolean(KEY_DISPLAY_TEXT_OVERLAY))
        }

        fun retrieveDisplayTextOverlay(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_DISPLAY_TEXT_OVERLAY)
        }

        /**
         * The name is always saved; doNotNotify only controls whether fitTypeSource hears about
         * the change.
         */
        fun persistCurrentVideoFitType(value: VideoFitType, context: Context?, doNotNotify: Boolean = false) {
            getInstance(context).persistString(value.name, KEY_CURRENT_VIDEO_FIT_TYPE)
            // Skipping the emission lets a caller store a fit type without subscribers reacting to
            // it.
            if (!doNotNotify) {
                fitTypeSource.onNext(value)
            }
        }

        /**
         * Emits the stored fit type, or ORIGINAL when none, before returning the subject, so every
         * call notifies existing subscribers.
         */
        fun retrieveCurrentVideoFitType(context: Context?): BehaviorSubject<VideoFitType> {
            val videoFitType = getInstance(context).retrieveString(KEY_CURRENT_VIDEO_FIT_TYPE)
            Timber.i("Retrieved fit type: $videoFitType")
            // An unknown stored name makes VideoFitType.valueOf throw instead of falling back.
            val finalFitType = videoFitType.takeIf { videoFitType.isNullOrEmpty().not() }?.let { VideoFitType.valueOf(it) } ?: VideoFitType.ORIGINAL

            Timber.d("Final retrieved fit type: $finalFitType")
            fitTypeSource.onNext(finalFitType)

            return fitTypeSource
        }

        /**
         * Same decoding as retrieveCurrentVideoFitType, but it returns the value without emitting
         * to subscribers.
         */
        fun retrieveCurrentVideoFitTypeSimple(context: Context?): VideoFitType {
            val videoFitType = getInstance(context).retrieveString(KEY_CURRENT_VIDEO_FIT_TYPE)
            Timber.i("Retrieved fit type: $videoFitType")
            val finalFitType = videoFitType.takeIf { videoFitType.isNullOrEmpty().not() }?.let { VideoFitType.valueOf(it) } ?: VideoFitType.ORIGINAL

            Timber.d("Final retrieved fit type: $finalFitType")

            return finalFitType
        }

        /**
         * The config is saved as a single JSON object.
         */
        fun persistWebRTCConfig(webRTCConfig: WebRTCConfig, context: Context?) {
            getInstance(context).persistString(TextTools.gson.toJson(webRTCConfig), KEY_WEB_RTC_CONFIG)
        }

        /**
         * Both warnings only log; the read and parse still run, and getInstance does not depend on
         * the context.
         */
        fun retrieveWebRTCConfig(context: Context?): WebRTCConfig? {
            if (context == null) {
                Timber.w("Cannot retrieve Web RTC Config because the context is null!")
            }
            val json = getInstance(context).retrieveString(KEY_WEB_RTC_CONFIG)
            if (json == null) {
                Timber.w("json is null!")
            }
            // With no stored config the parser is given an empty string, and its result is
            // returned as it is.
            return TextTools.gson.fromJson(json, WebRTCConfig::class.java)
        }

        /**
         * A missing flag reads as false.
         */
        fun persistWebRTCCapable(capable: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_WEB_RTC_CAPABLE, capable)
        }

        fun retrieveWebRTCCapable(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_WEB_RTC_CAPABLE)
        }

        /**
         * This key is separate from the login-screen user name stored by storeUserName.
         */
        fun persistUserName(userName: String, context: Context?) {
            getInstance(context).persistString(userName, KEY_USER_NAME)
        }

        /**
         * Removes only KEY_USER_NAME; the login name under KEY_USER_NAME_LOGIN is cleared by
         * wipeUserNameForLogin.
         */
        fun wipeUserName(context: Context?) {
            getInstance(context).removeKey(KEY_USER_NAME)
        }

        fun wipeUserNameForLogin(context: Context?) {
            getInstance(context).removeKey(KEY_USER_NAME_LOGIN)
        }

        /**
         * The remember-me and fingerprint flags use literal key strings instead of companion
         * constants.
         */
        fun storeRememberMe(remember: Boolean, context: Context?) {
            getInstance(context).persistBoolean("KEY_REMEMBER_ME", remember)
        }

        fun storeFingerprint(remember: Boolean, context: Context?) {
            getInstance(context).persistBoolean("KEY_FINGERPRINT", remember)
        }

        /**
         * Defaults to false when never stored.
         */
        fun retrieveRememberMe(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean("KEY_REMEMBER_ME")
        }

        fun retrieveFingerprint(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean("KEY_FINGERPRINT")
        }

        /**
         * Writes the login-screen name, the same key that retrieveUserName reads.
         */
        fun storeUserName(store: String, context: Context?) {
            getInstance(context).persistString(store, KEY_USER_NAME_LOGIN)
        }

        /**
         * Written as plain text under a literal key; wipePassword removes it.
         */
        fun storePassword(store: String, context: Context?) {
            getInstance(context).persistString(store, "KEY_PASSWORD")
        }

        /**
         * Reads the login-screen key, not KEY_USER_NAME, and returns "" when nothing is stored.
         */
        fun retrieveUserName(context: Context?): String? {
            return getInstance(context).retrieveString(KEY_USER_NAME_LOGIN)
        }

        fun retrievePassword(context: Context?): String? {
            return getInstance(context).retrieveString("KEY_PASSWORD")
        }

        fun wipePassword(context: Context?) {
            getInstance(context).removeKey("KEY_PASSWORD")
        }

        /**
         * Stored as a raw int; retrieveLastOpenedGrid maps it back to a GridTypeEnum.
         */
        fun persistLastOpenedGrid(gridType: Int, context: Context?) {
            getInstance(context).persistInt(gridType, KEY_LAST_OPENED_GRID)
        }

        /**
         * When nothing is stored, 1 is passed to GridTypeEnum.intToEnum.
         */
        fun retrieveLastOpenedGrid(context: Context?): GridTypeEnum {
            val gridType = getInstance(context).retrieveInt(KEY_LAST_OPENED_GRID, 1)
            return GridTypeEnum.intToEnum(gridType)
        }

        /**
         * Like the other warning and privacy flags below, it reads as false until set.
         */
        fun persistDontBotherMeteredConnection(dontBotherMeteredConnection: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_DONT_BOTHER_METERED, dontBotherMeteredConnection)
        }

        fun retrieveDontBotherMeteredConnection(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_DONT_BOTHER_METERED)
        }

        /**
         * The unmask flag is a single global boolean, not kept per camera.
         */
        fun persistUnmaskPrivacyPatches(unmaskPrivacyPatches: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_UNMASK_PRIVACY_PATCHES, unmaskPrivacyPatches)
        }

        fun retrieveUnmaskPrivacyPatches(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_UNMASK_PRIVACY_PATCHES)
        }

        /**
         * Records whether the metered connection warning was already shown, with a false default.
         */
        fun persistMeteredConnWarningShown(warningShown: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_METERED_CONN_WARNING_ALREADY_SHOWN, warningShown)
        }

        fun retrieveMeteredConnWarningShown(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_METERED_CONN_WARNING_ALREADY_SHOWN)
        }

        /**
         * Stored through toString, which the retrieve side passes to valueOf.
         */
        fun persistSelectedMenuItem(itemCode: MenuItem.MenuItemCode, context: Context?) {
            getInstance(context).persistString(itemCode.toString(), KEY_SELECTED_MENU_ITEM)
        }

        fun retrieveSelectedMenuItem(context: Context?): MenuItem.MenuItemCode {
            val decode = getInstance(context).retrieveString(KEY_SELECTED_MENU_ITEM)
            // Falls back to HOME when empty; a stored text matching no constant makes valueOf
            // throw.
            return MenuItem.MenuItemCode.valueOf(decode.takeIf { decode.isNullOrEmpty().not() } ?: MenuItem.MenuItemCode.HOME.toString())
        }

        /**
         * Stored as plain text; a missing value reads back as "".
         */
        fun persistCurrentCESLabel(value: String, context: Context?) {
            getInstance(context).persistString(value, KEY_CURRENT_CES_LABEL)
        }

        fun retrieveCurrentCESLabel(context: Context?): String {
            return getInstance(context).retrieveString(KEY_CURRENT_CES_LABEL) ?: ""
        }

        /**
         * Three independent rights flags, each defaulting to false on read.
         */
        private const val KEY_SYSTEM_RIGHTS = "KEY_SYSTEM_RIGHTS"
        private const val KEY_LOGICAL_RIGHTS = "KEY_LOGICAL_RIGHTS"
        private const val KEY_PERSONAL_RIGHTS = "KEY_PERSONAL_RIGHTS"

        /**
         * Each rights setter writes only its own key; they are not saved together.
         */
        fun persistSystemRight(isEnabled: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_SYSTEM_RIGHTS, isEnabled)
        }

        fun persistLogicalRight(isEnabled: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_LOGICAL_RIGHTS, isEnabled)
        }

        fun persistPersonalRights(isEnabled: Boolean, context: Context?) {
            getInstance(context).persistBoolean(KEY_PERSONAL_RIGHTS, isEnabled)
        }

        fun retrieveSystemRights(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_SYSTEM_RIGHTS)
        }

        fun retrieveLogicalRights(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_LOGICAL_RIGHTS)
        }

        fun retrievePersonalRights(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_PERSONAL_RIGHTS)
        }

        /**
         * The flag is kept per address by appending it to the key, so each address has its own
         * record of whether the warning was shown.
         */
        fun persistPushNotSupportedWarningShown(cesAddress: String, pushNotSupportedWarningShown: Boolean, context: Context?) {
            getInstance(context).persistBoolean("${KEY_PUSH_NOT_SUPPORTED_WARNING_SHOWN}_$cesAddress", pushNotSupportedWarningShown)
        }

        fun retrievePushNotSupportedWarningShown(cesAddress: String, context: Context?): Boolean {
            return getInstance(context).retrieveBoolean("${KEY_PUSH_NOT_SUPPORTED_WARNING_SHOWN}_$cesAddress", false)
        }

        /**
         * Empty names and the two NativePageNames messages are ignored, so they never replace the
         * last real page stored.
         */
        fun persistLastRequestedSLPage(pageName: String, context: Context?) {
            // Filtering here keeps these messages out of storage, so the retrieve side normally
            // sees only real page names.
            if (pageName.isNotEmpty() && pageName != NativePageNames.HIDE_TOP_BAR_AND_MENU_MSG.value && pageName != NativePageNames.NONE_MSG.value) {
                Timber.d("Persisting last requested SL page name: $pageName")
                getInstance(context).persistString(pageName, KEY_LAST_SL_PAGE_REQUESTED)
            }
        }

        /**
         * Returns null for an empty value and also for the hide-top-bar message, as a second guard
         * on top of the write-side filter.
         */
        fun retrieveLastRequestedSLPage(context: Context?): String? {
            val retrieveString = getInstance(context).retrieveString(KEY_LAST_SL_PAGE_REQUESTED)
            return if (retrieveString.isNullOrEmpty() || retrieveString == NativePageNames.HIDE_TOP_BAR_AND_MENU_MSG.value) null else retrieveString
        }

        /**
         * A missing value reads as 0, and so does the top bar height below.
         */
        fun persistLastAvailableSpace(lastAvailableSpace: Int, context: Context?) {
            getInstance(context).persistInt(lastAvailableSpace, KEY_LAST_AVAILABLE_SPACE)
        }

        fun retrieveLastAvailableSpace(context: Context?): Int {
            return getInstance(context).retrieveInt(KEY_LAST_AVAILABLE_SPACE, 0)
        }

        fun persistTopBarHeight(topBarHeight: Int, context: Context?) {
            getInstance(context).persistInt(topBarHeight, KEY_TOP_BAR_HEIGHT)
        }

        fun retrieveTopBarHeight(context: Context?): Int {
            return getInstance(context).retrieveInt(KEY_TOP_BAR_HEIGHT, 0)
        }

        /**
         * Only one channel and camera pair is stored; a new call replaces both, and with the
         * default channelId the camera key becomes "".
         */
        fun persistAudioChannel(audioChannel: String, context: Context?, channelId: String = "") {
            Timber.d("Persisted Audio Channel: $audioChannel")
            // The channel and the camera id are written in two separate edits.
            getInstance(context).persistString(audioChannel, KEY_AUDIO_CHANNEL)
            getInstance(context).persistString(channelId, KEY_AUDIO_CHANNEL_CAMERA)
        }

        /** The saved audio channel, only for the camera it was saved for. */
        fun retrieveAudioChannel(context: Context?, channelId: String): String? {
            // For example, after persistAudioChannel("2", ctx, "camA"), asking with "camA" returns
            // "2" and asking with "camB" returns null.
            val retrieveAudioChannel = getInstance(context).retrieveString(KEY_AUDIO_CHANNEL)
                .takeIf { !it.isNullOrEmpty() && getInstance(context).retrieveString(KEY_AUDIO_CHANNEL_CAMERA) == channelId }
            Timber.d("Retrieved Audio Channel: $retrieveAudioChannel")
            return retrieveAudioChannel
        }

        /**
         * Defaults to false until persistFakeEulaAcceptance has run.
         */
        fun retrieveFakeEulaAcceptance(context: Context?): Boolean {
            return getInstance(context).retrieveBoolean(KEY_EULA)
        }

        /**
         * Can only set the flag to true; there is no call here that clears it again.
         */
        fun persistFakeEulaAcceptance(context: Context?) {
            getInstance(context).persistBoolean(KEY_EULA, true)
        }

    }
}
