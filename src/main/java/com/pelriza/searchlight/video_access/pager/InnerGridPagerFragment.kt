/*
 * Hosts a paged video grid: a ViewPager2 whose pages are slices of the cell arrays and, for the
 * SECOND grid type only, a fixed RecyclerView of persisted cells shown next to the pager. When the
 * view is created the fragment installs a drop listener on the fixed view, subscribes to
 * orientation events and builds the pager adapter, and every orientation event rebuilds the pager
 * and fixed view. Dropping a dragged cell onto the fixed view swaps it with a fixed cell, calls
 * closeStream for both cells, gives both new channel ids, persists both lists and rewrites the
 * flattened single-cell list. The presenter owns the orientation and layout subscriptions and is
 * cleared in onDestroyView.
 */
package com.pelriza.searchlight.video_access.pager

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.extensions.arrayToArrayList
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.grid.Border
import com.pelriza.searchlight.video_access.grid.GridPresenter
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.grid.GridViewInterface
import com.pelriza.searchlight.video_access.grid.VideoGridAdapter
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.video_access.grid.VideoGridContract
import com.pelriza.searchlight.view.grid.VideoGridView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * uiHeight is passed to both the pager adapter and the presenter. totalCells is paged with the
 * portrait sizes and totalCellsLandscape with the tablet-landscape sizes. type chooses the page
 * size and whether the fixed view is shown.
 */
class InnerGridPagerFragment(
    var uiHeight: Int,
    var totalCells: Array<VideoGridCell>,
    var totalCellsLandscape: Array<VideoGridCell>,
    var type: GridTypeEnum,
    var searchlightGridContract: SearchlightGridContract? = null
) : Fragment(), VideoGridContract, GridViewInterface {

    /**
     * Built with this fragment as its view. It holds the disposables added by
     * observeOrientationChange and by presenter.init in setupFixedView, and drops them in
     * onDestroyView.
     */
    val presenter = GridPresenter(this)

    /**
     * No-argument constructor for the framework's reflective re-creation; with empty arrays every
     * split yields zero pages, so the pager starts empty until the fields are set.
     */
    constructor() : this(0, emptyArray(), emptyArray(), GridTypeEnum.FIRST)

    /**
     * Page sizes per grid type. The portrait values drive splitCellArrayIntoPagesArray and
     * getPositionDivider; the landscape split repeats the tablet-landscape values as literals (3,
     * 3 and 2), and the get*GridSize methods pick between each pair.
     */
    companion object {
        const val FIRST_GRID_SIZE = 8
        const val FIRST_GRID_SIZE_TABLET_LANDSCAPE = 3
        const val SECOND_GRID_SIZE = 4
        const val SECOND_GRID_SIZE_TABLET_LANDSCAPE = 3
        const val THIRD_GRID_SIZE = 3
        const val THIRD_GRID_SIZE_TABLET_LANDSCAPE = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_grid_pager, container, false)

    /**
     * Each of the three calls reads views through requireView, so they can only run once the
     * layout has been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDragListener()
        observeOrientationChange()
        setupInnerGridPager()
    }

    override fun onPause() {
        Timber.w("Pausing InnerGridPagerFragment, cleanup to be performed")
        // If the fixed view has no adapter, the fallback range 0..0 still runs one pass for index
        // 0; the safe calls then skip it because no holder is found.
        val adapter = requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.adapter as VideoGridAdapter?
        for (i in (adapter?.videoGrid?.indices ?: IntRange(0, 0))) {
            // findViewHolderForAdapterPosition only returns holders that are currently laid out,
            // so cells scrolled off screen come back null and are skipped.
            val viewHolder = requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.findViewHolderForAdapterPosition(i) as VideoGridAdapter.VideoGridViewHolder?
            Timber.w("Clearing disposables at: ${viewHolder?.videoGridView?.cameraDevice?.cameraLabel}")
            viewHolder?.videoGridView?.clearAllDisposables()
        }

        // The framework pause runs after the disposables of the visible cells are cleared.
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.clear()
    }

    /**
     * Orientation events are received on an io thread and handled on the main thread, since the
     * handler replaces adapters. Each event is stored in lastOrientation before the rebuild, so
     * the isLandscape checks during setup see the new value. Errors are only logged, which ends
     * the subscription.
     */
    private fun observeOrientationChange() {
        presenter.add(
            OrientationEventBus.instance
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    OrientationEventBus.lastOrientation = it
                    setupInnerGridPager()
                }, { error -> Timber.w(error, "Failed to process new orientation!") })
        )
    }

    /**
     * Returns the fixed RecyclerView's current height on tablets and phones alike. This is 0
     * before layout, and also 0 when the view is not found.
     */
    override fun getSingleCellHeight(): Int {
        return if (context?.isTablet() == true) {
            requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.height ?: 0
        } else {
            requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.height ?: 0
        }
    }

    /**
     * Forwards to the grid contract, and does nothing when none was passed in.
     */
    override fun reAuthorize(recorderId: String) {
        searchlightGridContract?.reAuthorizeGrid(recorderId)
    }

    /**
     * Builds one single-device cell per camera. The fixed views come first and the camera cards
     * after them, both read from the set for the current orientation. Example: two fixed cells
     * with one device each plus one card holding three devices persist five cells in that order,
     * each as VideoGridCell(0, 0, arrayOf(camera)).
     */
    fun mergeTopAndBottomVideos() {
        val dynamicVideoCells = ArrayList<VideoGridCell>()
        val cameraCards = if (isTabletInLandscapeMode()) UserPreferencesHelper.retrieveSecondGridLandscapeCameraDevicesList(context) else UserPreferencesHelper.retrieveSecondGridCameraDevicesList(context)
        val fixedViews = (if (isTabletInLandscapeMode()) UserPreferencesHelper.retrieveSecondGridLandscapeFixedViews(context) else UserPreferencesHelper.retrieveSecondGridFixedViews(context)).toMutableList()
        fixedViews.addAll(cameraCards)
        fixedViews.forEach {
            it.devices.forEach { camera ->
                dynamicVideoCells.add(VideoGridCell(0, 0, arrayOf(camera)))
            }
        }
        UserPreferencesHelper.persistSingleVideoCells(dynamicVideoCells.toTypedArray(), context)
    }

    /**
     * Casts the fragment's context, so it throws when the fragment is detached or its context is
     * not an Activity.
     */
    override fun act(): Activity = context as Activity

    override fun ctx(): Context? = context

    /**
     * The position is ignored; this does the same full refresh as notifyDatasetChanged. The
     * refresh is posted to the UI thread and skipped when there is no activity.
     */
    override fun notifyItemChanged(position: Int) {
        activity?.runOnUiThread {
            when (type) {
                GridTypeEnum.SECOND -> {
                    requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.adapter?.notifyDataSetChanged()
                    val adapter = requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.adapter as InnerGridPagerAdapter?
                    adapter?.notifyChildDataSetChanged()
                }
                else -> {
                    val adapter = requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.adapter as InnerGridPagerAdapter?
                    adapter?.notifyChildDataSetChanged()
                }
            }
        }
    }

    /**
     * For SECOND the fixed view adapter is refreshed before the pager children; the other types
     * have only the pager to refresh.
     */
    override fun notifyDatasetChanged() {
        activity?.runOnUiThread {
            when (type) {
                GridTypeEnum.SECOND -> {
                    requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.adapter?.notifyDataSetChanged()
                    val adapter = requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.adapter as InnerGridPagerAdapter?
                    adapter?.notifyChildDataSetChanged()
                }
                else -> {
                    val adapter = requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.adapter as InnerGridPagerAdapter?
                    adapter?.notifyChildDataSetChanged()
                }
            }
        }
    }

    /**
     * True only on a tablet in landscape. It decides the fixed view's column count, which
     * persisted list is read and how drops are mapped.
     */
    private fun landscapeApplies(): Boolean = OrientationEventBus.isLandscape() && context?.isTablet() == true

    /**
     * Each call installs a new pager adapter built from both the portrait and the landscape page
     * arrays. Without an activity only a warning is logged, but the fixed view step below still
     * runs if a context exists.
     */
    private fun setupInnerGridPager() {
        Timber.d("Total cells: ${totalCells.size}")
        activity?.let {
            requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.adapter =
                InnerGridPagerAdapter(
                    fa = it,
                    gridType = type,
                    cells = splitCellArrayIntoPagesArray(type),
                    cellsLandscape = splitCellArrayIntoPagesArrayLandscape(type),
                    uiHeight = uiHeight,
                    searchlightGridContract = searchlightGridContract
                )
        } ?: run {
            Timber.w("Could not setup adapter due to null activity!")
        }
        context?.run {
            if (type == GridTypeEnum.SECOND) {
                // Tablet landscape gives the fixed view two columns and every other case one,
                // which matches the 0/1 drop positions from getDropPosition.
                if (landscapeApplies()) {
                    setupFixedView(GridLayoutManager(this, 2))
                } else {
                    setupFixedView(GridLayoutManager(this, 1))
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)
                    ?.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the fixed view and hands the presenter the pager with rowCount 1. When the presenter
     * emits the value it logs as cell height, the fixed cells are reloaded from preferences for
     * the current orientation and installed with a new layout manager and adapter on the UI
     * thread.
     */
    private fun setupFixedView(layoutManager: GridLayoutManager) {
        requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.visibility =
            View.VISIBLE
        presenter.init(
            onNext = {
                Timber.i("Inner grid - cell height is: $it, uiHeight is? $uiHeight, pagerHeight: ${requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!.height}")
                activity?.runOnUiThread {
                    Timber.d("Setting fixed views")
                    val fixedViewList =
                        (if (landscapeApplies()) UserPreferencesHelper.retrieveSecondGridLandscapeFixedViews(context) else UserPreferencesHelper.retrieveSecondGridFixedViews(
                            context
                        )).arrayToArrayList()

                    // Every fixed cell gets type 0 and a height of 250, and its list index becomes
                    // its adapterPosition, so the first persisted fixed view sits at position 0.
                    fixedViewList.forEachIndexed { index, cell ->
                        cell.cellType = 0
                        cell.cellHeight = 250
                        cell.adapterPosition = index
                    }

                    requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.layoutManager =
                        layoutManager

                    // The item count is the list size, and the trailing lambda gives the adapter
                    // mergeTopAndBottomVideos.
                    requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)?.adapter =
                        VideoGridAdapter(
                            fixedViewList,
                            fixedViewList.size,
                            this@InnerGridPagerFragment,
                            true,
                            0,
                            GridTypeEnum.FIRST,
                            searchlightGridContract,
                            { mergeTopAndBottomVideos() })
                }
            },
            views = arrayOf<View>(requireView().findViewById<ViewPager2>(R.id.inner_grid_pager)!!),
            uiHeight = uiHeight,
            rowCount = 1
        )
    }

    /**
     * Returns true for every event, which keeps the fixed view registered for the rest of the
     * drag; only drop and drag-ended do anything.
     */
    private fun prepareDropListener(): View.OnDragListener = View.OnDragListener { view, event ->
        when (event.action) {
            DragEvent.ACTION_DROP -> {
                val dropCoordinateX = event.x
                val dropCoordinateY = event.y
                // The drag's local state must be a VideoGridView whose tag is its Int position in
                // the source list and whose grandparent is the source RecyclerView; anything else
                // throws a ClassCastException here or below.
                val draggedView = event.localState as VideoGridView
                val displayMetrics = DisplayMetrics()
                (context as FragmentActivity).windowManager.defaultDisplay.getMetrics(
                    displayMetrics
                )
                val screenWidth = displayMetrics.widthPixels
                Timber.d("Handling drop. $dropCoordinateX:$dropCoordinateY, width: $screenWidth, height: ${displayMetrics.heightPixels}")

                // The drop x is divided by the full screen width, not by this view's width.
                val dropPosition = getDropPosition(dropCoordinateX, screenWidth.toFloat())
                val position: Int = draggedView.tag as Int
                Timber.d("View position: $position")
                val sourceAdapter = (draggedView.parent.parent as RecyclerView).adapter as VideoGridAdapter
                val draggedCell = sourceAdapter.getItem(position)
                // Only the first device of each cell takes part in the swap.
                val from = draggedCell.devices.first()

                val adapter = (view as RecyclerView).adapter as VideoGridAdapter
                val targetCell = adapter.getItem(dropPosition)

                val to = targetCell.devices.first()

                // Both streams are closed with their current channel ids before those ids are
                // changed below.
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .closeStream(
                        webRTCChannelId = from.webRTCChannelId,
                        recorderId = from.dvr?.id.toString()
                    )
                WebRTCConnectionHelper.webRTCConnectionHelper
                    .closeStream(
                        webRTCChannelId = to.webRTCChannelId,
                        recorderId = to.dvr?.id.toString()
                    )

                // The target's id goes up by one, and the source then takes the id after that.
                // Example: a target on channel 5 moves to 6 and the dragged cell gets 7; the
                // dragged cell's old id is not reused.
                val targetGridCheckoutChannelId =
                    targetCell.devices.first().webRTCChannelId + 1
                targetCell.devices.first().webRTCChannelId = targetGridCheckoutChannelId
                targetCell.devices.first().wasDragged = true
                Timber.d("Increased target channel id ${targetCell.devices.first().webRTCChannelId}")

                // The source cell takes the id following the target's new one
                val firstGridCheckoutChannelId =
                    targetCell.devices.first().webRTCChannelId + 1
                draggedCell.devices.first().webRTCChannelId = firstGridCheckoutChannelId
                draggedCell.devices.first().wasDragged = true

                Timber.d("Increased source channel id ${draggedCell.devices.first().webRTCChannelId}")

                // The removals come before the insertions, so each list keeps its length. The
                // target cell leaves the fixed list and takes the dragged cell's slot in the
                // source list.
                sourceAdapter.videoGrid.removeAt(position)
                adapter.videoGrid.removeAt(dropPosition)
                adapter.videoGrid.add(dropPosition, draggedCell)
                sourceAdapter.videoGrid.add(position, targetCell)

                // The source is notified at position modulo the grid size. Example: position 6
                // with a divider of 4 notifies item 2, and with a divider of 3 it notifies item 0.
                sourceAdapter.notifyItemChanged(position % getPositionDivider())
                adapter.notifyItemChanged(dropPosition)

                // Both lists are persisted using isLandscape alone, without the tablet check used
                // elsewhere in this class.
                sourceAdapter.updatePersistedBottomViews(
                    OrientationEventBus.isLandscape(),
                    sourceAdapter.videoGrid
                )
                adapter.updatePersistedFixedViews(
                    OrientationEventBus.isLandscape(),
                    adapter.videoGrid
                )

                // Runs last, so the flattened list is built from the lists persisted just above.
                mergeTopAndBottomVideos()
            }
            // Sent whether or not the drop landed, so the border is cleared on every drag.
            DragEvent.ACTION_DRAG_ENDED -> {
                val draggedView = event.localState as VideoGridView
                val sourceAdapter =
                    (draggedView.parent.parent as RecyclerView).adapter as VideoGridAdapter
                hideDragBorder(sourceAdapter)
            }
        }

        true
    }

    /**
     * Restores the highlighted view's surface size and replaces its background with a Border(0,
     * 0).
     */
    private fun hideDragBorder(sourceAdapter: VideoGridAdapter) {
        sourceAdapter.viewWithBorder.resetSurfaceViewSize()
        sourceAdapter.viewWithBorder.setBackgroundDrawable(Border(0, 0))
    }

    /**
     * Outside tablet landscape the fixed view has one column, so every drop maps to 0. Otherwise
     * the left half maps to 0 and the right half to 1. Example: x = 700 on a 1200-pixel screen
     * gives 0.58, which maps to 1.
     */
    private fun getDropPosition(dropCoordinate: Float, width: Float): Int =
        if (!landscapeApplies()) {
            0
        } else {
            if ((dropCoordinate / width) < 0.5f) 0 else 1
        }

    /**
     * Picks 3 on a tablet in landscape and 4 otherwise; used only to reduce the source position in
     * the drop handler.
     */
    private fun getPositionDivider(): Int = if (landscapeApplies()) THIRD_GRID_SIZE else SECOND_GRID_SIZE

    /**
     * Both branches attach the same listener, so the fixed view accepts drops in every
     * orientation.
     */
    private fun setupDragListener() {
        if (OrientationEventBus.isLandscape() && context?.isTablet() == true) {
            requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)
                ?.setOnDragListener(prepareDropListener())
        } else {
            requireView().findViewById<RecyclerView>(R.id.inner_grid_fixed_view)
                ?.setOnDragListener(prepareDropListener())
        }
    }

    /**
     * Cuts totalCells into consecutive pages of the portrait size for the type, and the page count
     * rounds up. Example: 10 cells with FIRST (8) give 10 / 8 + 1 = 2 pages, cells 0–7 and 8–9. An
     * empty array gives no pages, and any other enum value gives an empty result.
     */
    private fun splitCellArrayIntoPagesArray(type: GridTypeEnum): Array<Array<VideoGridCell>> {
        Timber.d("Total cells ${totalCells.size}")
        val pagesList = mutableListOf<Array<VideoGridCell>>()
        when (type) {
            GridTypeEnum.SECOND -> {
                val pages =
                    totalCells.size / SECOND_GRID_SIZE + isAdditionalGridNeeded(
                        SECOND_GRID_SIZE,
                        totalCells
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * SECOND_GRID_SIZE
                    val endCalculation = getEndIndex(start + SECOND_GRID_SIZE, totalCells)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCells.size}")
                    // The end index is exclusive, so the last page stops at the clamped size.
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCells[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            GridTypeEnum.FIRST -> {
                val pages =
                    totalCells.size / FIRST_GRID_SIZE + isAdditionalGridNeeded(
                        FIRST_GRID_SIZE,
                        totalCells
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * FIRST_GRID_SIZE
                    val endCalculation = getEndIndex(start + FIRST_GRID_SIZE, totalCells)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCells.size}")
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCells[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            GridTypeEnum.THIRD -> {
                val pages =
                    totalCells.size / THIRD_GRID_SIZE + isAdditionalGridNeeded(
                        THIRD_GRID_SIZE,
                        totalCells
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * THIRD_GRID_SIZE
                    val endCalculation = getEndIndex(start + THIRD_GRID_SIZE, totalCells)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCells.size}")
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCells[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            else -> {}
        }
        val pagesArray = pagesList.toTypedArray()
        Timber.i("Pages array has size: ${pagesArray.size}")
        return pagesArray
    }

    /**
     * Same slicing over totalCellsLandscape, with 3 cells per page for SECOND and FIRST and 2 for
     * THIRD. Example: 7 cells with THIRD give 7 / 2 + 1 = 4 pages of sizes 2, 2, 2 and 1.
     */
    private fun splitCellArrayIntoPagesArrayLandscape(type: GridTypeEnum): Array<Array<VideoGridCell>> {
        Timber.d("Total cells landscape: ${totalCellsLandscape.size}")
        val pagesList = mutableListOf<Array<VideoGridCell>>()
        when (type) {
            GridTypeEnum.SECOND -> {
                val pages =
                    totalCellsLandscape.size / 3 + isAdditionalGridNeeded(
                        3,
                        totalCellsLandscape
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * 3
                    val endCalculation = getEndIndex(start + 3, totalCellsLandscape)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCellsLandscape.size}")
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCellsLandscape[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            GridTypeEnum.FIRST -> {
                val pages =
                    totalCellsLandscape.size / 3 + isAdditionalGridNeeded(
                        3,
                        totalCellsLandscape
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * 3
                    val endCalculation = getEndIndex(start + 3, totalCellsLandscape)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCellsLandscape.size}")
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCellsLandscape[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            GridTypeEnum.THIRD -> {
                val pages =
                    totalCellsLandscape.size / 2 + isAdditionalGridNeeded(
                        2,
                        totalCellsLandscape
                    ) // we need to take the remainder too
                for (i in 0..(pages - 1)) {
                    val internalList = mutableListOf<VideoGridCell>()
                    val start = i * 2
                    val endCalculation = getEndIndex(start + 2, totalCellsLandscape)
                    Timber.i("start: $start, end: $endCalculation, total cells: ${totalCellsLandscape.size}")
                    for (j in start..(endCalculation - 1)) {
                        internalList.add(totalCellsLandscape[j])
                    }
                    Timber.i("Page $i size: ${internalList.size}")
                    pagesList.add(internalList.toTypedArray())
                }
            }

            else -> {}
        }
        return pagesList.toTypedArray()
    }

    /**
     * Returns 1 when there is a partial final page, which turns the integer division into a
     * rounded-up page count.
     */
    private fun isAdditionalGridNeeded(gridSize: Int, totalCells: Array<VideoGridCell>): Int {
        return if (totalCells.size % gridSize == 0) 0 else 1
    }

    /**
     * Clamps a page's exclusive end to the array size, so only the final page can be shorter.
     */
    private fun getEndIndex(endIndex: Int, totalCells: Array<VideoGridCell>): Int {
        return if (endIndex > totalCells.size) totalCells.size else endIndex
    }

    /**
     * These three getters give the tablet-landscape size on a tablet in landscape, and the
     * portrait size in every other case.
     */
    override fun getFirstGridSize(): Int =
        if (isTabletInLandscapeMode()) FIRST_GRID_SIZE_TABLET_LANDSCAPE
        else FIRST_GRID_SIZE

    override fun getSecondGridSize(): Int =
        if (isTabletInLandscapeMode()) SECOND_GRID_SIZE_TABLET_LANDSCAPE
        else SECOND_GRID_SIZE

    override fun getThirdGridSize(): Int =
        if (isTabletInLandscapeMode()) THIRD_GRID_SIZE_TABLET_LANDSCAPE
        else THIRD_GRID_SIZE

    /**
     * The loader and showGrid callbacks from the view contracts do nothing in this fragment.
     */
    override fun showLoader() {

    }

    override fun hideLoader() {

    }

    override fun showGrid() {
    }

    /**
     * Same condition as landscapeApplies, with the two checks swapped.
     */
    private fun isTabletInLandscapeMode(): Boolean =
        context?.isTablet() == true && OrientationEventBus.isLandscape()
}
