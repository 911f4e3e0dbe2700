/*
 * Drives DashboardActivity under Robolectric against HTTP servers started from the example config.
 * It plays the React side by calling the Message native module directly, then checks what the
 * activity stores, shows and emits. Every test first calls launch, or login, which launches and
 * then sends a CESInfo message, because launch sets the controller, React context and module that
 * send, text and pagesAsked use. settle polls a condition while draining the main looper, and
 * pause is settle bounded by time. Page requests are read back as PageChangeEvent entries in the
 * React context's emitted events.
 */
package com.pelriza.searchlight.dashboard

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.ReactApplication
import com.facebook.react.ReactFragment
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.dialog.ask_user_to_logout.UserLogoutDialog
import com.pelriza.searchlight.dialog.notifications.NotificationDialog
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.native_modules.Message
import com.pelriza.searchlight.relays.ScreenshotShareEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response
import servers.StandInConfig
import servers.StandIns
import java.io.File
import java.time.Duration

/**
 * The shell's jobs from the start: DashboardActivity launched, the React side played through the Message module,
 * the stand-in CES serving.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class DashboardJobsTest {

    /**
     * Read from disk for each test instance, and JUnit builds a new instance per test, so a test
     * that edits it before the servers start changes only its own run.
     */
    private val config = StandInConfig.load(File("stubs/servers/example-config.json"))
    /**
     * Started on first use, so config edits made before that use take effect; stop() reads it too,
     * so the servers are started and shut down in every test.
     */
    private val servers by lazy { StandIns.start(config) }
    private lateinit var controller: ActivityController<DashboardActivity>
    /**
     * A getter rather than a stored value, so after controller.recreate() it yields the new
     * activity instance.
     */
    private val activity get() = controller.get()
    private lateinit var react: ReactContext
    private lateinit var message: Message

    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup()
        val manager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        // The !! on the next line makes launch fail at once if no React context exists when this
        // call returns.
        manager.createReactContextInBackground()
        react = manager.currentReactContext!!
        // Looked up by its registered name; send goes through this module, so it must be set
        // before any message is sent.
        message = react.getNativeModule("Message") as Message
        // The activity's fragment is set asynchronously; the helpers below need it, so launch
        // waits for it for up to settle's 10 s.
        settle { activity.fragment != null }
    }

    @After
    fun stop() {
        // The activity goes first, while the servers can still answer anything its teardown sends.
        controller.destroy()
        servers.shutdown()
    }

    /**
     * Only the type goes into the header JSON; the body is passed unchanged and may be null, as
     * CleanupPushNotification uses it.
     */
    private fun send(type: String, body: String?) = message.reactMessage("""{"type":"$type"}""", body)

    /**
     * Returns at once if the condition already holds and never fails on timeout; callers assert
     * afterwards, so a condition still false after 10 s shows up as a failed assertion.
     */
    private fun settle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < deadline) {
            // Real sleeping lets background threads make progress; idling the main looper then
            // runs whatever they posted back to it.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets the app work for a while; a login re-measures the page 500 ms after it is done. */
    private fun pause(millis: Long) {
        // Measured on the wall clock, so pause(1000) is about twenty 50 ms rounds of settle.
        val end = System.currentTimeMillis() + millis
        settle { System.currentTimeMillis() >= end }
    }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    /**
     * Keeps emission order, so last() is the most recent page asked for; the payload is cast to
     * WritableNativeMap to read its PageName.
     */
    private fun pagesAsked() = react.emittedEvents.filter { it.first == "PageChangeEvent" }
        .map { (it.second as WritableNativeMap).getString("PageName") }

    private fun login() {
        launch()
        send("CESInfo", """{"session":"example-session-operator","url":"${servers.cesUrl}","username":"operator","name":"Stand-in CES","connection_type":"CesClassic"}""")
        // The header shows the user's name only after the CES answered, so this marks the login as
        // done; the pause after it outlasts the 500 ms re-measure.
        settle { text(R.id.headerUserName) == "Olivia Operator" }
        pause(1000)
    }

    @Test
    fun loginStoresTheServerAndFillsTheDrawerHeader() {
        login()
        assertEquals("Olivia Operator", text(R.id.headerUserName))
        assertEquals("Stand-in CES", text(R.id.headerServerName))
        assertEquals(servers.cesUrl.substringAfter("://"), text(R.id.headerServerAddress))
        val database = SLDatabase.getDatabase(activity)
        assertEquals("example-session-operator", database.loginDao().getSession()?.sessionId)
    }

    @Test
    fun anOlderServerLeavesSearchlightAndNotificationsOff() {
        // Set before login, whose first use of servers starts them, so the CES reports this
        // version.
        config.ces.version = "2.10.4.0"
        login()
        settle { !activity.requireViewById<View>(R.id.tabSearchlight).isEnabled }
        assertFalse(activity.requireViewById<View>(R.id.tabSearchlight).isEnabled)
    }

    @Test
    fun launchExtrasOfAnOutsideCesLogIn() {
        // No CESInfo message is sent here; the login comes only from these launch extras.
        launch(Intent().putExtra(SearchlightFragment.REACT_CES_URL, servers.cesUrl)
            .putExtra(SearchlightFragment.REACT_CES_SESSION_ID, "example-session-operator")
            .putExtra(SearchlightFragment.USERNAME, "operator")
            .putExtra(SearchlightFragment.ALARM_ID, "alarm-7"))
        settle { text(R.id.headerUserName) == "Olivia Operator" }
        assertEquals("Olivia Operator", text(R.id.headerUserName))
        // single() also fails if there is no ReactFragment or more than one.
        val reactPage = activity.supportFragmentManager.fragments.single { it is ReactFragment }
        assertEquals("alarm-7", reactPage.requireArguments().getBundle("arg_launch_options")!!.getString("alarmId"))
    }

    @Test
    fun pageMessagesChangeThePageAndUnknownNamesAreIgnored() {
        launch()
        // The body is a JSON object followed by the title text; the page name expected afterwards
        // is that text alone.
        send("PageTitle", """{"x":1} Security Audit""")
        settle { activity.fragment?.reactPageName == "Security Audit" }
        assertEquals("Security Audit", activity.fragment?.reactPageName)
        assertEquals("Security Audit", UserPreferencesHelper.retrieveLastRequestedSLPage(activity))

        send("NavigateToPage", "Nowhere")
        // Gives an unknown name time to take effect, so the unchanged page name below shows it was
        // ignored.
        pause(600)
        assertEquals("Security Audit", activity.fragment?.reactPageName)

        activity.requireViewById<View>(R.id.tabSearchlight).performClick()
        // Checked right after the click with no settle, so the request must be emitted within the
        // click handling.
        assertEquals("Video Access", pagesAsked().last())
    }

    @Test
    fun theStartRestoresTheStoredTreeRights() {
        UserPreferencesHelper.persistPersonalRights(true, RuntimeEnvironment.getApplication())
        // The flag is shared static state; setting it opposite to the stored value means the
        // assertion passes only if launch restores it from preferences.
        DashboardPresenter.showPersonalTree = false
        launch()
        assertTrue(DashboardPresenter.showPersonalTree)
    }

    @Test
    fun accessRightsTurnMenuItemsOff() {
        launch()
        // trimMargin strips the indentation and the | markers; the newline left inside the JSON is
        // plain whitespace.
        send("UserAccessRight", """{"securityAuditUserAccess":false,"operationAuditUserAccess":true,"transactionReportUserAccess":true,
            |"businessAnalyticsUserAccess":true,"businessRuleUserAccess":true,"notificationUserAccess":true,"searchlightCloudUserAccess":true}""".trimMargin())
        pause(300)
        val menu = activity.requireViewById<RecyclerView>(R.id.menuRecyclerView)
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so the
        // !! fails the test rather than skipping the click.
        fun click(position: Int) = menu.findViewHolderForAdapterPosition(position)!!.itemView.requireViewById<View>(R.id.menuItemParent).performClick()
        click(4) // Security Audit, inactive
        // An inactive item must ask for no page at all, not merely a different one.
        assertTrue(pagesAsked().isEmpty())
        click(3) // Operation Audit
        assertEquals(listOf("Operation Audit"), pagesAsked())
    }

    private fun showDoorAlarm() {
        send("PushNotification", """{"type":"push","state":0,"pushNotificationInfo":{"notification":{"android":{},"title":"Door alarm","body":"Opened"},
            |"data":{"deviceAddress":"","cesServers":"[]","alarmSourceId":"1","lasOccuredAt":"","cesServerPort":"${servers.cesUrl.substringAfterLast(':')}",
            |"userName":"operator","cesServerIP":"localhost","alarmId":"a"},"from":"x","messageId":"m","ttl":0,"collapseKey":"c"}}""".trimMargin())
        settle { activity.supportFragmentManager.fragments.any { it is NotificationDialog } }
    }

    @Test
    fun pushNotificationShowsTheBannerAndATapAsksForTheNotificationsPage() {
        login()
        showDoorAlarm()
        val banner = activity.supportFragmentManager.fragments.first { it is NotificationDialog }.requireView()
        assertEquals("Door alarm", banner.requireViewById<TextView>(R.id.title).text.toString())
        assertEquals("Opened", banner.requireViewById<TextView>(R.id.message).text.toString())
        // The tap is on the banner's parent view, not on its texts.
        banner.requireViewById<View>(R.id.parent).performClick()
        settle { pagesAsked().isNotEmpty() }
        assertEquals(listOf("Notifications"), pagesAsked())

        send("CleanupPushNotification", null)
        // Asserted without settle, so the cleanup must clear the stored notification while the
        // message is handled.
        assertNull(UserPreferencesHelper.retrieveNotification(activity))
    }

    @Test
    fun theBannerLeavesAfterTenSecondsAlsoInTheBackground() {
        login()
        showDoorAlarm()
        // Moves the activity to the background before the clock advances, so the dismissal must
        // not depend on the page being visible.
        controller.pause().stop()
        // Advances the main looper's clock by 10 s and runs the tasks due in that time, which must
        // include the banner's removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(activity.supportFragmentManager.fragments.any { it is NotificationDialog })
    }

    @Test
    fun aRecreatedActivityDropsTheBannerAndKeepsTheSignOutQuestion() {
        login()
        showDoorAlarm()
        activity.requireViewById<View>(R.id.headerSignOut).performClick()
        settle { activity.supportFragmentManager.fragments.any { it is UserLogoutDialog } }
        // After recreation activity returns the new instance; the banner must not come back, while
        // the sign-out dialog must be restored.
        controller.recreate()
        settle { activity.supportFragmentManager.fragments.none { it is NotificationDialog } }
        assertFalse(activity.supportFragmentManager.fragments.any { it is NotificationDialog })
        val question = activity.supportFragmentManager.fragments.single { it is UserLogoutDialog } as UserLogoutDialog
        // Confirming in the restored dialog must still log out, shown by the LoginPage request.
        question.requireDialog().requireViewById<View>(R.id.ok).performClick()
        settle { pagesAsked().isNotEmpty() }
        assertEquals(listOf("LoginPage"), pagesAsked())
    }

    @Test
    fun topologyBuildsTheCellsAndTheGrid() {
        login()
        // recorderUrls is keyed by recorder id; the scheme is dropped so the value matches the
        // host:port form of primaryAddress.
        val address = servers.recorderUrls.getValue("1001").substringAfter("://")
        send("topologyMessage", """{"recorders":[{"id":"1001","connectState":"ONLINE","deviceView":{"deviceId":"1001","connectState":"ONLINE",
            |"hostnames":["localhost"],"primaryAddress":"$address","timezoneInfo":{"zoneBias":0},"outOfService":false,"r5":false},
            |"devices":[{"localDVRChannelId":"1","ptzId":"","cameraName":"Entrance","video":[],"status":"ONLINE"},
            |{"localDVRChannelId":"2","ptzId":"dome.2","cameraName":"Checkout PTZ","video":[],"status":"ONLINE"}]}]}""".trimMargin())
        settle { UserPreferencesHelper.retrieveGrid(activity).isNotEmpty() }
        val cells = UserPreferencesHelper.retrieveGrid(activity)
        // Cells follow the order of the devices in the message, one per camera, each holding its
        // camera as its first device.
        assertEquals(listOf("Entrance", "Checkout PTZ"), cells.map { it.devices.first().cameraLabel })
        // One recorder in the message gives exactly one stored DVR, whose address and port
        // together must equal the primaryAddress sent.
        assertEquals(address, UserPreferencesHelper.retrieveGlobalDVRs(activity).single().let { "${it.address}:${it.port}" })
    }

    @Test
    fun aDeviceServersTopologyTakesTheDirectShape() {
        launch()
        val recorder = servers.recorderUrls.getValue("1001")
        // connection_type Device with the recorder's own URL makes the stored current server a
        // direct one, which the settle below waits for.
        send("CESInfo", """{"session":"device-session","url":"$recorder","username":"operator","name":"Front store","connection_type":"Device"}""")
        settle { SLDatabase.getDatabase(activity).serverDao().getCurrentServer(true)?.isDirect() == true }
        pause(1500)
        // The direct shape differs from the CES one: addresses sit in IPAddresses.string, the port
        // comes from addressZones.localZone.httpsPort, and each device is wrapped in deviceData.
        send("topologyMessage", """{"recorders":[{"deviceView":{"IPAddresses":{"string":["localhost"]},"id":"1001",
            |"timeZoneInfo":{"zoneBias":0,"standardName":"UTC","standardBias":0,"daylightBias":0},
            |"addressZones":{"localZone":{"httpsPort":${recorder.substringAfterLast(':')}}}},
            |"devices":[{"deviceData":{"localDVRChannelId":"1","cameraName":"Entrance","ptzId":"","status":"ONLINE","video":[]}},
            |{"deviceData":{"localDVRChannelId":"2","cameraName":"Checkout PTZ","ptzId":"dome.2","status":"ONLINE","video":[]}}]}]}""".trimMargin())
        settle { UserPreferencesHelper.retrieveGrid(activity).any { it.devices.first().cameraLabel == "Checkout PTZ" } }
        assertEquals(listOf("Entrance", "Checkout PTZ"), UserPreferencesHelper.retrieveGrid(activity).map { it.devices.first().cameraLabel })
        // In the direct case the CESInfo session is also stored as the video session of recorder
        // 1001.
        assertEquals("device-session", UserPreferencesHelper.retrieveVideoSessionID(activity, "1001"))
    }

    @Test
    fun signOutWipesTheSessionAndAsksForTheLoginPage() {
        login()
        activity.requireViewById<View>(R.id.headerSignOut).performClick()
        settle { ShadowDialog.getLatestDialog() != null }
        // The latest dialog is the sign-out question opened by the header's sign-out view.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.ok).performClick()
        settle { pagesAsked().isNotEmpty() }
        assertEquals(listOf("LoginPage"), pagesAsked())
        // Passes when there is no session at all or the stored session is marked invalid.
        assertEquals(false, SLDatabase.getDatabase(activity).loginDao().getSession()?.isValid ?: false)
    }

    @Test
    fun anUnauthorisedAnswerShowsADialogWhoseOkLogsOut() {
        login()
        // An HTTP 401 with an empty body is posted as the error that triggers the unauthorised
        // dialog.
        ErrorEventBus.INSTANCE.onNext(HttpException(Response.error<Any>(401, "".toResponseBody())))
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { pagesAsked().isNotEmpty() }
        assertEquals(listOf("LoginPage"), pagesAsked())
    }

    @Test
    fun theMeteredConnectionWarningKeepsDontBotherAnymore() {
        // False means the warning is still wanted, so launch registers exactly one network
        // callback, as asserted below.
        UserPreferencesHelper.persistDontBotherMeteredConnection(false, RuntimeEnvironment.getApplication())
        launch()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)
        // The error is recognised by its message, which must equal the warning's string resource.
        ErrorEventBus.INSTANCE.onNext(Throwable(activity.getString(R.string.metered_connection_warning)))
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle { UserPreferencesHelper.retrieveDontBotherMeteredConnection(activity) }
        assertTrue(UserPreferencesHelper.retrieveDontBotherMeteredConnection(activity))
        // The callback registered while the warning was still wanted goes when the page pauses.
        controller.pause()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun aCesUrlWithoutAPortIsStoredWithTheSchemesPort() {
        launch()
        // .invalid is a reserved domain that never resolves, so this checks only how the URL is
        // stored; with no port given, https gives 443.
        send("CESInfo", """{"session":"example-session-operator","url":"https://ces.invalid","username":"operator","name":"No port","connection_type":"CesClassic"}""")
        settle { SLDatabase.getDatabase(activity).serverDao().getCurrentServer(true)?.ipAddress == "ces.invalid" }
        assertEquals(443, SLDatabase.getDatabase(activity).serverDao().getCurrentServer(true)?.port)
    }

    @Test
    fun videoSettingsAreStoredAndPublished() {
        launch()
        // test() subscribes a TestObserver that records every value the preference stream
        // publishes.
        val published = UserPreferencesHelper.observeDisplayVideoInfo(activity).test()
        activity.requireViewById<CompoundButton>(R.id.show_video_info).performClick()
        // The switch starts unchecked here, so one click turns the setting on and its last
        // published value is true.
        assertEquals(true, published.values().last())
        assertTrue(UserPreferencesHelper.retrieveDisplayVideoInfo(activity))
    }

    @Test
    fun aSnapshotOpensTheShareChooser() {
        launch()
        // A one-byte file under filesDir/screenshots is enough; only its path is used to build the
        // share.
        val snapshot = File(activity.filesDir, "screenshots/shot.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // The event is a pair of the file path and a title.
        ScreenshotShareEventBus.instance.onNext(snapshot.path to "Front store recorder")
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared file goes out as a content Uri whose authority must be the app's provider,
        // not as a file path.
        assertEquals("com.pelriza.searchlight.sandboxProvider", share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)
    }
}
