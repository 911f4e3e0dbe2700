/*
 * Shows a page of camera cells in a RecyclerView grid, with cells read from saved user preferences
 * and the layout chosen by whether a tablet is in landscape. onViewCreated builds a GridPresenter,
 * then init passes it the UI height and a row count; its height callback stores the cell height
 * and, on the UI thread, installs a GridLayoutManager and a VideoGridAdapter. Each orientation
 * event from OrientationEventBus runs init again, and that subscription is added to the presenter,
 * which is cleared in onDestroy. Before cells are shown or saved, their devices' webRTCChannelId
 * values are raised by 40.
 */
package com.pelriza.searchlight.video_access.grid

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelriza.searchlight.R
import com.pelriza.searchlight.dialog.LoaderDialog
import com.pelriza.searchlight.extensions.arrayToArrayList
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.pelriza.searchlight.databinding.FragmentSecondGridBinding
import timber.log.Timber

/**
 * uiHeight goes to the presenter for sizing, pagePosition goes to the adapter, and
 * searchlightGridContract receives reauthorization requests.
 */
class SecondGridFragment(
    var uiHeight: Int,
    private val pagePosition: Int,
    private var searchlightGridContract: SearchlightGridContract? = null) : Fragment(), VideoGridContract,
    GridViewInterface {

    /**
     * Lets Android recreate the fragment with no arguments, which gives zero height, page position
     * 0 and no grid contract.
     */
    constructor() : this(0, 0)

    /**
     * Set in onViewCreated and replaced each time the view is rebuilt.
     */
    lateinit var presenter: GridPresenter

    /**
     * Stays 0 until the presenter's height callback in init runs, and it is what
     * getSingleCellHeight returns.
     */
    var cellHeight: Int = 0
    /**
     * Count of fixed top cells found by the last mergeTopAndBottomVideos call.
     */
    private var topGridSize = 0

    /**
     * Binds the current view on every read, so it is null when there is no view, and every use
     * goes through safe calls.
     */
    private val second_video_grid_recycler_view: RecyclerView?
        get() = view?.let { FragmentSecondGridBinding.bind(it).secondVideoGridRecyclerView }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_second_grid,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The previous presenter is cleared before it is replaced, so disposables added to it for
        // an earlier view are not just dropped.
        if (this::presenter.isInitialized) presenter.clear()
        presenter = GridPresenter(this)
        // No orientation event has reached this view yet, so the last one recorded on the bus is
        // used.
        init(OrientationEventBus.lastOrientation)
        observeOrientationChange()
    }

    override fun onPause() {
        Timber.w("Pausing SecondGridFragment, cleanup to be performed")
        // Only holders that are currently laid out are found; findViewHolderForAdapterPosition
        // gives null for other positions, and those are skipped by the safe calls.
        val adapter: VideoGridAdapter? = second_video_grid_recycler_view?.adapter as VideoGridAdapter?

        val videoGrid: MutableList<VideoGridCell>? = adapter?.videoGrid

        // For a grid of 4 cells this is 0..3, and for an empty grid it is 0..-1, so the loop does
        // not run. With no adapter it is 0..0, giving one lookup that finds nothing.
        val rangeArray: IntRange = videoGrid?.indices ?: IntRange(0, 0)

        for (i in rangeArray.first..rangeArray.last) {
            val holder: VideoGridAdapter.VideoGridViewHolder? =
                second_video_grid_recycler_view?.findViewHolderForAdapterPosition(i) as VideoGridAdapter.VideoGridViewHolder?

            Timber.w("Clearing disposables at: " + holder?.videoGridView?.cameraDevice?.cameraLabel)
            holder?.videoGridView?.clearAllDisposables()
        }
        super.onPause()
    }

    override fun onDestroy() {
        presenter.clear()
        super.onDestroy()
    }

    override fun getSingleCellHeight(): Int {
        return cellHeight
    }

    override fun act(): Activity? {
        return activity
    }

    override fun ctx(): Context? {
        return context
    }

    /**
     * Does nothing when the fragment was made without a grid contract.
     */
    override fun reAuthorize(recorderId: String) {
        searchlightGridContract?.reAuthorizeGrid(recorderId)
    }

    /**
     * Puts the fixed top views first and the grid devices after them, then gives every device its
     * own cell. For example, 2 fixed cells with one device each plus 3 grid cells with two devices
     * each give 8 single cells. Each device has its channel id raised by 40 and its dragged flag
     * cleared, and the result is saved as the single video cells.
     */
    fun mergeTopAndBottomVideos() {

        val finalCameraDevices = mutableListOf<VideoGridCell>()
        val bottomCameraDevices = if (isTabletInLandscapeMode()) {
            UserPreferencesHelper.retrieveSecondGridLandscapeCameraDevicesList(context)
        } else {
            UserPreferencesHelper.retrieveSecondGridCameraDevicesList(context)
        }
        val topCameraDevices = if (isTabletInLandscapeMode()) {
            UserPreferencesHelper.retrieveSecondGridLandscapeFixedViews(context)
        } else {
            UserPreferencesHelper.retrieveSecondGridFixedViews(context)
        }

        topGridSize = topCameraDevices.size

        val cameraDevices = mutableListOf<VideoGridCell>()
        cameraDevices.addAll(topCameraDevices)
        cameraDevices.addAll(bottomCameraDevices)

        //offsetting webrtc channel ids by 40 to separate them from the first 40
        cameraDevices.forEach { t ->
            t.devices.forEach { w ->
                w.webRTCChannelId += 40
                w.wasDragged = false
                finalCameraDevices.add(VideoGridCell(0, 0, arrayOf(w)))
            }
        }

        UserPreferencesHelper.persistSingleVideoCells(finalCameraDevices.toTypedArray(), context)

    }

    /**
     * False whenever the fragment has no context.
     */
    private fun isTabletInLandscapeMode(): Boolean {
        return context != null && context!!.isTablet() && OrientationEventBus.isLandscape()
    }

    override fun showLoader() {
        activity?.supportFragmentManager?.let { LoaderDialog.showDialog(it) }
    }

    override fun hideLoader() {
        LoaderDialog.dismissDialog()
    }


    /**
     * A tablet in landscape gets 3, and every other case gets 8; the next two sizes follow the
     * same test.
     */
    override fun getFirstGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) {
            3
        } else {
            8
        }
    }

    override fun getSecondGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) {
            3
        } else {
            4
        }
    }

    override fun getThirdGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) {
            2
        } else {
            3
        }
    }

    override fun showGrid() {
        second_video_grid_recycler_view?.visibility = View.VISIBLE
    }

    override fun notifyItemChanged(position: Int) {
        second_video_grid_recycler_view?.adapter?.notifyItemChanged(position)
    }

    override fun notifyDatasetChanged() {
        val recyclerView: RecyclerView? = second_video_grid_recycler_view
        val adapter: VideoGridAdapter? = recyclerView?.adapter as VideoGridAdapter?
        adapter?.notifyDataSetChanged()
    }

    /**
     * Reads the bus's current orientation, whereas getRowCount and getVideoGridCells test the
     * orientation passed to them.
     */
    private fun landscapeApplies(): Boolean {
        return context != null && context!!.isTablet() && OrientationEventBus.isLandscape()
    }

    /**
     * Only the first device of each cell is reset, and first() throws if a cell has no devices.
     */
    fun resetDraggedState() {
        val adapter: VideoGridAdapter? = second_video_grid_recycler_view?.adapter as VideoGridAdapter?

        val videoGrid: MutableList<VideoGridCell>? = adapter?.videoGrid

        videoGrid?.forEach {
            it.devices.first().wasDragged = false
        }
    }

    /**
     * Despite the variable name, this first test checks only for a tablet. A tablet in landscape
     * gets 2 rows, a tablet in portrait gets 4, and a phone always gets 4.
     */
    private fun getRowCount(orientation: Int): Int {
        val isTabletLandscape = context != null && context!!.isTablet()

        val rowCount: Int = if (isTabletLandscape) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                2
            } else {
                4
            }
        } else {
            4
        }
        Timber.d("Getting rowCount $rowCount, orientation: $orientation")
        return rowCount
    }

    private fun init(orientation: Int) {
        // The view work is wrapped in runOnUiThread, so it runs on the UI thread whichever thread
        // delivers the height.
        presenter.init({ height ->
            cellHeight = height
            Timber.i("Second grid - cell height is: $height!")
            activity?.let {
                it.runOnUiThread {
                    // The fragment may have lost its context by the time this runs, and in that
                    // case nothing is rebuilt.
                    val ctx = context ?: return@runOnUiThread

                    // A tablet in landscape gets 3 columns, and everything else gets 2.
                    second_video_grid_recycler_view?.layoutManager =
                        if (landscapeApplies())
                            GridLayoutManager(ctx, 3)
                        else
                            GridLayoutManager(ctx, 2)

                    // When a single video is opened, the dragged flags are cleared before the
                    // cells are merged and saved, so the saved devices carry wasDragged false.
                    second_video_grid_recycler_view?.adapter =
                        VideoGridAdapter(
                            videoGrid = getVideoGridCells(orientation),
                            itemCount = getItemCount(orientation),
                            contract = this@SecondGridFragment, useRegularHeight = true,
                            pagePosition = pagePosition,
                            gridType = GridTypeEnum.SECOND,
                            searchlightGridContract = searchlightGridContract,
                            onShowSingleVideo = {
                                resetDraggedState()
                                mergeTopAndBottomVideos()
                            })
                }
            }
        }, arrayOf(), uiHeight, getRowCount(orientation)
        )
    }

    /**
     * Caps the shown cells at 3 in tablet landscape and 4 otherwise. For example, 6 saved cells in
     * portrait give 4, and 2 cells give 2.
     */
    private fun getItemCount(orientation: Int): Int {
        return minOf(
            getVideoGridCells(orientation).size,
            if (landscapeApplies()) 3 else 4
        )
    }

    /**
     * Events are handled on the main thread. A null event makes the !! throw, RxJava's lambda
     * subscriber sends that to the error handler, which logs it, and the subscription then ends.
     */
    private fun observeOrientationChange() {

        val disposable: Disposable = OrientationEventBus.instance
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { orientation ->
                    OrientationEventBus.lastOrientation = orientation!!
                    // The grid is hidden while init rebuilds it for the new orientation.
                    second_video_grid_recycler_view?.visibility = View.INVISIBLE
                    Timber.d("New orientation is $orientation")
                    init(orientation)
                },
                { throwable -> Timber.w(throwable, "Failed to process new orientation!") }
            )

        // The presenter holds the subscription, so clearing the presenter is what stops
        // orientation updates.
        presenter.add(disposable)
    }

    /**
     * Picks the landscape list only for a tablet when the given orientation is landscape. Only the
     * first device in each cell has its channel id raised by 40.
     */
    private fun getVideoGridCells(orientation: Int): ArrayList<VideoGridCell> {
        val isTabletLandscape = context != null && context!!.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE

        val videoCells = if (isTabletLandscape) UserPreferencesHelper.retrieveSecondGridLandscapeCameraDevicesList(context) else UserPreferencesHelper.retrieveSecondGridCameraDevicesList(
            context
        )

        //offsetting the first device's webrtc channel id of each cell by 40
        videoCells.forEach { t ->
            t.devices.first().webRTCChannelId += 40
        }

        // Turned into an ArrayList, which is the type the adapter is given.
        return videoCells.arrayToArrayList()
    }
}
