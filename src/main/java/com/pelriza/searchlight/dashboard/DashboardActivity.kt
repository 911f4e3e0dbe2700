/*
 * Runs the main screen: a drawer menu, bottom tabs and a single-video options bar around one
 * fragment container. The screen is driven by a presenter that listens to buses from the React
 * side. Startup builds the views, then subscribes to the login, page change, topology, access
 * rights and notification buses. It then applies any launch extras and opens the last requested
 * page. Page requests go out to React through requestPage, and pages delivered by the page change
 * bus are routed by onPageChange to the presenter. The presenter then calls back one of the setup
 * methods, which hosts a fresh fragment. Menu highlight, tab check and drawer lines are refreshed
 * afterwards from preferences and presenter calls.
 */
package com.pelriza.searchlight.dashboard

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.react.bridge.WritableNativeMap
import com.pelriza.searchlight.R
import com.pelriza.searchlight.adapters.CameraControlsSpinnerAdapter
import com.pelriza.searchlight.base.BaseActivity
import com.pelriza.searchlight.dialog.ask_user_to_logout.UserLogoutContract
import com.pelriza.searchlight.dialog.ask_user_to_logout.UserLogoutDialog
import com.pelriza.searchlight.dialog.notifications.NotificationContract
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.error_handling.ErrorDisplay
import com.pelriza.searchlight.error_handling.ErrorMessageDisplay
import com.pelriza.searchlight.error_handling.ErrorMessageDisplayData
import com.pelriza.searchlight.error_handling.ErrorMessageDisplayType
import com.pelriza.searchlight.error_handling.OnErrorNavigationMode
import com.pelriza.searchlight.menu.MenuAdapter
import com.pelriza.searchlight.menu.MenuContract
import com.pelriza.searchlight.menu.MenuItem
import com.pelriza.searchlight.model.react.CesServer
import com.pelriza.searchlight.model.react.FirebaseNotification
import com.pelriza.searchlight.model.react.NotificationMessage
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.native_modules.NativePageNames
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragmentContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridCell

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * The launcher: hosts one SearchlightFragment per page in fragmentContainer and joins the React
 * side's buses to the presenter.
 */
class DashboardActivity : BaseActivity(), DashboardViewInterface, NotificationContract, UserLogoutContract,
    MenuContract, SearchlightFragmentContract, ErrorMessageDisplay {

    /**
     * Created first in onCreate, because setupSingleVideoMenu and every bus observer use it.
     */
    lateinit var presenter: DashboardPresenter

    /**
     * The page's SearchlightFragment; null until the first page is set up.
     */
    var fragment: SearchlightFragment? = null

    /**
     * Set by setupMenu; the access rights, server info and page change handlers all use it, so
     * setupMenu must run before any of them.
     */
    private lateinit var menuAdapter: MenuAdapter
    /**
     * Fixed drawer entries whose isActive flags are changed in place by the access rights bus and
     * the server info check, each time followed by an adapter redraw.
     */
    private val menuItems = arrayListOf(
        MenuItem(MenuItem.MenuItemCode.HOME, R.drawable.ic_item, R.string.menu_home),
        MenuItem(MenuItem.MenuItemCode.VIDEO_ACCESS, R.drawable.ic_item, R.string.menu_video_access),
        MenuItem(MenuItem.MenuItemCode.TRANS_REPORT, R.drawable.ic_item, R.string.menu_transaction_report),
        MenuItem(MenuItem.MenuItemCode.OP_AUDIT, R.drawable.ic_item, R.string.menu_operation_audit),
        MenuItem(MenuItem.MenuItemCode.SECURITY_AUDIT, R.drawable.ic_item, R.string.menu_security_audit),
        MenuItem(MenuItem.MenuItemCode.BUSINESS_RULES, R.drawable.ic_item, R.string.menu_business_rules),
        MenuItem(MenuItem.MenuItemCode.BUSINESS_ANALYTICS, R.drawable.ic_item, R.string.menu_business_analytics),
        MenuItem(MenuItem.MenuItemCode.NOTIFICATIONS, R.drawable.ic_item, R.string.menu_notifications),
        MenuItem(MenuItem.MenuItemCode.SEARCHLIGHT_CLOUD, R.drawable.ic_item, R.string.menu_searchlight_cloud),
        MenuItem(MenuItem.MenuItemCode.HELP, R.drawable.ic_item, R.string.menu_help),
        MenuItem(MenuItem.MenuItemCode.LEGAL, R.drawable.ic_item, R.string.menu_legal)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter gets this activity as its view, so its results come back through the setup
        // methods below.
        presenter = DashboardPresenter(this)
        presenter.setTreeRights()

        // Views are wired before the bus observers are registered, because the observers touch
        // menuAdapter, the tabs and the drawer.
        setupMenu()
        setupBottomTabs()
        setupSingleVideoMenu()
        requireViewById<View>(R.id.headerSignOut).setOnClickListener {
            UserLogoutDialog(contract = this).showDialog(supportFragmentManager)
        }

        presenter.observeLoginBus { cesDetails -> login(cesDetails) }
        presenter.observePageChangeBus { page -> onPageChange(page) }
        presenter.observeTopologyMessagesBus { presenter.handleTopologyMessage(it) }
        presenter.observeTopologyDirectMessagesBus { presenter.handleTopologyDirectMessage(it) }
        presenter.observeUserAccessRightsBus { rights ->
            val access = mapOf(
                MenuItem.MenuItemCode.SECURITY_AUDIT to rights.securityAuditUserAccess,
                MenuItem.MenuItemCode.OP_AUDIT to rights.operationAuditUserAccess,
                MenuItem.MenuItemCode.TRANS_REPORT to rights.transactionReportUserAccess,
                MenuItem.MenuItemCode.BUSINESS_ANALYTICS to rights.businessAnalyticsUserAccess,
                MenuItem.MenuItemCode.BUSINESS_RULES to rights.businessRuleUserAccess,
                MenuItem.MenuItemCode.NOTIFICATIONS to rights.notificationUserAccess,
                MenuItem.MenuItemCode.SEARCHLIGHT_CLOUD to rights.searchlightCloudUserAccess
            )
            // Only the seven mapped items change; HOME, VIDEO_ACCESS, HELP and LEGAL keep their
            // state. For example, a false notificationUserAccess sets only NOTIFICATIONS inactive.
            menuItems.forEach { item -> access[item.code]?.let { item.isActive = it } }
            menuAdapter.notifyDataSetChanged()
        }
        presenter.observeNotificationMessages()
        presenter.subscribeScreenshotShareEventBus()

        // Launch extras may log in at once, so this runs after the observers and the menu exist.
        readLaunchExtras()
        showDrawerDetails()

        // The last page asked for is reopened; with none stored, the login page is opened.
        val startPage = UserPreferencesHelper.retrieveLastRequestedSLPage(this) ?: NativePageNames.LOGIN_MSG.value
        // toolbar()!! throws if the layout has no toolbar view.
        presenter.initSearchlightSingleFragment(toolbar()!!, footer(), startPage)
    }

    override fun onDestroy() {
        // Presenter teardown runs while the activity is still alive, before the base class's
        // onDestroy.
        presenter.clear()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The fragment gets back presses first, with a callback that readjusts the height. With no
        // fragment hosted yet, the activity's default back handling runs.
        fragment?.onBackPressed(BackPressedNoOp1, BackPressedNoOp2) { presenter.reAdjustHeight(toolbar(), footer()) }
            ?: super.onBackPressed()
    }

    /**
     * The launch extras of an outside CES (url, session, userName) log in as a CESInfo message
     * does; a notification's fields are stored for the React side's launch options.
     */
    private fun readLaunchExtras() {
        // Without an intent or extras there is nothing to apply.
        val extras = intent?.extras ?: return
        val url = extras.getString(SearchlightFragment.REACT_CES_URL)
        val session = extras.getString(SearchlightFragment.REACT_CES_SESSION_ID)
        val userName = extras.getString(SearchlightFragment.USERNAME)
        // All three extras must be present to log in; the url fills both the second and the fourth
        // CESDetails argument.
        if (url != null && session != null && userName != null) {
            login(CESDetails(session, url, userName, url, "CesClassic"))
        }
        // A notification is built only when ALARM_ID is present. Its other fields may be null,
        // userName is the one read above, and CES_SERVERS, when present, is a JSON array of
        // CesServer read with gson.
        extras.getString(SearchlightFragment.ALARM_ID)?.let { alarmId ->
            val notification = FirebaseNotification(
                alarmId,
                extras.getString(SearchlightFragment.ALARM_SOURCE_ID),
                extras.getString(SearchlightFragment.CES_SERVER_IP),
                extras.getString(SearchlightFragment.CES_SERVER_PORT),
                userName,
                extras.getString(SearchlightFragment.DEVICE_ADDRESS),
                extras.getString(SearchlightFragment.CES_SERVERS)?.let { TextTools.gson.fromJson(it, Array<CesServer>::class.java) },
                extras.getString(SearchlightFragment.LAST_OCCURRED_AT)
            )
            UserPreferencesHelper.persistNotification(notification, this)
        }
    }

    private fun login(cesDetails: CESDetails) {
        // The trailing block rechecks feature support for the new login and refreshes the drawer's
        // server and user lines.
        presenter.processCESDetails(cesDetails, this) {
            // Below the versions the presenter gates on, the Searchlight tab and the notifications item stay off.
            presenter.getServerInfo(
                Consumer { supported -> runOnUiThread { requireViewById<View>(R.id.tabSearchlight).isEnabled = supported } },
                Consumer { supported ->
                    runOnUiThread {
                        // first always finds NOTIFICATIONS because menuItems is fixed and holds
                        // it. runOnUiThread keeps the item, adapter and tab changes on the main
                        // thread, whatever thread the consumer runs on.
                        menuItems.first { it.code == MenuItem.MenuItemCode.NOTIFICATIONS }.isActive = supported
                        menuAdapter.notifyDataSetChanged()
                    }
                })
            // Shows the server and user of the account just logged in.
            showDrawerDetails()
        }
    }

    private fun showDrawerDetails() {
        // The server's name and address come back through setupServerDetails.
        presenter.getSelectedServer(Consumer { setupServerDetails(it) })
        // The user is loaded on an io thread and shown on the main thread. The name falls back
        // from the details' fullname to name to an empty string, and a failure is only logged.
        presenter.compositeDisposable.add(
            presenter.getUser()
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({ user -> setupDrawerUserDetails(user.detailsView?.fullname ?: user.name ?: "") }, { Timber.w(it) })
        )
    }

    private fun onPageChange(page: NativePageNames) {
        // Without a toolbar no page can be laid out, so the change is dropped.
        val toolbar = toolbar() ?: return
        // Native pages get their own presenter setup; every other page is hosted in a
        // SearchlightFragment under its own value.
        when (page) {
            NativePageNames.USER_MISSING_LICENSE_MSG -> presenter.initUserMissingLicenseFragment(toolbar, footer())
            NativePageNames.TRANSACTION_REPORT_MSG -> presenter.initTransactionFragment(toolbar, footer())
            NativePageNames.OPERATIONS_AUDIT_MSG -> presenter.initOperationsAuditFragment(toolbar, footer())
            NativePageNames.SECURITY_AUDIT_MSG -> presenter.initSecurityAuditFragment(toolbar, footer())
            NativePageNames.BUSINESS_RULES_SUMMARY_MSG -> presenter.initBusinessRulesSummaryFragment(toolbar, footer())
            NativePageNames.NOTIFICATIONS_MSG -> presenter.initNotificationsFragment(toolbar, footer())
            NativePageNames.SEARCHLIGHT_CLOUD_MSG -> presenter.initSearchlightCloudFragment(toolbar, footer())
            NativePageNames.HELP_MSG -> presenter.initHelpFragment(toolbar, footer())
            NativePageNames.LEGAL_MSG -> presenter.initLegalFragment(toolbar, footer())
            NativePageNames.BADGE_MSG -> presenter.initBadgesFragment(toolbar, footer())
            NativePageNames.COMING_SOON_MSG -> presenter.initComingSoonFragment(toolbar, footer())
            // These two neither host a page nor touch the menu highlight or the tabs.
            NativePageNames.NONE_MSG, NativePageNames.HIDE_TOP_BAR_AND_MENU_MSG -> return
            else -> presenter.initSearchlightSingleFragment(toolbar, footer(), page.value)
        }
        // The old highlight is cleared before the page's item is marked, then the tabs are
        // re-checked from the stored tab.
        menuAdapter.deselectAll()
        menuAdapter.markSelected(page.toMenuItemCode())
        menuAdapter.notifyDataSetChanged()
        adjustBottomTabsSelectionPosiotion()
    }

    /**
     * Does not switch pages itself: it only sends a PageChangeEvent carrying the page value to
     * React. The hosted page changes only when the page change bus delivers a page to
     * onPageChange.
     */
    private fun requestPage(page: NativePageNames) {
        val map = WritableNativeMap()
        map.putString("PageName", page.value)
        presenter.sendPageChangeMessageToReact(applicationContext, "PageChangeEvent", map)
    }

    private fun setupMenu() {
        // This activity is the MenuContract passed in, so item taps come back through
        // onMenuItemClick.
        menuAdapter = MenuAdapter(menuItems, this)
        requireViewById<RecyclerView>(R.id.menuRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@DashboardActivity)
            adapter = menuAdapter
        }
    }

    /**
     * Only taps ask for a page; checking a tab from code does not.
     */
    private fun setupBottomTabs() {
        requireViewById<View>(R.id.tabCommand).setOnClickListener { selectTab(TabTypeEnum.COMMAND) }
        requireViewById<View>(R.id.tabSearchlight).setOnClickListener { selectTab(TabTypeEnum.SEARCHLIGHT) }
        // The stored tab is checked at start.
        adjustBottomTabsSelectionPosiotion()
    }

    private fun selectTab(tab: TabTypeEnum) {
        // Stored before the request, so the adjustBottomTabsSelectionPosiotion call in
        // onPageChange checks this tab.
        UserPreferencesHelper.persistCurrentTab(tab.value, this)
        requestPage(if (tab == TabTypeEnum.COMMAND) NativePageNames.HOME_REACT_MSG else NativePageNames.COMMAND_VIDEO_ACCESS_MSG)
    }

    private fun setupSingleVideoMenu() {
        // Spinner position and enum ordinal are used interchangeably, so each adapter must list
        // its entries in values() order.
        val modes = PTZControlMode.values()
        requireViewById<Spinner>(R.id.ptz_control_mode).apply {
            adapter = CameraControlsSpinnerAdapter(this@DashboardActivity, modes, CameraControlsSpinnerAdapter.MediaControlsType.MOVEMENT)
            // The stored mode is selected without animation before the listener is attached.
            setSelection(UserPreferencesHelper.retrievePTZControlMode(this@DashboardActivity).ordinal, false)
            onItemSelectedListener = PTZControlModePickerListener(modes, this@DashboardActivity)
        }
        val qualities = StreamQuality.values()
        requireViewById<Spinner>(R.id.stream_quality).apply {
            adapter = CameraControlsSpinnerAdapter(this@DashboardActivity, qualities, CameraControlsSpinnerAdapter.MediaControlsType.QUALITY)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Nothing happens when no fragment is hosted or when it already streams at the
                    // picked quality, for example when the same entry is picked again.
                    fragment?.takeIf { it.getCurrentStreamQuality() != qualities[position] }?.setStreamQualityForCamera(qualities[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        requireViewById<CompoundButton>(R.id.show_labels).apply {
            // Each switch starts from its stored value and writes every change straight back to
            // preferences.
            isChecked = UserPreferencesHelper.retrieveGridVideoDisplayDateTimeSimple(this@DashboardActivity)
            setOnCheckedChangeListener { _, checked -> UserPreferencesHelper.persistGridVideoDisplayDateTime(checked, this@DashboardActivity) }
        }
        requireViewById<CompoundButton>(R.id.show_video_info).apply {
            isChecked = UserPreferencesHelper.retrieveDisplayVideoInfo(this@DashboardActivity)
            setOnCheckedChangeListener { _, checked -> UserPreferencesHelper.persistDisplayVideoInfo(checked, this@DashboardActivity) }
        }
        val fitTypes = VideoFitType.values()
        val fitTypeSpinner = requireViewById<Spinner>(R.id.stream_fit_type)
        fitTypeSpinner.adapter = CameraControlsSpinnerAdapter(this, fitTypes, CameraControlsSpinnerAdapter.MediaControlsType.VIDEO_FIT)
        // The stored fit type is applied at once; the subscription below then moves the spinner
        // whenever a stored fit type is emitted.
        fitTypeSpinner.setSelection(UserPreferencesHelper.retrieveCurrentVideoFitTypeSimple(this).ordinal, false)
        presenter.compositeDisposable.add(
            UserPreferencesHelper.retrieveCurrentVideoFitType(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fitTypeSpinner.setSelection(it.ordinal, false) }, ObserveFitTypeFailureLogger)
        )
        // Each pick is written to preferences, and the spinner follows the stored value through
        // the subscription above.
        fitTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                UserPreferencesHelper.persistCurrentVideoFitType(fitTypes[position], this@DashboardActivity)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    fun showOrHidePTZControlModeDropDownMenu(visible: Int) {
        // Hides or shows the whole single-video menu, not only the PTZ spinner; visible is a View
        // visibility constant such as View.GONE.
        requireViewById<View>(R.id.singleVideoMenu).visibility = visible
    }

    fun showErrorDialog() {
        fragment?.showErrorDialog()
    }

    override fun toolbar(): View? = findViewById(R.id.toolbar)

    fun header(): View? = findViewById(R.id.header)

    private fun footer(): View? = findViewById(R.id.footer)

    /**
     * Puts a new SearchlightFragment for the page into fragmentContainer.
     */
    private fun hostPage(pageName: String, availableSpace: Pair<Int, Int>) {
        // The pair's first and second values go to the fragment in that order;
        // reAdjustContentHeight passes the same pair as forcedHeight and uiHeight.
        val page = SearchlightFragment(pageName, availableSpace.first, availableSpace.second, contract = this)
        // Assigned before the commit, so calls routed through fragment reach the new page even
        // before it is attached.
        fragment = page
        // commitAllowingStateLoss lets a page change that arrives after the state is saved go
        // through without throwing. Such a replacement may be lost if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, page).commitAllowingStateLoss()
    }

    /**
     * Each setup method hosts a new fragment named by its page value; setupSearchLightFragment
     * takes the name as given.
     */
    override fun setupBadgesPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.BADGE_MSG.value, availableSpace)

    override fun setupBusinessRulesSummaryPage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.BUSINESS_RULES_SUMMARY_MSG.value, availableSpace)

    override fun setupComingSoonPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.COMING_SOON_MSG.value, availableSpace)

    override fun setupHelpPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.HELP_MSG.value, availableSpace)

    override fun setupLegalPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.LEGAL_MSG.value, availableSpace)

    override fun setupLoginPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.LOGIN_MSG.value, availableSpace)

    override fun setupNotificationsPage(availableSpace: Pair<Int, Int>) = hostPage(NativePageNames.NOTIFICATIONS_MSG.value, availableSpace)

    override fun setupTransactionReportPage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.TRANSACTION_REPORT_MSG.value, availableSpace)

    override fun setupUserMissingLicensePage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.USER_MISSING_LICENSE_MSG.value, availableSpace)

    override fun setupOperationsAuditPage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.OPERATIONS_AUDIT_MSG.value, availableSpace)

    override fun setupSecurityAuditPage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.SECURITY_AUDIT_MSG.value, availableSpace)

    override fun setupSearchlightCloudPage(availableSpace: Pair<Int, Int>) =
        hostPage(NativePageNames.SEARCHLIGHT_CLOUD_MSG.value, availableSpace)

    override fun setupSearchLightFragment(availableSpace: Pair<Int, Int>, pageName: String) = hostPage(pageName, availableSpace)

    override fun reAdjustContentHeight(availableSpace: Pair<Int, Int>) {
        // Resizes the hosted page in place instead of replacing it.
        fragment?.reactFullScreenMode(forcedHeight = availableSpace.first, uiHeight = availableSpace.second)
    }

    override fun setupMainGridFragment(cells: Array<VideoGridCell>) {
        // The grid opens on the last opened grid stored in preferences.
        fragment?.setupGridFragment(cells, supportFragmentManager, UserPreferencesHelper.retrieveLastOpenedGrid(this))
    }

    override fun setupSingleVideo(cells: Array<VideoGridCell>) {
        // Always opens the first cell.
        fragment?.setupSingleVideo(0, cells)
    }

    override fun setupDrawerDetails(serverName: String, serverAddress: String) {
        requireViewById<TextView>(R.id.headerServerName).text = serverName
        requireViewById<TextView>(R.id.headerServerAddress).text = serverAddress
    }

    override fun setupDrawerUserDetails(name: String) {
        requireViewById<TextView>(R.id.headerUserName).text = name
    }

    override fun setupServerDetails(server: Server) {
        // The drawer address is ipAddress and port joined by a colon; a null name becomes an empty
        // string.
        setupDrawerDetails(server.name ?: "", "${server.ipAddress}:${server.port}")
    }

    override fun notificationContract(): NotificationContract = this

    /**
     * Asks React for the notifications page instead of hosting it directly.
     */
    override fun askForNotificationPage() = requestPage(NativePageNames.NOTIFICATIONS_MSG)

    override fun showUserLogoutDialog(msg: NotificationMessage) {
        // There are two overloads, one for each notification kind, and both open the same dialog
        // with this activity as its contract.
        UserLogoutDialog(msg = msg, contract = this).showDialog(supportFragmentManager)
    }

    override fun showUserLogoutDialog(msg: FirebaseNotification) {
        UserLogoutDialog(notification = msg, contract = this).showDialog(supportFragmentManager)
    }

    /**
     * Recorders of the stored grid and single video are disconnected, then the local session is
     * wiped and the React side asked for its login page.
     */
    override fun logout() {
        // Stored grid cells and single-video cells are joined so that every recorder in use is
        // disconnected.
        val cells = (UserPreferencesHelper.retrieveGrid(this) + UserPreferencesHelper.retrieveSingleVideoCells(this)).toTypedArray()
        // Local logout, session wipe and the login request run in onNext, so only once the
        // disconnect call emits; the drawer closes straight away.
        presenter.disconnectFromRecorders(cells, onNext = Consumer {
            presenter.localLogout()
            presenter.wipeOutSession()
            presenter.requestLoginPage()
        })
        hideMenu()
    }

    override fun onMenuItemClick(item: MenuItem) {
        // The first page whose menu code matches is requested; when none matches, the drawer still
        // closes.
        NativePageNames.values().firstOrNull { it.toMenuItemCode() == item.code }?.let { requestPage(it) }
        hideMenu()
    }

    override fun hideMenu() {
        requireViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
    }

    override fun adjustBottomTabsSelectionPosiotion() {
        val tabs = requireViewById<RadioGroup>(R.id.bottomTabs)
        // An unknown stored tab leaves neither tab checked.
        when (UserPreferencesHelper.retrieveCurrentTab(this)) {
            TabTypeEnum.COMMAND.value -> tabs.check(R.id.tabCommand)
            TabTypeEnum.SEARCHLIGHT.value -> tabs.check(R.id.tabSearchlight)
            else -> tabs.clearCheck()
        }
    }

    override fun setupVisibilityOfMenuItems(videoMode: SearchlightFragment.VideoMode) {
        // Only hides: in SINGLE_VIDEO mode the menu is left as it was.
        if (videoMode != SearchlightFragment.VideoMode.SINGLE_VIDEO) showOrHidePTZControlModeDropDownMenu(View.GONE)
    }

    override fun backToHome() = requestPage(NativePageNames.HOME_REACT_MSG)

    override fun applicationContext(): Context = applicationContext

    /**
     * Returns 0 when there is no toolbar or it has not been laid out yet.
     */
    override fun toolbarHeight(): Int = toolbar()?.height ?: 0

    override fun supportFragmentManager(): FragmentManager = supportFragmentManager

    override fun adjustOrientationToVideoMode(videoMode: SearchlightFragment.VideoMode) {
        requestedOrientation = adjustOrientation(videoMode)
    }

    override fun forcePortraitOrientation() {
        // Fixes portrait whatever the video mode.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * A dialog's OK then goes where the presenter's onErrorNavigationMode says, set from the error when it names a mode.
     */
    override fun showError(errorData: ErrorMessageDisplayData) {
        // An error without a mode keeps the previous one, so a mode carries over to later errors.
        errorData.errorNavigationMode?.let { presenter.onErrorNavigationMode = it }
        // Only DIALOG navigates; warning dialogs, toasts and snack bars never do.
        when (errorData.errorVisualisation) {
            ErrorMessageDisplayType.WARNING_DIALOG -> ErrorDisplay.warningDialog(this, errorData)
            // The wrapped action runs the error's own action first and reads the mode only at tap
            // time, so an error shown in the meantime decides where OK leads.
            ErrorMessageDisplayType.DIALOG -> ErrorDisplay.simpleDialog(this, errorData.copy(action = {
                errorData.action()
                when (presenter.onErrorNavigationMode) {
                    OnErrorNavigationMode.LOGOUT_WIPE -> logout()
                    OnErrorNavigationMode.ONE_STEP_BACK -> onBackPressed()
                    OnErrorNavigationMode.DO_NOTHING -> Unit
                }
            }))
            ErrorMessageDisplayType.TOAST -> ErrorDisplay.toast(this, errorData)
            // The snack bar is anchored to the fragment container.
            ErrorMessageDisplayType.SNACK_BAR -> ErrorDisplay.snackBar(findViewById(R.id.fragmentContainer), errorData)
        }
    }
}
