/*
 * Hosts a React section together with a video area that switches between four layouts: a
 * horizontally swiped pager of recorder cameras (the SEARCHLIGHT modes), a single-camera player, a
 * camera grid, and no video at all. The videoMode field decides what every button, back press and
 * connection callback does. enterVideoMode and reactFullScreenMode size the recycler, the controls
 * bar and the React container as fractions of availableSpace, and adjustVisibilityOfComponents
 * shows or hides views for each mode. Pager playback buttons publish PlaybackEvents on
 * PlaybackEventBus, while single-video buttons go through SinglePlaybackPresenter. onViewCreated
 * creates the lateinit presenters, so it must run before any other method here touches them.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.webrtc.WebRTCActivityContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.databinding.FragmentSearchlightBinding
import com.pelriza.searchlight.dialog.LoaderDialog
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.extensions.arrayToArrayList
import com.pelriza.searchlight.extensions.getCurrentPosition
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.featureflag.FeatureFlagImpl
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.toDomain
import com.pelriza.searchlight.native_modules.NativePageNames
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.searchlight.archiver.adapter.ArchiverAdapter
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEvent
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEventBus
import com.pelriza.searchlight.searchlight.archiver.events.RecyclerViewArchiverContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.DateTools
import com.pelriza.searchlight.video.AudioOptionsBinder
import com.pelriza.searchlight.video.CameraFragment
import com.pelriza.searchlight.video.CameraInfo
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.video_access.pager.InnerGridPagerFragment
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoAdapter
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.archiver.ArchiverUIBus
import com.pelriza.searchlight.view.archiver.ArchiverView
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * All constructor parameters have defaults. availableSpace is the pixel height that every layout
 * in this class scales from. uiHeight becomes each grid cell's cellHeight and part of the
 * InnerGridPagerFragment height. contract is the host bridge for fragment managers, orientation
 * and menu items; when it is null, those calls are skipped.
 */
class SearchlightFragment(
    var reactPageName: String = REACT_COMPONENT_NAME,
    var availableSpace: Int = 0,
    var uiHeight: Int = 0,
    var contract: SearchlightFragmentContract? = null
) : Fragment(), SearchlightViewInterface,
    RecyclerViewArchiverContract,
    WebRTCActivityContract,
    SearchlightGridContract,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * When the NewDataSource flag is on, single video is shown through a CameraFragment instead of
     * the pager. Several teardown paths also skip disconnectPreviousRecorderSession in that case.
     */
    private val featureFlag: FeatureFlag = FeatureFlagImpl(MNApplication.applicationContext)
    private fun isNewDataSourceEnabled() =
        featureFlag.isFeatureEnabled(FeatureFlag.Feature.NewDataSource)

    /**
     * Assigned in onViewCreated. Any method that runs earlier and touches it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: SearchlightPresenter
    private lateinit var singlePlaybackPresenter: SinglePlaybackPresenter
    /**
     * Set in onCreateView and cleared in onDestroyView. The many binding!! uses throw if they run
     * after the view is destroyed.
     */
    internal var binding: FragmentSearchlightBinding? = null
    /**
     * Updated when a single-video scroll comes to rest and reset to 0 for the pager. Most handlers
     * read the live position from the recycler instead.
     */
    internal var currentPosition = 0
    private var date: Date? = null
    /**
     * dragged and settled mirror the recycler's scroll state. onSurfaceCreated and
     * onSurfaceDestroyed ignore surface events while a swipe is dragging or settling.
     */
    internal var dragged = false
    internal var settled = false
    /**
     * Read by linearLayoutManager.canScrollHorizontally. false locks swiping between cameras, and
     * reactFullScreenMode sets it back to true.
     */
    internal var canScroll = true
    /**
     * true when single video was opened from the grid through showSingleVideo. onBackPressed then
     * returns to the grid instead of closing the video.
     */
    private var fromGrid: Boolean = false
    /**
     * true while video takes the whole availableSpace with the React container hidden.
     * showControls and hideControls act only in that state.
     */
    private var fullscreenVideoMode = false
    var availableHeight = 0
    var gridFragment: Fragment? = null
    private val archiverUtils = ArchiverUtils()
    /**
     * The state that every click handler and callback switches on. It starts as NO_VIDEO and is
     * reset to NO_VIDEO by reactFullScreenMode.
     */
    override var videoMode = VideoMode.NO_VIDEO
    var page = -1
    /**
     * Id of the view that opened the date picker. onDateSet and onTimeSet act only when it matches
     * the pickDate button.
     */
    var viewId = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Clears all WebView cookies each time the view is created, then flushes the cookie store
        // so the removal is also persisted.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        binding = FragmentSearchlightBinding.inflate(inflater, container, false)
        // The overlay toggle starts unchecked. enableScrollAndShowControls re-enables swiping only
        // while it stays unchecked.
        binding!!.controls.displayOverlay.isChecked = false
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets a process-wide flag on SingleVideoView before any video view of this fragment is
        // bound.
        SingleVideoView.isJPEG = false
        presenter = SearchlightPresenter(this)
        singlePlaybackPresenter = SinglePlaybackPresenter(requireContext())
        setupViews()
        presenter.observeSurfaceEvents()
        // Keeps a snapshot of the height received at construction. availableSpace itself is
        // overwritten by later orientation and mode changes.
        availableHeight = availableSpace

        // Two callbacks follow. The first resizes the video layout when the orientation changes
        // while video is shown, and it keeps the current fullscreen state. The second resizes the
        // React container when only React is shown. The controls bar factor depends on device and
        // orientation. Portrait uses 0.025 on tablets and 0.05 on phones. Landscape uses 0.05 on
        // tablets and 0.1 on phones. For example, a landscape phone with parentHeight 1080 gets a
        // 108 px controls bar.
        presenter.observeOrientationChanges(
            { parentHeight, orientation ->
                Timber.d("onVideoFullScreenMode - parentHeight / Orientation: $parentHeight / $orientation.")
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    availableSpace = parentHeight
                    val r = if (context?.isTablet() == true) {
                        CONTROLS_EXTRA_SMALL_HEIGHT
                    } else CONTROLS_SMALL_HEIGHT
                    // keepVisibility = true leaves the controls bar hidden if the countdown had
                    // already hidden it.
                    enterVideoMode(fullscreenVideoMode, r, keepVisibility = true)
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    availableSpace = parentHeight
                    val r = if (context?.isTablet() == true) {
                        CONTROLS_SMALL_HEIGHT
                    } else {
                        CONTROLS_MID_HEIGHT
                    }
                    enterVideoMode(fullscreenVideoMode, r, keepVisibility = true)
                }
            },
            { parentHeight, orientation ->
                Timber.d("onReactFullScreenMode - parentHeight / Orientation: $parentHeight / $orientation.")
                if (orientation == Configuration.ORIENTATION_PORTRAIT ||
                    orientation == Configuration.ORIENTATION_LANDSCAPE
                ) {
                    availableSpace = parentHeight
                    reactFullScreenMode(forcedHeight = availableSpace)
                }
            }
        )
        setupControlsClickListener()
        presenter.observeKillerEvents()
        // The view starts in React-only mode. onSizeSetup receives the React height and 0.0, and
        // passes them on to setupReactSection, which hands them to the presenter to set up the
        // React component.
        reactFullScreenMode(
            onSizeSetup = { reactHeight, videoHeight -> setupReactSection(reactHeight, videoHeight) },
            forcedHeight = null,
            uiHeight = null
        )
    }

    override fun initializeReactSection(reactHeight: Double, videoHeight: Double) {
        // The reactHeight parameter is not used here. The page name chosen at construction and the
        // video height are what reach the presenter.
        presenter.setupReactComponent(reactPageName)
        presenter.observeReactMessageEvents(videoHeight)
    }

    override fun toolbarHeight(): Int {
        // Returns 0 when no contract is attached.
        return contract?.toolbarHeight() ?: 0
    }

    override fun hideVideoContainer() {
        // Hiding the video is the same as switching to React-only mode at the presenter's current
        // available height. That switch also empties the video containers and may disconnect.
        reactFullScreenMode(onSizeSetup = null, forcedHeight = null, uiHeight = null)
    }

    override fun enterFullScreenVideoMode() {
        // Full-screen video takes 100% of availableSpace, with a controls bar of 5%. For example,
        // 2000 px gives a 2000 px video and a 100 px bar.
        enterVideoMode(true, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
    }

    override fun enableRotationForFullscreenVideoInReact() {
        (this.activity as DashboardActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        videoMode = VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN
    }

    override fun disableRotationForFullscreenVideoInReact() {
        (this.activity as DashboardActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        videoMode = VideoMode.SEARCHLIGHT_VIDEO
    }

    override fun exitFullScreenVideoMode() {
        // Uses the split layout: video at 40%, React below it, and a 5% controls bar.
        enterVideoMode(false, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
    }

    override fun exitFullScreenVideoModeAndCloseConnection() {
        // Hides the video first, then disables the buttons, then disconnects. The hide step also
        // runs clearVideoContainers, which may already disconnect in single and grid modes.
        hideVideoContainer()
        disablePlaybackButtons()
        disconnectPreviousRecorderSession()
    }

    override fun activity(): FragmentActivity? {
        return activity
    }

    override fun context(): Context? {
        return context
    }

    override fun applicationContext(): Context? {
        return contract?.applicationContext()
    }

    override fun hideLoader() {
        LoaderDialog.dismissDialog()
    }

    override fun showLoader() {
        // Does nothing while the fragment is detached. Otherwise it posts the dialog to the UI
        // thread using the activity's fragment manager.
        this.activity?.supportFragmentManager?.let {
            activity?.runOnUiThread {
                LoaderDialog.showDialog(it)
            }
        }
    }

    override fun showControls() {
        // Acts only in fullscreen. The controls bar is made visible when swiping is allowed or
        // when the mode is single or pager video. The title bar is shown whenever fullscreen is
        // on.
        if (fullscreenVideoMode) {
            val playAllVisible = canScroll || videoMode == VideoMode.SINGLE_VIDEO || videoMode == VideoMode.SEARCHLIGHT_VIDEO || videoMode == VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN
            if (playAllVisible) {
                binding?.controls?.root?.visibility = View.VISIBLE
            }
            ArchiverUIBus.ARCHIVER_UI_BUS.onNext(ArchiverUIBus.ArchiverUIAction.SHOW_TITLE_BAR)
        }
    }

    override fun hideControls() {
        if (fullscreenVideoMode) {
            binding?.controls?.root?.visibility = View.GONE
            ArchiverUIBus.ARCHIVER_UI_BUS.onNext(ArchiverUIBus.ArchiverUIAction.HIDE_TITLE_BAR)
        }
    }

    override fun onSurfaceCreated(adapterPosition: Int) {
        // adapterPosition is the pager item whose surface was created. Only the page currently on
        // screen, outside a swipe, switches the buttons to Play-only.
        val recycler = binding!!.archiverRecyclerView

        Timber.i("onSurfaceCreated: event $adapterPosition vs recycler ${recycler.getCurrentPosition()}")

        if (recycler.getCurrentPosition() == adapterPosition && !dragged && !settled) {
            enablePlayOnly()
        }
    }

    override fun onSurfaceDestroyed(adapterPosition: Int) {
        // When the visible page loses its surface outside a swipe, the buttons are reset to their
        // default state with Play checked.
        val recycler = binding!!.archiverRecyclerView

        Timber.i("onSurfaceDestroyed: event $adapterPosition vs recycler ${recycler.getCurrentPosition()}")

        if (recycler.getCurrentPosition() == adapterPosition && !dragged && !settled) {
            resetPlayback()
        }
    }

    override fun enableScrollAndShowControls() {
        val displayOverlay = binding?.controls?.displayOverlay
        // A checked overlay toggle keeps swiping locked. Unchecked or missing toggles are treated
        // differently: only an explicit false re-enables scrolling.
        if (displayOverlay?.isChecked == false) {
            enableScroll()
        }
        // Outside fullscreen, the controls bar is laid over the bottom edge of the video.
        if (!fullscreenVideoMode) {
            moveControlsToTheBottomOfVideoContainer()
        }
    }

    /**
     * Anchors the controls bar's bottom to the video's bottom, so it overlaps the video, and
     * starts React right under the video. The dot indicator sits above the controls bar with a 1BU
     * margin. applyTo runs only inside the context branch, so without a context the constraint
     * changes are dropped and only the dots are made visible. The React height is 60% of
     * availableSpace, for example 1200 px of 2000.
     */
    override fun moveControlsToTheBottomOfVideoContainer() {
        binding?.apply {
            val constraintSet = ConstraintSet()
            constraintSet.clone(searchlightParent)
            constraintSet.clear(controls.root.id, ConstraintSet.TOP)
            constraintSet.clear(reactContainer.id, ConstraintSet.TOP)
            constraintSet.connect(controls.root.id, ConstraintSet.BOTTOM, archiverRecyclerView.id, ConstraintSet.BOTTOM)
            constraintSet.connect(reactContainer.id, ConstraintSet.TOP, archiverRecyclerView.id, ConstraintSet.BOTTOM)
            val context = this@SearchlightFragment.context
            if (context != null) {
                constraintSet.clear(dotIndicator.id, ConstraintSet.TOP)
                constraintSet.connect(dotIndicator.id, ConstraintSet.BOTTOM, controls.root.id, ConstraintSet.TOP)
                constraintSet.applyTo(searchlightParent)
                val params = dotIndicator.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = context.resources.getDimension(R.dimen.dp_1BU).toInt()
                dotIndicator.layoutParams = params
            } else {
                dotIndicator.visibility = View.VISIBLE
            }
            reactContainer.layoutParams = reactContainer.layoutParams.apply {
                // With the unlocked ratio, 0.4 for video plus 0.6 for React fills availableSpace
                // exactly, because the controls bar overlaps the video.
                this.height = (availableSpace * REACT_SWIPE_UNLOCKED_PORTRAIT_HEIGHT).toInt()
            }
        }
    }

    /**
     * Places the controls bar below the video and React below the bar. The constraint set is
     * applied only while ArchiverView.swipeLock is set; otherwise it is built and dropped. With
     * the lock, React gets 55% of availableSpace. For example, 2000 px leaves 800 px of video,
     * 1100 px of React and 100 px for the bar.
     */
    override fun moveControlsBetweenVideoAndReact() {
        binding?.apply {
            val constraintSet = ConstraintSet()
            constraintSet.clone(searchlightParent)
            constraintSet.clear(controls.root.id, ConstraintSet.BOTTOM)
            constraintSet.clear(reactContainer.id, ConstraintSet.TOP)
            constraintSet.connect(controls.root.id, ConstraintSet.TOP, archiverRecyclerView.id, ConstraintSet.BOTTOM)
            constraintSet.connect(reactContainer.id, ConstraintSet.TOP, controls.root.id, ConstraintSet.BOTTOM)
            if (ArchiverView.swipeLock.get()) {
                val context = this@SearchlightFragment.context
                if (context != null) {
                    constraintSet.clear(dotIndicator.id, ConstraintSet.BOTTOM)
                    constraintSet.connect(dotIndicator.id, ConstraintSet.TOP, archiverRecyclerView.id, ConstraintSet.TOP)
                    constraintSet.applyTo(searchlightParent)
                    val params = dotIndicator.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = context.resources.getDimension(R.dimen.dp_1BU).toInt()
                    dotIndicator.layoutParams = params
                } else {
                    dotIndicator.visibility = View.GONE
                }
                reactContainer.layoutParams = reactContainer.layoutParams.apply {
                    this.height = (availableSpace * REACT_SWIPE_LOCKED_PORTRAIT_HEIGHT).toInt()
                }
            }
        }
    }

    override fun disableScrollAndHideControls() {
        // Blocks horizontal swipes through the layout manager override, then moves the controls
        // out from over the video unless in fullscreen.
        canScroll = false
        if (!fullscreenVideoMode) {
            moveControlsBetweenVideoAndReact()
        }
    }

    private fun setupViews() {
        // Initial state: an empty list, all playback buttons disabled, and the date button wired
        // to the picker.
        setupEmptyRecyclerView()
        disablePlaybackControls()
        setupDatePicker()
    }

    /**
     * One snap helper is shared by the pager and single-video setups so each swipe stops on
     * exactly one camera page.
     */
    private val snapHelper = PagerSnapHelper()

    /**
     * A horizontal layout manager whose swiping is also gated by canScroll. For example, with
     * canScroll false, drags do not move the pager even though the base class allows it.
     */
    private val linearLayoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        override fun canScrollHorizontally(): Boolean {
            return canScroll && super.canScrollHorizontally()
        }
    }

    /**
     * calendar holds local time and pickerCalendar holds UTC. Both are filled by
     * presenter.setupDate and setupTime. onTimeSet compares pickerCalendar's instant with the
     * recorder-biased current time and stores calendar's time as the archive date.
     */
    private var calendar = Calendar.getInstance()

    private var pickerCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    /**
     * Resets the recycler to an empty ArchiverAdapter with a default vertical layout manager.
     * Callers use this as the "no video" state for the recycler.
     */
    private fun setupEmptyRecyclerView() {
        val recycler = binding!!.archiverRecyclerView

        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = ArchiverAdapter(emptyArray(), this)
    }

    private fun enableScroll() {
        canScroll = true
    }

    override fun reAuthorizeArchiver() {
        // pendingReAuth makes repeated calls a no-op until reactFullScreenMode or a pending play
        // clears the flag. Each stored single-video cell whose first device points at a DVR id
        // also found in the cached DVR map gets that cached DVR. The cells are then persisted and
        // WebRTC is reconnected. For example, cells on recorders 3, 3 and 5 with a cache holding 3
        // both get the cached recorder 3. Cells with no devices make first() throw.
        if (!pendingReAuth.get()) {
            pendingReAuth.set(true)
            val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
            UserPreferencesHelper.retrieveDVRMap(context).forEach { dvr ->
                cells.forEach {
                    if (it.devices.first().dvr?.id == dvr.id) {
                        it.devices.first().dvr = dvr
                    }
                }
            }
            UserPreferencesHelper.persistSingleVideoCells(cells, context)
            triggerWebRTCConnection()
        }
    }

    /**
     * Hides the background view in the binding. It has no effect after the view is destroyed.
     */
    fun hideMarchBackground(){
        binding?.marchBackgroundFragment?.visibility = View.GONE
    }

    /**
     * Locked swiping gives React 55%, unlocked gives 60%. These pair with the 40% video height.
     */
    private fun getReactHeightRatio(): Double {
        return if (ArchiverView.swipeLock.get()) REACT_SWIPE_LOCKED_PORTRAIT_HEIGHT else REACT_SWIPE_UNLOCKED_PORTRAIT_HEIGHT
    }

    private fun getVideoHeightRatio(): Double {
        return REACT_VIDEO_PORTRAIT_HEIGHT
    }

    /**
     * Rebuilds the recycler as a horizontal single-video pager starting at position. It clears the
     * shared disconnectionDisposable first. The UI block may run later than the connection-state
     * observer and the visibility counter set up below it, unless the caller is already on the UI
     * thread. Each call adds another scroll listener to the recycler.
     */
    internal fun setupRecyclerViewForSingleVideo(position: Int, baseVideoArray: Array<VideoGridCell>) {
        disconnectionDisposable.clear()
        activity?.runOnUiThread {
            currentPosition = position
            videoMode = VideoMode.SINGLE_VIDEO
            // availableSpace is refreshed from the presenter before the video is sized. In this
            // mode the controls factor is 0.1 on landscape phones and 0.05 otherwise.
            availableSpace = presenter.getAvailableHeight()
            contract?.adjustOrientationToVideoMode(videoMode)
            enterVideoMode(true, getControlsHeightFactor(), FULL_HEIGHT, false)
            adjustVisibilityOfComponents(videoMode)
            snapHelper.attachToRecyclerView(binding!!.archiverRecyclerView)
            binding?.archiverRecyclerView?.apply {
                layoutManager = linearLayoutManager
                adapter = SingleVideoAdapter(
                    baseVideoArray,
                    position,
                    SingleVideoCameraCallback(this@SearchlightFragment),
                    SingleVideoControlsImpl(this@SearchlightFragment)
                )
            }
            // Scrolls without animation to the requested camera, so the snap helper does not have
            // to move across pages.
            binding?.archiverRecyclerView?.scrollToPosition(position)
            binding?.archiverRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    getScrollStateName(newState)
                    // dragged and settled are recomputed on each state change, so both become
                    // false again when the scroll is idle.
                    dragged = newState == RecyclerView.SCROLL_STATE_DRAGGING
                    settled = newState == RecyclerView.SCROLL_STATE_SETTLING
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        currentPosition = recyclerView.getCurrentPosition()
                    }
                }
            })
            enablePlaybackControls()
            // Play starts unchecked here, while the playback buttons are enabled just above.
            binding?.controls?.play?.isChecked = false
        }

        // Whenever the presenter reports a new archive date for a position, the dataset is rebuilt
        // through invalidateDataset. That call comes back into this method.
        presenter.observeConnectionState(binding!!.archiverRecyclerView) { position, date ->
            invalidateDataset(position, date)
        }

        presenter.initUIVisibilityCounter(binding!!.archiverRecyclerView)
    }

    /**
     * Shows the stored cameras as a swipeable pager. forcedFullScreen, when given, overrides the
     * first stored cell's fullScreen flag. For example, null with a first cell marked fullScreen
     * gives SEARCHLIGHT_VIDEO_FULL_SCREEN and a 100% video. An empty stored list makes first()
     * throw. The second UI block resets the buttons to Play-only, shows the controls, and replays
     * Play if re-authorization is pending.
     */
    internal fun setupRecyclerViewForSearchlight(forcedFullScreen: Boolean? = null) {
        this.activity?.runOnUiThread {
            videoMode = VideoMode.SEARCHLIGHT_VIDEO
            currentPosition = 0
            val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
            val isFullScreen = cells.first().fullScreen
            if (forcedFullScreen ?: isFullScreen) {
                videoMode = VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN
                contract?.adjustOrientationToVideoMode(VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN)
            }
            enterVideoMode(forcedFullScreen ?: isFullScreen, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
            adjustVisibilityOfComponents(videoMode)
            snapHelper.attachToRecyclerView(binding!!.archiverRecyclerView)
            binding?.archiverRecyclerView?.layoutManager = linearLayoutManager
            binding?.archiverRecyclerView?.adapter = ArchiverAdapter(
                cells,
                this
            )
            // The dot indicator follows the pager pages. adjustVisibilityOfComponents makes it
            // visible in both pager modes.
            binding?.dotIndicator?.attachToRecyclerView(binding!!.archiverRecyclerView)
            binding?.archiverRecyclerView?.addOnScrollListener(SearchlightFragmentSetupRecyclerViewForSearchlight11(this))
        }
        presenter.initUIVisibilityCounter(binding!!.archiverRecyclerView)
        this.activity?.runOnUiThread {
            resetPlayback()
            enablePlayOnly()
            showControls()
            triggerPlayWithADelayIfReauthIsPending()
        }
    }

    /**
     * While re-authorization is pending, waits 500 ms on GlobalScope and then presses Play on the
     * UI thread. onPlayClick then sends PLAY and clears the flag. If the context is gone by then,
     * nothing happens.
     */
    private fun triggerPlayWithADelayIfReauthIsPending() {
        if (pendingReAuth.get()) {
            GlobalScope.launch {
                delay(500L)
                this@SearchlightFragment.context?.runOnUIThread { onPlayClick() }
            }
        }
    }

    /**
     * Maps RecyclerView scroll states to names for the log. Any other value logs as UNKNOWN.
     */
    internal fun getScrollStateName(newState: Int) {
        val name = when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                "IDLE"
            }
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                "DRAGGING"
            }
            RecyclerView.SCROLL_STATE_SETTLING -> {
                "SETTLING"
            }
            else -> "UNKNOWN"
        }
        Timber.i("new state is: $name")
    }

    /**
     * Behaviour depends on the last page requested, as stored in preferences. From notifications
     * it leaves fullscreen, or goes home when already split. From video access or maps it unlocks
     * swiping, then closes the grid, or closes single video, or reports that nothing was shown. On
     * any other page it closes fullscreen video and disconnects.
     */
    fun onBackPressed(
        onNoVideoVisible: () -> Unit,
        hideDashboardComponents: () -> Unit,
        reAdjustUI: () -> Unit
    ) {
        val page = UserPreferencesHelper.retrieveLastRequestedSLPage(context)
        if (page == NativePageNames.NOTIFICATIONS_MSG.value) {
            if (fullscreenVideoMode) {
                enterVideoMode(false, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
            } else {
                contract?.backToHome()
            }
        } else if (page == NativePageNames.COMMAND_VIDEO_ACCESS_MSG.value
            ||
            page == NativePageNames.MAPS_MSG.value
        ) {
            enableScroll()
            // The grid is torn down and replaced with an empty one, React takes the whole height,
            // and the callbacks let the host adjust the dashboard.
            if (binding!!.gridContainer.visibility == View.VISIBLE) {
                hideGridAndDisconnect(hideDashboardComponents)
                reAdjustUI.invoke()
            } else if (binding!!.archiverRecyclerView.visibility == View.VISIBLE) {
                // Closing single video empties the pager and audio options. gridContainer then
                // gets the return value of the chosen branch: VISIBLE when going back to the grid,
                // INVISIBLE after hiding the video.
                setupEmptyRecyclerView()
                binding!!.archiverRecyclerView.visibility = View.GONE
                AudioOptionsBinder.notAvailable()
                UserPreferencesHelper.persistAudioChannel("", context)
                binding!!.gridContainer.visibility = if (fromGrid) {
                    // Clears the helper's camera device map before showGrid rebuilds or refreshes
                    // the grid.
                    WebRTCConnectionHelper.webRTCConnectionHelper.cameraDevicesMap.clear()
                    showGrid()
                } else {
                    reAdjustUI.invoke()
                    hideSingleVideoAndDisconnect(hideDashboardComponents)
                }
            } else {
                onNoVideoVisible()
                reAdjustUI.invoke()
            }
        } else if (fullscreenVideoMode) {
            hideVideoAndDisconnect()
        }
    }

    /**
     * Switches to grid mode. It stops the connection-state observer and the countdown, then either
     * refreshes the existing grid fragment or builds one from the stored grid and last opened
     * type. The views change only if the contract supplies a fragment manager, yet VISIBLE is
     * returned in every case so onBackPressed can assign it.
     */
    private fun showGrid(): Int {
        videoMode = VideoMode.GRID_VIDEO
        presenter.clearConnectionStateDisposable()
        presenter.shutdownCountdown()
        contract?.adjustOrientationToVideoMode(videoMode)
        contract?.supportFragmentManager()?.let { manager ->
            binding!!.archiverRecyclerView.visibility = View.INVISIBLE
            binding!!.gridSwitcher.root.visibility = View.VISIBLE
            binding!!.controls.root.visibility = View.GONE
            if (gridFragment != null) {
                Timber.d("Reusing grid @ showGrid().")
                (gridFragment as InnerGridPagerFragment?)?.notifyDatasetChanged()
            } else {
                Timber.d("Calling setup @ showGrid().")
                setupGrid(
                    UserPreferencesHelper.retrieveGrid(context).toTypedArray(),
                    manager,
                    UserPreferencesHelper.retrieveLastOpenedGrid(context)
                )
            }
            contract?.setupVisibilityOfMenuItems(videoMode)
        }
        return View.VISIBLE
    }

    private fun setupEmptyGrid() {
        // Dropping the reference makes the next showGrid build a new grid instead of refreshing
        // this empty one. The empty grid replaces the container's fragment and the container is
        // hidden.
        gridFragment = null
        activity?.runOnUiThread {
            contract?.supportFragmentManager()?.let { manager ->
                setupGrid(emptyArray(), manager, GridTypeEnum.FIRST)
            }
            binding?.gridContainer?.visibility = View.INVISIBLE
        }
    }

    /**
     * Tears down the grid and returns to React-only mode. The recorder session is closed only when
     * the new data source is off.
     */
    private fun hideGridAndDisconnect(hideDashboardComponents: () -> Unit) {
        binding!!.gridSwitcher.root.visibility =
            View.GONE
        setupEmptyGrid()
        reactFullScreenMode(onSizeSetup = null, forcedHeight = null, uiHeight = null)
        hideDashboardComponents.invoke()
        if (!isNewDataSourceEnabled()) {
            disconnectPreviousRecorderSession()
        }
    }

    /**
     * Hides the single-video UI and returns INVISIBLE, which onBackPressed assigns to
     * gridContainer.
     */
    private fun hideSingleVideoAndDisconnect(hideDashboardComponents: () -> Unit): Int {
        binding!!.gridSwitcher.root.visibility =
            View.GONE
        binding!!.controls.root.visibility = View.GONE
        reactFullScreenMode(onSizeSetup = null, forcedHeight = null, uiHeight = null)
        hideDashboardComponents.invoke()
        if (!isNewDataSourceEnabled()) {
            disconnectPreviousRecorderSession()
        }
        return View.INVISIBLE
    }

    /**
     * Same teardown as exitFullScreenVideoModeAndCloseConnection, except the disconnect is skipped
     * under the new data source.
     */
    private fun hideVideoAndDisconnect() {
        hideVideoContainer()
        disablePlaybackButtons()
        if (!isNewDataSourceEnabled()) {
            disconnectPreviousRecorderSession()
        }
    }

    internal fun setupReactSection(reactHeight: Double, videoHeight: Double = 0.0) {
        presenter.initializeReactSection(reactHeight, videoHeight)
    }

    /**
     * Empties both the grid and the pager for every mode. In single and grid modes, it also closes
     * the recorder session, unless the new data source is on or the selected server's connection
     * type contains "Device".
     */
    private fun clearVideoContainers() {
        when (videoMode) {
            VideoMode.SINGLE_VIDEO, VideoMode.GRID_VIDEO -> {
                setupEmptyGrid()
                setupEmptyRecyclerView()
                val isDeviceType = context?.let {
                    (it as DashboardActivity).presenter.serverProvider
                        .getSelectedServerSimple(SLDatabase.getDatabase(requireContext())).connectionType.contains("Device")
                } ?: false
                if (!isNewDataSourceEnabled() && !isDeviceType) {
                    disconnectPreviousRecorderSession()
                }
            }
            else -> {
                setupEmptyGrid()
                setupEmptyRecyclerView()
            }
        }
    }

    /**
     * Puts the fragment into React-only mode. It clears pending re-authorization, empties the
     * video containers (which may disconnect), sets NO_VIDEO, and gives the React container the
     * whole height. The height is forcedHeight when given, otherwise the presenter's available
     * height. For example, forcedHeight 1800 sets availableSpace and the React container to 1800.
     * uiHeight is replaced only when a value is passed.
     */
    fun reactFullScreenMode(
        onSizeSetup: ((Double, Double) -> Unit)? = null,
        forcedHeight: Int? = null,
        uiHeight: Int? = null
    ) {
        pendingReAuth.set(false)
        clearVideoContainers()
        videoMode = VideoMode.NO_VIDEO
        contract?.adjustOrientationToVideoMode(videoMode)
        adjustVisibilityOfComponents(videoMode)
        val reactHeight = (forcedHeight ?: presenter.getAvailableHeight()).toDouble()
        availableSpace = reactHeight.toInt()
        val contractHeight = availableSpace
        uiHeight?.let {
            this.uiHeight = uiHeight
        }
        Timber.i("Entering full screen mode for react. Available space: $availableSpace")
        // The layout part is skipped once the view is destroyed. The mode and flags below are
        // still reset.
        if (binding != null) {
            val reactContainerParams = binding!!.reactContainer.layoutParams
            reactContainerParams.height = contractHeight
            binding!!.reactContainer.layoutParams = reactContainerParams

            binding!!.archiverRecyclerView.visibility = View.GONE
            binding!!.controls.root.visibility = View.GONE
            binding!!.reactContainer.visibility = View.VISIBLE
        }
        // The React section is always told that the video height is 0.0 in this mode.
        onSizeSetup?.invoke(reactHeight, 0.0)
        fullscreenVideoMode = false
        canScroll = true
    }

    /**
     * Sizes the video views from availableSpace. Fullscreen gives the recycler availableSpace ×
     * videoHeightFactor and the bar availableSpace × controlsHeightFactor, hides React and starts
     * the controls countdown. The split layout uses 40% video, 55% or 60% React and the given bar
     * factor. For example, 2000 px unlocked gives 800, 1200 and 100 px. keepVisibility leaves the
     * bar's current visibility alone.
     */
    private fun enterVideoMode(
        fullscreen: Boolean = false,
        controlsHeightFactor: Double = CONTROLS_SMALL_HEIGHT,
        videoHeightFactor: Double = FULL_HEIGHT,
        keepVisibility: Boolean = false
    ) {
        Timber.i("Entering video mode, autoFullScreen? $fullscreen")
        if (fullscreen) {
            val videoContainerHeight = availableSpace
            binding!!.archiverRecyclerView.layoutParams =
                binding!!.archiverRecyclerView.layoutParams.apply {
                    this.height = (videoContainerHeight * videoHeightFactor).toInt()
                }

            binding!!.controls.root.layoutParams = binding!!.controls.root.layoutParams.apply {
                this.height = (videoContainerHeight * controlsHeightFactor).toInt()
            }

            binding!!.archiverRecyclerView.visibility = View.VISIBLE
            if (!keepVisibility)
                binding!!.controls.root.visibility = View.VISIBLE
            binding!!.reactContainer.visibility = View.GONE
            // In fullscreen the flag is set before the entered notification. In the split branch
            // it is set after the exited notification.
            fullscreenVideoMode = fullscreen
            notifyFullScreenVideoEntered()
            presenter.runCountdown()
        } else {
            val reactContainerHeight = availableSpace * getReactHeightRatio()
            val videoContainerHeight = availableSpace * getVideoHeightRatio()
            val playAllContainerHeight = availableSpace * controlsHeightFactor

            binding!!.apply {
                archiverRecyclerView.layoutParams = archiverRecyclerView.layoutParams.apply {
                    this.height = videoContainerHeight.toInt()
                }
                reactContainer.layoutParams = reactContainer.layoutParams.apply {
                    this.height = reactContainerHeight.toInt()
                }
                controls.root.layoutParams = controls.root.layoutParams.apply {
                    this.height = playAllContainerHeight.toInt()
                }
                archiverRecyclerView.visibility = View.VISIBLE
                if (!keepVisibility)
                    controls.root.visibility = View.VISIBLE
                reactContainer.visibility = View.VISIBLE
            }
            notifyFullScreenVideoExited()
            fullscreenVideoMode = fullscreen
        }
        // Dismisses any loader at the end of every mode switch.
        hideLoader()
    }

    /**
     * Runs the enter and exit notifications on GlobalScope coroutines, so they are not tied to
     * this fragment's lifecycle or thread.
     */
    private fun notifyFullScreenVideoEntered() {
        GlobalScope.launch {
            SearchlightFragmentNotifyFullScreenVideoEntered1()
        }
    }

    private fun notifyFullScreenVideoExited() {
        GlobalScope.launch {
            SearchlightFragmentNotifyFullScreenVideoExited1()
        }
    }

    private fun setupControlsClickListener() {
        // Tapping the controls bar restarts the countdown, unless the presenter's gone flag is
        // set.
        binding!!.controls.root.setOnClickListener {
            if (!presenter.gone.get()) {
                presenter.runCountdown()
            }
        }
    }

    /**
     * Play and pause. Pager modes clear fast-forward and rewind, reset their blinking, and publish
     * PLAY or PAUSE for the visible camera. A pending re-authorization forces PLAY once and clears
     * the flag. Otherwise an unchecked play button at handling time gives PLAY and a checked one
     * gives PAUSE. Single video hands the button to SinglePlaybackPresenter with three callbacks:
     * refresh an item, stop the connection-state observer, and restart it with adjusted intervals.
     * Other modes ignore the click.
     */
    internal fun onPlayClick() {
        if (!presenter.gone.get()) {
            presenter.runCountdown()
        }

        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                resetFFAndREW()
                archiverUtils.manageBlinkEffect(
                    binding!!.controls.rewind,
                    PlaybackEventBus.EventType.PLAY
                )
                archiverUtils.manageBlinkEffect(
                    binding!!.controls.forward,
                    PlaybackEventBus.EventType.PLAY
                )
                // This local shadows the currentPosition field. The event targets whatever page
                // the recycler shows now.
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val device = archiverUtils.retrieveCameraDevice(context, currentPosition)
                enablePlaybackControls()
                if (pendingReAuth.get()) {
                    PlaybackEventBus.PLAYBACK_BUS.onNext(
                        PlaybackEvent(
                            PlaybackEventBus.EventType.PLAY,
                            currentPosition,
                            device
                        )
                    )
                    pendingReAuth.set(false)
                } else {
                    if (!binding!!.controls.play.isChecked) {
                        PlaybackEventBus.PLAYBACK_BUS.onNext(
                            PlaybackEvent(
                                PlaybackEventBus.EventType.PLAY,
                                currentPosition,
                                device
                            )
                        )
                    } else {
                        PlaybackEventBus.PLAYBACK_BUS.onNext(
                            PlaybackEvent(
                                PlaybackEventBus.EventType.PAUSE,
                                currentPosition,
                                device
                            )
                        )
                    }
                }
            }
            VideoMode.SINGLE_VIDEO -> {
                resetFFAndREW()
                archiverUtils.manageBlinkEffect(
                    binding!!.controls.rewind,
                    PlaybackEventBus.EventType.PLAY
                )
                archiverUtils.manageBlinkEffect(
                    binding!!.controls.forward,
                    PlaybackEventBus.EventType.PLAY
                )
                enablePlaybackControls()

                singlePlaybackPresenter.onPlayPauseClick(
                    binding!!.controls.play,
                    binding!!.archiverRecyclerView,
                    { position ->
                        singlePlaybackPresenter.notifyItemChanged(position, binding!!.archiverRecyclerView)
                    },
                    {
                        presenter.clearConnectionStateDisposable()
                    },
                    {
                        presenter.adjustIntervalValues()
                        presenter.observeConnectionState(binding!!.archiverRecyclerView) { position, date ->
                            invalidateDataset(position, date)
                        }
                    }
                )
            }
            else -> {
                //no-op
            }
        }
    }

    /**
     * Publishes FORWARD for the visible pager camera, or asks SinglePlaybackPresenter to step
     * forward. In both cases the button states are then derived from the new speed.
     */
    private fun onForwardClick() {
        if (!presenter.gone.get()) {
            presenter.runCountdown()
        }

        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val device = archiverUtils.retrieveCameraDevice(context, currentPosition)
                PlaybackEventBus.PLAYBACK_BUS.onNext(
                    PlaybackEvent(
                        PlaybackEventBus.EventType.FORWARD,
                        currentPosition,
                        device
                    )
                )
                manageFFOrREWClick(currentPosition, PlaybackEventBus.EventType.FORWARD)
            }
            VideoMode.SINGLE_VIDEO -> {
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()

                singlePlaybackPresenter.onForwardClick(binding!!.archiverRecyclerView)
                manageFFOrREWClick(currentPosition, PlaybackEventBus.EventType.FORWARD)
            }
            else -> {
                //no-op
            }
        }

    }

    /**
     * Mirror of onForwardClick with REWIND. The single-video direction comes from the stored
     * rewind speed, negated.
     */
    private fun onRewindClick() {
        if (!presenter.gone.get()) {
            presenter.runCountdown()
        }

        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val device = archiverUtils.retrieveCameraDevice(context, currentPosition)
                PlaybackEventBus.PLAYBACK_BUS.onNext(
                    PlaybackEvent(
                        PlaybackEventBus.EventType.REWIND,
                        currentPosition,
                        device
                    )
                )
                manageFFOrREWClick(currentPosition, PlaybackEventBus.EventType.REWIND)
            }
            VideoMode.SINGLE_VIDEO -> {
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()

                singlePlaybackPresenter.onRewindClick(binding!!.archiverRecyclerView)
                manageFFOrREWClick(currentPosition, PlaybackEventBus.EventType.REWIND)
            }
            else -> {
                //no-op
            }
        }
    }

    /**
     * Derives the new speed from the current direction and the pressed button. A negative speed
     * checks rewind and makes it blink at that speed, and resets forward's blink. Zero or positive
     * does the same for forward. Play is unchecked either way. For example, single video with a
     * stored rewind speed of 4 passes a direction of -4.
     */
    private fun manageFFOrREWClick(position: Int, playbackEvent: PlaybackEventBus.EventType) {
        val playbackSpeed = archiverUtils.adjustPlaybackSpeed(
            getCurrentPlaybackDirection(position, playbackEvent), playbackEvent
        )
        binding!!.controls.apply {
            if (playbackSpeed < 0) {
                rewind.isChecked = true
                forward.isChecked = false
                play.isChecked = false
                archiverUtils.manageBlinkEffect(
                    rewind,
                    PlaybackEventBus.EventType.REWIND,
                    playbackSpeed,
                    binding!!.controls.rewind.isChecked
                )
                archiverUtils.manageBlinkEffect(
                    forward,
                    PlaybackEventBus.EventType.FORWARD
                )
            } else {
                rewind.isChecked = false
                forward.isChecked = true
                play.isChecked = false
                archiverUtils.manageBlinkEffect(
                    forward,
                    PlaybackEventBus.EventType.FORWARD,
                    playbackSpeed,
                    binding!!.controls.forward.isChecked
                )
                archiverUtils.manageBlinkEffect(
                    rewind,
                    PlaybackEventBus.EventType.REWIND
                )
            }
        }
    }

    /**
     * Reset. Pager modes reset the buttons with Play unchecked and publish RESET for the visible
     * camera. Single video lets SinglePlaybackPresenter reset. Its callback then forgets the
     * chosen date and the picker history and restarts the connection-state observer.
     */
    private fun onResetClick() {
        if (!presenter.gone.get()) {
            presenter.runCountdown()
        }

        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                resetPlayback(false)
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val device = archiverUtils.retrieveCameraDevice(context, currentPosition)
                PlaybackEventBus.PLAYBACK_BUS.onNext(
                    PlaybackEvent(
                        PlaybackEventBus.EventType.RESET,
                        currentPosition,
                        device
                    )
                )
            }
            VideoMode.SINGLE_VIDEO -> {
                singlePlaybackPresenter.onResetClick(binding!!.archiverRecyclerView) {
                    resetPlayback(false)
                    date = null
                    archiveTimes.clear()
                    archiveDates.clear()
                    presenter.observeConnectionState(binding!!.archiverRecyclerView) { position, date ->
                        invalidateDataset(position, date)
                    }
                }
            }
            else -> {
                //no-op
            }
        }
    }

    /**
     * Pager modes send DISPLAY_OVERLAY when the toggle is checked and hide the dot indicator;
     * otherwise they send HIDE_OVERLAY and show the dots. Single video only stores the choice,
     * which adjustVisibilityOfComponents reads back into the toggle.
     */
    private fun onDisplayOverlayClick() {
        val isChecked = binding!!.controls.displayOverlay.isChecked
        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val device = archiverUtils.retrieveCameraDevice(context, currentPosition)
                val action: PlaybackEventBus.EventType
                if (isChecked) {
                    binding!!.dotIndicator.visibility = View.GONE
                    action = PlaybackEventBus.EventType.DISPLAY_OVERLAY
                } else {
                    binding!!.dotIndicator.visibility = View.VISIBLE
                    action = PlaybackEventBus.EventType.HIDE_OVERLAY
                }
                PlaybackEventBus.PLAYBACK_BUS.onNext(PlaybackEvent(action, currentPosition, device))
            }
            VideoMode.SINGLE_VIDEO -> {
                UserPreferencesHelper.persistDisplayTextOverlay(isChecked, requireContext())
            }
            else -> {
                //no-op
            }
        }
    }

    /**
     * Unchecks fast-forward and rewind and resets their blinking. Play is set to isPlayChecked,
     * true by default. It does nothing once the view is destroyed.
     */
    internal fun resetPlayback(isPlayChecked: Boolean = true) {
        Timber.d("Resetting playback buttons.")
        binding?.apply {
            controls.play.isChecked = isPlayChecked
            controls.rewind.isChecked = false
            archiverUtils.manageBlinkEffect(
                controls.rewind,
                PlaybackEventBus.EventType.RESET
            )
            controls.forward.isChecked = false
            archiverUtils.manageBlinkEffect(
                controls.forward,
                PlaybackEventBus.EventType.RESET
            )
        }
    }

    private fun resetFFAndREW() {
        binding!!.controls.apply {
            rewind.isChecked = false
            forward.isChecked = false
        }
    }

    /**
     * Single video reads the stored speeds, negating rewind. For example, a stored rewind speed of
     * 2 gives -2. Pager modes ask the view holder at position for its playbackDirection, which is
     * 0 when that holder is not currently bound.
     */
    private fun getCurrentPlaybackDirection(
        position: Int,
        type: PlaybackEventBus.EventType
    ): Int {
        return if (videoMode == VideoMode.SINGLE_VIDEO) {
            val currentPlaybackSpeed = if (type == PlaybackEventBus.EventType.REWIND)
                UserPreferencesHelper.retrieveCurrentFastRewindStreamSpeed(context).toInt() * -1
            else UserPreferencesHelper.retrieveCurrentFastForwardStreamSpeed(context).toInt()
            Timber.d("${videoMode.name} Current playback speed. $currentPlaybackSpeed")
            currentPlaybackSpeed
        } else {
            val currentPlaybackSpeed =
                (binding!!.archiverRecyclerView.findViewHolderForAdapterPosition(position)
                        as ArchiverAdapter.ArchiverViewHolder?)
                    ?.archiverView?.playbackDirection
                    ?: 0
            Timber.d("${videoMode.name} Current playback speed. $currentPlaybackSpeed")
            currentPlaybackSpeed
        }
    }

    /**
     * Enables Play and disables the other buttons, with the overlay forced unchecked. The click
     * listeners are attached again on every call so they all exist before the buttons are enabled
     * later.
     */
    internal fun enablePlayOnly() {
        Timber.d("Enabling only PLAY button.")
        binding?.apply {
            controls.play.apply {
                isEnabled = true
                setOnClickListener { onPlayClick() }
            }
            controls.rewind.apply {
                isEnabled = false
                setOnClickListener { onRewindClick() }
            }
            controls.forward.apply {
                isEnabled = false
                setOnClickListener { onForwardClick() }
            }
            controls.reset.apply {
                isEnabled = false
                setOnClickListener { onResetClick() }
            }
            controls.displayOverlay.apply {
                isEnabled = false
                isChecked = false
                setOnClickListener { onDisplayOverlayClick() }
            }
        }
    }

    /**
     * Enables all five controls and attaches their listeners. It throws if the view is already
     * destroyed.
     */
    private fun enablePlaybackControls() {
        binding!!.controls.apply {
            play.apply {
                isEnabled = true
                setOnClickListener { onPlayClick() }
            }
            rewind.apply {
                isEnabled = true
                setOnClickListener { onRewindClick() }
            }
            forward.apply {
                isEnabled = true
                setOnClickListener { onForwardClick() }
            }
            reset.apply {
                isEnabled = true
                setOnClickListener { onResetClick() }
            }
            displayOverlay.apply {
                isEnabled = true
                setOnClickListener { onDisplayOverlayClick() }
            }
        }
    }

    /**
     * For each cached DVR whose id also appears in dVRs, every stored cell whose first device uses
     * that id gets the cached DVR instance. archiveTransactionVideo is set to whether a pager mode
     * is active. For example, dVRs [3] with a cache of [3, 5] and cells on 3, 3 and 5 updates the
     * first two cells. The result is persisted for the setup that follows.
     */
    private fun applyUpdatedRecordersToVideoCells(dVRs: Array<DVR>) {
        val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
        UserPreferencesHelper.retrieveDVRMap(context).forEach { cached ->
            dVRs.forEach { current ->
                cells.forEach { cell ->
                    if (current.id == cached.id) {
                        if (cell.devices.first().dvr?.id == current.id) {
                            cell.devices.first().dvr = cached
                            cell.devices.first().archiveTransactionVideo =
                                videoMode == VideoMode.SEARCHLIGHT_VIDEO || videoMode == VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN
                        }
                    }
                }
            }
        }
        UserPreferencesHelper.persistSingleVideoCells(cells, context)
    }

    private fun disablePlaybackControls() {
        binding!!.controls.apply {
            play.isEnabled = false
            rewind.isEnabled = false
            forward.isEnabled = false
            reset.isEnabled = false
            displayOverlay.isEnabled = false
        }
    }

    /**
     * The cells argument is not used. Setup works from the stored cells once the presenter has
     * checked the connection type and chosen between direct recycler setup and WebRTC.
     */
    override fun setupVideoCells(cells: Array<VideoGridCell>) {
        videoMode = VideoMode.SEARCHLIGHT_VIDEO
        presenter.checkConnectionType(
            activity?.intent,
            SetupVideoCellsShowLoader(this),
            SetupVideoCellsHideLoader(this),
            SetupVideoCellsRecyclerSetup(this),
            SetupVideoCellsTriggerWebRtc(this)
        )
    }

    /**
     * Releases connection state before super.onDestroy. It clears the shared disposable, closes
     * the recorder session, resets the global WebRTC channel id and the presenter, and wipes
     * tokens and recorder sessions for all globally stored DVRs. disconnectionDisposable lives in
     * the companion, so clearing it here also affects any other instance.
     */
    override fun onDestroy() {
        disconnectionDisposable.clear()
        disconnectPreviousRecorderSession()
        ArchiverView.resetGlobalWebRTCChannelId()
        presenter.clear()
        val dvrs = UserPreferencesHelper.retrieveGlobalDVRs(context)
        WebRTCConnectionHelper.webRTCConnectionHelper.wipeSamlTokens(dvrs, context)
        WebRTCConnectionHelper.webRTCConnectionHelper.wipeRecorderSessions(dvrs, context)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this point, binding!! calls throw until onCreateView runs again.
        binding = null
    }

    /**
     * Opening a camera from the grid. fromGrid makes back return to the grid. A DISCONNECT stream
     * event is broadcast before the single-video pager is built from the stored cells.
     */
    override fun showSingleVideo(position: Int) {
        Timber.i("Showing Single Video position: $position")
        fromGrid = true
        videoMode = VideoMode.SINGLE_VIDEO
        presenter.adjustIntervalValues()
        adjustVisibilityOfComponents(videoMode)
        val simpleCells = UserPreferencesHelper.retrieveSingleVideoCells(context)
        StreamControlEventBus.instance.onNext(Pair("", StreamControlEvent.DISCONNECT))
        setupRecyclerViewForSingleVideo(position, simpleCells)
    }

    override fun showUI() {
        presenter.processUIVisibility()
    }

    override val isFullscreen: Boolean get() = fullscreenVideoMode

    /**
     * Guarded by pendingReAuth like reAuthorizeArchiver. An existing WebSocket is reused by
     * recreating the data channel for recorderId; otherwise a full WebRTC connection is started.
     */
    override fun reAuthorizeGrid(recorderId: String) {
        if (!pendingReAuth.get()) {
            Timber.tag("WEB_RTC").w("Calling reAuthorizeGrid().")
            pendingReAuth.set(true)
            if (WebRTCConnectionHelper.webRTCConnectionHelper.webSocket != null) {
                Timber.tag("WEB_RTC")
                    .i("WebSocket already exists, thus, re-creating data channel.")
                WebRTCConnectionHelper.webRTCConnectionHelper.reCreateDataChannel(
                    recorderId
                )
            } else {
                triggerWebRTCConnection()
            }
        }
    }

    /**
     * Once a data channel opens, the recorder is written into the stored cells and the current
     * mode's view is rebuilt. Single video restarts at position 0, the grid is rebuilt from the
     * stored grid and last type, and NO_VIDEO returns to React-only mode on the UI thread.
     */
    override fun onDataChannelOpened(dvr: DVR) {
        Timber.tag("WEB_RTC").d("onDataChannelOpened recorder: $dvr")
        applyUpdatedRecordersToVideoCells(arrayOf(dvr))
        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                setupRecyclerViewForSearchlight()
            }
            VideoMode.SINGLE_VIDEO -> {
                setupRecyclerViewForSingleVideo(0, UserPreferencesHelper.retrieveSingleVideoCells(context))
            }
            VideoMode.GRID_VIDEO -> {
                contract?.supportFragmentManager()?.let { manager ->
                    setupGrid(
                        UserPreferencesHelper.retrieveGrid(context).toTypedArray(),
                        manager,
                        UserPreferencesHelper.retrieveLastOpenedGrid(context)
                    )
                }
            }
            VideoMode.NO_VIDEO -> {
                activity?.runOnUiThread {
                    reactFullScreenMode(onSizeSetup = null, forcedHeight = null, uiHeight = null)
                }
            }
        }
    }

    override fun disconnectPreviousRecorderSession() {
        // Device-type servers skip all of this. Otherwise the stream of the page currently shown
        // is closed, the event subscription stops, every stored cell's recorder is disconnected,
        // and the buttons are reset. The cell lookup assumes the recycler position is within the
        // stored list.
        val isDeviceType = context?.let {
            (it as DashboardActivity).presenter.serverProvider
                .getSelectedServerSimple(SLDatabase.getDatabase(requireContext())).connectionType.contains("Device")
        } ?: false

        if (!isDeviceType) {
            val simpleCells = UserPreferencesHelper.retrieveSingleVideoCells(context)

            val pos = binding?.archiverRecyclerView.getCurrentPosition()

            if (simpleCells.isNotEmpty()) {
                val channelId = simpleCells[pos].devices.first().webRTCChannelId
                val recorderId = simpleCells[pos].devices.first().dvr?.id.toString()
                WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(
                    channelId, recorderId
                )
            }

            WebRTCConnectionHelper.webRTCConnectionHelper.stopEventSubscription()

            presenter.disconnectFromRecorders(
                simpleCells,
                disconnectWebRTCOnNonRXThread = true
            )
            resetPlayback()
        }
    }

    /**
     * Closes the stream of the visible cell, publishes DISCONNECT for it, and then empties the
     * adapter while keeping the current layout manager.
     */
    override fun disconnectPreviousChannel(){
        val simpleCells = UserPreferencesHelper.retrieveSingleVideoCells(context)

        val pos = binding!!.archiverRecyclerView.getCurrentPosition()
        if (simpleCells.isNotEmpty()) {
            val cameraDevice = simpleCells[pos].devices.first()
            val channelId = simpleCells[pos].devices.first().webRTCChannelId
            val recorderId = simpleCells[pos].devices.first().dvr?.id.toString()
            WebRTCConnectionHelper.webRTCConnectionHelper.closeStream(
                channelId, recorderId
            )
            PlaybackEventBus.PLAYBACK_BUS.onNext(
                PlaybackEvent(PlaybackEventBus.EventType.DISCONNECT, pos, cameraDevice)
            )
        }
        binding!!.archiverRecyclerView.adapter = ArchiverAdapter(emptyArray(), this)
    }

    override fun disablePlaybackButtons() {
        disablePlaybackControls()
    }

    /**
     * Shows a long toast and runs the back logic with no-op callbacks, so the video is closed as
     * if the user pressed back.
     */
    override fun onRecorderNotAvailable() {
        this@SearchlightFragment.activity?.runOnUiThread {
            Toast.makeText(context, "The recorder is not reachable directly, and user has no rights to use WebRTC protocol.", Toast.LENGTH_LONG).show()
            onBackPressed({}, {}, {})
        }
    }

    /**
     * Only logs. No state changes on a recorder logout.
     */
    override fun onRecorderSessionLogout(recorderId: String) {
        Timber.tag("WEB_RTC").w("onRecorderSessionLogout recorderId: $recorderId")
    }

    /**
     * Registers this fragment as the helper's activity contract before connecting, with loader
     * callbacks for the connection attempt.
     */
    override fun triggerWebRTCConnection() {
        Timber.tag("WEB_RTC").i("Calling triggerWebRTCConnection.")
        WebRTCConnectionHelper.webRTCConnectionHelper.activityContract = this
        presenter.connectWebRTC(
            TriggerWebRtcShowLoader(this),
            TriggerWebRtcHideLoader(this)
        )
    }

    /**
     * Backed by preferences rather than a field, so every read returns the last persisted mode.
     */
    var currentPTZController: PTZControlMode
        get() = UserPreferencesHelper.retrievePTZControlMode(context)
        set(ptzControlMode) {
            UserPreferencesHelper.persistPTZControlMode(ptzControlMode, context)
        }

    /**
     * Quality stored for the channel on the visible single-video page. HIGH is returned when the
     * adapter is not a SingleVideoAdapter, its array is empty, or the cell has no devices.
     */
    fun getCurrentStreamQuality(): StreamQuality {
        return if (binding?.archiverRecyclerView?.adapter is SingleVideoAdapter) {
            val adapter = binding!!.archiverRecyclerView.adapter as SingleVideoAdapter?
            val position = binding!!.archiverRecyclerView.getCurrentPosition()
            if (adapter?.videoArray?.isNotEmpty() == true && adapter.videoArray[position].devices.isNotEmpty()) {
                val cameraDevice = adapter.videoArray[position].devices.first()
                UserPreferencesHelper.retrieveCurrentStreamQuality(
                    cameraDevice.channelId,
                    context
                )
            } else StreamQuality.HIGH
        } else StreamQuality.HIGH
    }

    /**
     * Stores the quality for the visible channel and rebuilds the pager at the same position so
     * the stream is set up again. The skip flag is set first, even when no single-video adapter is
     * present, so the archive date survives the resolution change.
     */
    fun setStreamQualityForCamera(streamQuality: StreamQuality) {
        SingleVideoView.skipArchiveDateResetUntilNextResolutionReconfiguration.set(true)
        if (binding?.archiverRecyclerView?.adapter is SingleVideoAdapter) {
            val adapter = binding!!.archiverRecyclerView.adapter as SingleVideoAdapter
            val position = binding!!.archiverRecyclerView.getCurrentPosition()
            if (adapter.videoArray.isNotEmpty() && adapter.videoArray[position].devices.isNotEmpty()) {
                val channelId = adapter.videoArray[position].devices.first().channelId
                UserPreferencesHelper.persistCurrentStreamQuality(streamQuality, channelId, context)
                setupRecyclerViewForSingleVideo(
                    position,
                    UserPreferencesHelper.retrieveSingleVideoCells(context)
                )
            }
        }
    }

    /**
     * Landscape phones get a 10% controls bar and everything else gets 5%. For example, 1000 px
     * gives 100 or 50 px. A detached fragment gets 5%.
     */
    private fun getControlsHeightFactor(): Double {
        val activity = activity
        return if (activity != null && !isTablet(activity) &&
            OrientationEventBus.lastOrientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            CONTROLS_MID_HEIGHT
        } else CONTROLS_SMALL_HEIGHT
    }

    private fun setupDatePicker() {
        binding!!.controls.pickDate.setOnClickListener(getDateListener())
    }

    /**
     * Parallel histories of picked dates (year, month, day) and times (hour, minute).
     * showErrorDialog drops the failing last pick and replays the one before it. Picking a future
     * time or resetting clears both.
     */
    private var archiveDates = ArrayList<Array<Int>>()
    private var archiveTimes = ArrayList<Pair<Int, Int>>()

    /**
     * Records which view was clicked, then opens a date picker on today's date. maxDate blocks
     * future days.
     */
    private fun getDateListener(): View.OnClickListener {
        return View.OnClickListener { v ->
            context?.let {
                viewId = v.id
                val datePickerDialog = DatePickerDialog(
                    it,
                    this,
                    Calendar.getInstance().get(Calendar.YEAR),
                    Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
                datePickerDialog.show()
            }
        }
    }

    /**
     * month is zero-based, as DatePicker reports it. The date is pushed onto the history and a
     * 12-hour time picker opens at the current time. onTimeSet finishes the pick.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (viewId == binding!!.controls.pickDate.id) {
            presenter.setupDate(
                calendar,
                pickerCalendar,
                year,
                month,
                dayOfMonth
            )
            val dateOfYearMonthDay = arrayOf(year, month, dayOfMonth)
            archiveDates.add(dateOfYearMonthDay)
            val timePickerDialog = TimePickerDialog(
                context, this, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                false
            )
            timePickerDialog.show()
        }
    }

    /**
     * The time is added to the history before the view check. The picked UTC instant is compared
     * with standardBiasTime for the recorder's current time. A time not later than that becomes
     * the device's user-chosen archive date: it is persisted, reloaded into the adapter, and then
     * either seeked via STREAM_ARCHIVE on WebRTC-capable recorders or rebound otherwise. A later
     * time shows a toast and clears the chosen date and history. The adapter cast requires
     * single-video mode, the only mode where pickDate is shown.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        context?.let { context ->
            archiveTimes.add(Pair(hourOfDay, minute))
            if (viewId == binding!!.controls.pickDate.id) {
                SingleVideoView.skipArchiveDateResetUntilNextResolutionReconfiguration.set(true)

                presenter.setupTime(
                    calendar,
                    pickerCalendar,
                    hourOfDay,
                    minute
                )

                val tools = DateTools()
                val currentPosition = binding!!.archiverRecyclerView.getCurrentPosition()
                val adapter = binding!!.archiverRecyclerView.adapter as SingleVideoAdapter
                val metaCells = adapter.videoArray
                val device = metaCells[currentPosition].devices.first()
                val dvr = device.dvr
                val currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val biasedPickTime =
                    tools.formatTimeSingleVideoNoBias(pickerCalendar.time.time)
                val currentBiasTime =
                    tools.formatTimeSingleVideo(currentTime.timeInMillis, context, dvr)
                Timber.d("Comparing time, picked $biasedPickTime vs current $currentBiasTime")
                // Equal instants count as valid, so picking exactly the recorder's current time
                // still opens the archive.
                if (pickerCalendar.time.time <= tools.standardBiasTime(
                        currentTime.timeInMillis,
                        dvr,
                        context
                    )
                ) {
                    resetPlayback(false)
                    date = calendar.time
                    device.archiveDate = calendar.time
                    device.userChosenDate = true
                    archiverUtils.updatePersistedCamera(
                        context,
                        currentPosition,
                        device,
                        true
                    )
                    val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
                    // Formatted only for the log line below.
                    val biasedDate = tools.formatTimeSingleVideo(date?.time ?: 0, context, dvr)
                    (binding!!.archiverRecyclerView.adapter as SingleVideoAdapter).videoArray =
                        cells
                    Timber.i("User has chosen date: $biasedDate")
                    val isWebRTCEnabled = CommandUtils().isDVRWebRTCCapable(dvr, context)
                    if (isWebRTCEnabled) {
                        // Seek the running stream to the chosen archive date.
                        StreamControlEventBus.instance.onNext(
                            Pair(
                                device.channelId, StreamControlEvent.STREAM_ARCHIVE
                            )
                        )
                    } else {
                        adapter.notifyItemChanged(currentPosition)
                    }
                    // The connection-state observer is restarted with fresh intervals so later
                    // date reports trigger invalidateDataset.
                    presenter.adjustIntervalValues()
                    presenter.clearConnectionStateDisposable()
                    presenter.observeConnectionState(
                        binding!!.archiverRecyclerView
                    ) { position, date ->
                        invalidateDataset(position, date)
                    }
                } else {
                    Toast.makeText(context, "Date from the future, going back live!", Toast.LENGTH_SHORT)
                        .show()
                    presenter.clearConnectionStateDisposable()
                    date = null
                    archiveDates.clear()
                    archiveTimes.clear()
                }
            }
        }
    }

    /**
     * Writes date into the first device of the cell at position, then rebuilds the single-video
     * pager from those cells. In pager modes this also switches the fragment to SINGLE_VIDEO. For
     * example, position 2 updates the third stored cell. Grid mode is rebuilt from the stored grid
     * instead.
     */
    internal fun invalidateDataset(position: Int, date: Date?) {
        when (videoMode) {
            VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN, VideoMode.SINGLE_VIDEO -> {
                val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
                var counter = 0
                cells.forEach {
                    if (counter++ == position) {
                        it.devices.first().archiveDate = date
                    }
                }
                setupRecyclerViewForSingleVideo(position, cells)
            }
            VideoMode.GRID_VIDEO -> {
                contract?.supportFragmentManager()?.let { manager ->
                    setupGrid(
                        UserPreferencesHelper.retrieveGrid(context).toTypedArray(),
                        manager,
                        UserPreferencesHelper.retrieveLastOpenedGrid(context)
                    )
                }
            }
            else -> {
                //no-op
            }
        }
    }

    /**
     * Each of the three grid buttons passes a callback through fragmentManager, so it runs only
     * when the contract supplies a manager. The last opened grid type is pre-checked. The third
     * type forces portrait; the first two adjust orientation to the current mode.
     */
    fun setupGridSwitcher(cells: Array<VideoGridCell>) {
        val gte = UserPreferencesHelper.retrieveLastOpenedGrid(context)
        binding!!.gridSwitcher.apply {
            firstGrid.setOnClickListener {
                this@SearchlightFragment.fragmentManager(SearchlightFragmentSetupGridSwitcher111(this@SearchlightFragment, cells))
            }
            secondGrid.setOnClickListener {
                this@SearchlightFragment.fragmentManager(SearchlightFragmentSetupGridSwitcher121(this@SearchlightFragment, cells))
            }
            thirdGrid.setOnClickListener {
                this@SearchlightFragment.fragmentManager(SearchlightFragmentSetupGridSwitcher131(this@SearchlightFragment, cells))
            }
            when (gte) {
                GridTypeEnum.FIRST -> {
                    contract?.adjustOrientationToVideoMode(videoMode)
                    firstGrid.isChecked = true
                }
                GridTypeEnum.SECOND -> {
                    contract?.adjustOrientationToVideoMode(videoMode)
                    secondGrid.isChecked = true
                }
                GridTypeEnum.THIRD -> {
                    contract?.forcePortraitOrientation()
                    thirdGrid.isChecked = true
                }
            }
        }
    }

    private fun fragmentManager(onAvailable: (manager: FragmentManager) -> Unit) {
        contract?.supportFragmentManager()?.let { manager ->
            onAvailable.invoke(manager)
        }
    }

    /**
     * With the new data source, it reads the stored cell at position and returns silently if the
     * cell, device, DVR, domain recorder or a non-blank channel id is missing. It then puts a
     * CameraFragment into gridContainer, and the cells argument is not used. Without the flag, it
     * enters single mode and lets the presenter's connection check either build the pager from
     * cells or start WebRTC.
     */
    fun setupSingleVideo(position: Int = 0, cells: Array<VideoGridCell>) {
        if (isNewDataSourceEnabled()) {
            val cameraDevice = UserPreferencesHelper.retrieveSingleVideoCells(null).getOrNull(position)?.devices?.firstOrNull() ?: return
            val dvr = cameraDevice.dvr ?: return
            val recorder = dvr.toDomain() ?: return
            val channelId = cameraDevice.channelId.takeIf { it.isNotBlank() } ?: return
            videoMode = VideoMode.SINGLE_VIDEO
            fromGrid = false
            enterVideoMode(true, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
            adjustVisibilityOfComponents(videoMode)
            val fragmentManager = requireActivity().supportFragmentManager
            fragmentManager.beginTransaction()
                .replace(
                    R.id.gridContainer, CameraFragment.newInstance(
                        recorder,
                        CameraInfo(channelId, cameraDevice.cameraLabel)
                    )
                )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()
        } else {

            videoMode = VideoMode.SINGLE_VIDEO
            fromGrid = false
            enterVideoMode(true, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
            adjustVisibilityOfComponents(videoMode)
            presenter.checkConnectionType(
                activity?.intent,
                SetupSingleVideoShowLoader(this),
                SetupSingleVideoHideLoader(this),
                {
                    setupRecyclerViewForSingleVideo(
                        position, cells
                    )
                },
                SetupSingleVideoTriggerWebRtc(this)
            )
        }
    }

    /**
     * Enters grid mode and wires the switcher. The connection check then either builds the grid
     * directly from cells or defers to the WebRTC path.
     */
    fun setupGridFragment(
        cells: Array<VideoGridCell>,
        fragmentManager: FragmentManager,
        type: GridTypeEnum
    ) {
        videoMode = VideoMode.GRID_VIDEO
        enterVideoMode(true, CONTROLS_SMALL_HEIGHT, FULL_HEIGHT, false)
        adjustVisibilityOfComponents(videoMode)
        setupGridSwitcher(cells)
        // Over WebRTC the grid is set up in onDataChannelOpened, from the stored grid.
        UserPreferencesHelper.persistGrid(cells.arrayToArrayList(), context())
        presenter.checkConnectionType(
            this.activity?.intent,
            SearchlightFragmentSetupGridFragment1(this),
            SearchlightFragmentSetupGridFragment2(this),
            {
                Timber.d("Calling setup passed to checkConnectionType()")
                setupGrid(
                    cells, fragmentManager, type
                )
            },
            SearchlightFragmentSetupGridFragment3(this)
        )
    }

    /**
     * Runs on the UI thread. It hides the PTZ dropdown, sizes the switcher to the controls factor,
     * and replaces gridContainer with a new pager fragment, remembering it in gridFragment for
     * showGrid. switcherHeight reads the last completed layout, not the height just assigned, so
     * it is 0 before the switcher has ever been laid out. If the activity is gone, only an error
     * is logged.
     */
    internal fun setupGrid(
        cells: Array<VideoGridCell>,
        fragmentManager: FragmentManager,
        type: GridTypeEnum
    ) {
        activity?.apply {
            runOnUiThread {
                Timber.d("Setting up ${if (cells.isEmpty()) "empty" else "full"} grid.")
                (this@SearchlightFragment.activity as DashboardActivity?)?.showOrHidePTZControlModeDropDownMenu(View.GONE)

                binding!!.gridSwitcher.root.layoutParams = binding!!.gridSwitcher.root.layoutParams.apply {
                    this.height = (availableSpace * getControlsHeightFactor()).toInt()
                }
                val switcherHeight = binding!!.gridSwitcher.root.height
                // Both calls modify and persist the same array. The portrait and landscape
                // fragments therefore receive the same cell objects.
                val portraitCells = getPortraitCells(cells, type)
                val landscapeCells = getLandscapeCells(cells, type)
                binding!!.gridContainer.visibility = View.VISIBLE
                binding!!.dotIndicator.visibility = View.GONE
                val innerGridFragment = InnerGridPagerFragment(
                    uiHeight + switcherHeight,
                    portraitCells,
                    landscapeCells,
                    type,
                    this@SearchlightFragment
                )
                gridFragment = innerGridFragment
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.gridContainer, innerGridFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            }
        } ?: Timber.e("Activity null, could not setup grid.")
    }

    /**
     * Separates the corresponding specificity of each grid when setting fixed cells and data sets.
     *
     * @param layoutMaterial auxiliary array of [VideoGridCell] to store grid data.
     */
    private fun getPortraitCells(
        layoutMaterial: Array<VideoGridCell>,
        gridType: GridTypeEnum
    ): Array<VideoGridCell> {
        // The first and third types share one layout rule. Only the second type splits cells into
        // fixed views and a scrolling list.
        return when (gridType) {
            GridTypeEnum.FIRST -> updateFirstAndThirdGrids(layoutMaterial)
            GridTypeEnum.SECOND -> updateSecondGrid(layoutMaterial)
            GridTypeEnum.THIRD -> updateFirstAndThirdGrids(layoutMaterial)
        }
    }

    private fun getLandscapeCells(
        layoutMaterial: Array<VideoGridCell>,
        gridType: GridTypeEnum
    ): Array<VideoGridCell> {
        return when (gridType) {
            GridTypeEnum.FIRST -> updateFirstAndThirdGrids(layoutMaterial)
            GridTypeEnum.SECOND -> updateSecondGridLandscape(layoutMaterial)
            GridTypeEnum.THIRD -> updateFirstAndThirdGrids(layoutMaterial)
        }
    }

    /**
     * Gives every cell a cellHeight of uiHeight and persists the whole grid. The array is modified
     * in place and returned.
     */
    private fun updateFirstAndThirdGrids(layoutMaterial: Array<VideoGridCell>): Array<VideoGridCell> {
        layoutMaterial.forEach {
            it.cellHeight = uiHeight
        }
        UserPreferencesHelper.persistGrid(layoutMaterial.arrayToArrayList(), context())
        return layoutMaterial
    }

    /**
     * Portrait second grid: the first cell is stored as the fixed view and the rest as the list.
     * For example, 5 cells give 1 fixed and 4 listed. An empty array makes first() throw.
     */
    private fun updateSecondGrid(layoutMaterial: Array<VideoGridCell>): Array<VideoGridCell> {
        layoutMaterial.forEach {
            it.cellHeight = uiHeight
        }
        UserPreferencesHelper.persistSecondGridFixedViews(arrayOf(layoutMaterial.first()), context)
        UserPreferencesHelper.persistSecondGridCameraDevicesList(
            layoutMaterial.copyOfRange(
                1, layoutMaterial.size
            ),
            context
        )

        return layoutMaterial
    }

    /**
     * Landscape second grid: the first two cells are fixed and the rest are listed. For example, 5
     * cells give 2 fixed and 3 listed. Fewer than two cells make copyOfRange throw. setupEmptyGrid
     * uses the first type, so empty grids never reach here.
     */
    private fun updateSecondGridLandscape(layoutMaterial: Array<VideoGridCell>): Array<VideoGridCell> {
        layoutMaterial.forEach {
            it.cellHeight = uiHeight
        }
        UserPreferencesHelper.persistSecondGridLandscapeFixedViews(layoutMaterial.copyOfRange(0, 2), context)
        UserPreferencesHelper.persistSecondGridLandscapeCameraDevicesList(
            layoutMaterial.copyOfRange(
                2, layoutMaterial.size
            ),
            context
        )

        return layoutMaterial
    }

    /**
     * Sets each container's visibility for the mode on the UI thread. onAdjusted runs only when
     * both the activity and the binding exist. Menu items are updated from the calling thread, so
     * they may change before the views do.
     */
    fun adjustVisibilityOfComponents(
        videoMode: VideoMode,
        onAdjusted: () -> Unit = {}
    ) {
        activity?.runOnUiThread {
            binding?.apply {
                when (videoMode) {
                    VideoMode.SEARCHLIGHT_VIDEO, VideoMode.SEARCHLIGHT_VIDEO_FULL_SCREEN -> {
                        archiverRecyclerView.visibility = View.VISIBLE
                        gridContainer.visibility = View.INVISIBLE
                        gridSwitcher.root.visibility = View.INVISIBLE
                        dotIndicator.visibility = View.VISIBLE

                        controls.pickDate.visibility = View.GONE

                        controls.displayOverlay.visibility = View.VISIBLE
                        onAdjusted.invoke()
                    }
                    VideoMode.SINGLE_VIDEO -> {
                        // The new data source shows single video in gridContainer through
                        // CameraFragment, so the pager, dots and controls bar are hidden. The
                        // legacy path shows the pager with the date picker and the stored overlay
                        // setting.
                        if (isNewDataSourceEnabled()) {
                            archiverRecyclerView.visibility = View.GONE
                            gridContainer.visibility = View.VISIBLE
                            gridSwitcher.root.visibility = View.GONE
                            dotIndicator.visibility = View.GONE
                            controls.root.visibility = View.GONE
                        } else {
                            archiverRecyclerView.visibility = View.VISIBLE
                            gridContainer.visibility = View.INVISIBLE
                            gridSwitcher.root.visibility = View.INVISIBLE
                            dotIndicator.visibility = View.GONE
                            controls.root.visibility = View.VISIBLE

                            controls.pickDate.visibility = View.VISIBLE

                            controls.displayOverlay.visibility = View.VISIBLE
                            val checked =
                                UserPreferencesHelper.retrieveDisplayTextOverlay(requireContext())
                            controls.displayOverlay.isChecked = checked
                        }
                        onAdjusted.invoke()
                    }
                    VideoMode.GRID_VIDEO -> {
                        archiverRecyclerView.visibility = View.INVISIBLE
                        gridContainer.visibility = View.VISIBLE
                        gridSwitcher.root.visibility = View.VISIBLE
                        dotIndicator.visibility = View.GONE

                        controls.pickDate.visibility = View.GONE

                        controls.displayOverlay.visibility = View.GONE
                        onAdjusted.invoke()
                    }
                    VideoMode.NO_VIDEO -> {
                        archiverRecyclerView.visibility = View.INVISIBLE
                        gridContainer.visibility = View.INVISIBLE
                        gridSwitcher.root.visibility = View.GONE

                        controls.pickDate.visibility = View.GONE

                        dotIndicator.visibility = View.GONE
                        controls.displayOverlay.visibility = View.GONE
                        onAdjusted.invoke()
                    }
                }
            }
        }
        contract?.setupVisibilityOfMenuItems(videoMode)
    }

    /**
     * Shown when the picked time has no recording. The failing last pick is dropped. OK then
     * replays the previous pick through setupDate and onTimeSet, which pushes that time onto the
     * history again. With no earlier pick, it resets to live. For example, picks A then B with no
     * coverage for B replay A. The dialog cannot be cancelled, so one of these paths always runs.
     */
    fun showErrorDialog() {
        activity?.apply {
            runOnUiThread {
                if (archiveTimes.isNotEmpty()) {
                    archiveTimes.remove(archiveTimes.last())
                    archiveDates.remove(archiveDates.last())
                }
                context?.let { context ->
                    val alertDialogBuilder =
                        AlertDialog.Builder(context)
                    alertDialogBuilder.apply {
                        setTitle(getString(R.string.record_coverage_title))
                        setMessage(getString(R.string.record_coverage_message))
                        setNeutralButton("OK") { dialog, _ ->
                            if (archiveDates.isNotEmpty() && archiveTimes.isNotEmpty()) {
                                val hour = archiveTimes[archiveTimes.lastIndex].first
                                val minute = archiveTimes[archiveTimes.lastIndex].second

                                presenter.setupDate(
                                    calendar,
                                    pickerCalendar,
                                    archiveDates[archiveDates.lastIndex][0],
                                    archiveDates[archiveDates.lastIndex][1],
                                    archiveDates[archiveDates.lastIndex][2]
                                )

                                onTimeSet(null, hour, minute)
                            } else {
                                onResetClick()
                            }
                            dialog.dismiss()
                        }
                        setCancelable(false)
                    }
                    alertDialogBuilder.create()
                        .show()
                }
            }
        }
    }

    /**
     * Keys, React names and height fractions. The fractions are multiplied by availableSpace to
     * size the video, the controls bar and the React container.
     */
    companion object {
        const val CES_SERVER_PORT = "cesServerPort"
        const val CES_SERVERS = "cesServers"
        const val CES_SERVER_IP = "cesServerIP"
        const val ALARM_SOURCE_ID = "alarmSourceId"
        const val ALARM_ID = "alarmId"
        const val KEY_FROM_GRID = "FROM_GRID"
        const val REACT_COMPONENT_NAME = "ReactCMP"
        const val FULL_HEIGHT = 1.0
        const val ZERO_HEIGHT = 0.0
        const val CONTROLS_MID_HEIGHT = 0.1
        const val CONTROLS_EXTRA_SMALL_HEIGHT = 0.025
        const val CONTROLS_SMALL_HEIGHT = 0.05
        const val REACT_SWIPE_LOCKED_PORTRAIT_HEIGHT = 0.55
        const val REACT_SWIPE_UNLOCKED_PORTRAIT_HEIGHT = 0.6
        const val REACT_VIDEO_PORTRAIT_HEIGHT = 0.4

        const val LAST_OCCURRED_AT = "lastOccuredAt"
        const val REACT_PAGE_KEY = "Page"

        const val REACT_CES_URL = "url"
        const val REACT_CES_SESSION_ID = "session"
        const val DEVICE_ADDRESS = "deviceAddress"
        const val REACT_SERVER_LIST = "serverList"
        const val USERNAME = "userName"
        /**
         * Shared by every instance in the process. Set by the re-authorization calls and cleared
         * by reactFullScreenMode or by the play it triggers.
         */
        val pendingReAuth = AtomicBoolean(false)

        /**
         * Shared by every instance. setupRecyclerViewForSingleVideo and onDestroy clear it.
         */
        val disconnectionDisposable = CompositeDisposable()
    }

    /**
     * SEARCHLIGHT modes are the multi-camera pager, split or full screen. SINGLE_VIDEO is one
     * camera, GRID_VIDEO the grid, and NO_VIDEO React only.
     */
    enum class VideoMode {
        SEARCHLIGHT_VIDEO,
        SINGLE_VIDEO,
        SEARCHLIGHT_VIDEO_FULL_SCREEN,
        GRID_VIDEO,
        NO_VIDEO
    }
}
