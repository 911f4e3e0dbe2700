/*
 * Shows up to three camera cells, or two on a landscape tablet, taken from the grid stored in user
 * preferences, in a RecyclerView. In onViewCreated a new GridPresenter gets uiHeight and a row
 * count. When it reports a cell height, the layout manager and a fresh VideoGridAdapter are
 * installed on the UI thread. Each event from OrientationEventBus re-runs that setup and hides the
 * list while it is rebuilt. The orientation subscription is held by the presenter, which is
 * cleared in onDestroy. The fragment also answers the VideoGridContract callbacks that the adapter
 * makes.
 */
package com.pelriza.searchlight.video_access.grid

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelriza.searchlight.R
import com.pelriza.searchlight.dialog.LoaderDialog
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.pelriza.searchlight.databinding.FragmentThirdGridBinding

import timber.log.Timber

class ThirdGridFragment(
    private var uiHeight: Int = 0,
    private val pagePosition: Int = 0,
    private var searchlightGridContract: SearchlightGridContract? = null
) : Fragment(),
    VideoGridContract, GridViewInterface {

    var cellHeight: Int = 0
    lateinit var presenter: GridPresenter

    /**
     * The view is bound again on every access, so this is null once the view is gone and every
     * call made through it then does nothing.
     */
    private val third_grid_recycler_view: androidx.recyclerview.widget.RecyclerView?
        get() = view?.let { FragmentThirdGridBinding.bind(it).thirdGridRecyclerView }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_third_grid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.i("Created 3rd grid fragment with uiHeight value: $uiHeight")
        // A fragment whose view is recreated still holds its old presenter, so that presenter is
        // cleared before a new one takes its place.
        if (::presenter.isInitialized) presenter.clear()
        presenter = GridPresenter(this)

        // Builds the grid with the last orientation the bus recorded, then subscribes to later
        // changes.
        init(OrientationEventBus.lastOrientation)
        observeOrientationChange()
    }

    override fun onPause() {
        Timber.w("Pausing ThirdGridFragment, cleanup to be performed")
        val grid = third_grid_recycler_view?.adapter as VideoGridAdapter?
        // Without a grid, position 0 is still visited
        (grid?.videoGrid?.indices ?: IntRange(0, 0)).forEach { adapterPosition ->
            val viewHolder =
                third_grid_recycler_view?.findViewHolderForAdapterPosition(adapterPosition) as VideoGridAdapter.VideoGridViewHolder?
            Timber.w("Clearing disposables at: ${viewHolder?.videoGridView?.cameraDevice?.cameraLabel}")
            // Only attached view holders are found, so off-screen positions give null and are
            // skipped by the safe calls.
            viewHolder?.videoGridView?.clearAllDisposables()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // presenter is lateinit, so this needs onViewCreated to have run at least once.
        presenter.clear()
        super.onDestroy()
    }

    override fun getSingleCellHeight(): Int = cellHeight

    override fun act(): Activity? {
        return activity as Activity?
    }

    override fun ctx(): Context? {
        return context
    }

    override fun reAuthorize(recorderId: String) {
        searchlightGridContract?.reAuthorizeGrid(recorderId)
    }

    override fun showLoader() {
        activity?.supportFragmentManager?.let { LoaderDialog.showDialog(it) }
    }

    override fun hideLoader() {
        LoaderDialog.dismissDialog()
    }

    /**
     * A landscape tablet gives 3, 3 and 2 for the three grids; any other case, including a phone
     * in landscape, gives 8, 4 and 3.
     */
    override fun getFirstGridSize(): Int = if (context?.isTablet() == true && OrientationEventBus.isLandscape()) 3 else 8

    override fun getSecondGridSize(): Int = if (context?.isTablet() == true && OrientationEventBus.isLandscape()) 3 else 4

    override fun getThirdGridSize(): Int = if (context?.isTablet() == true && OrientationEventBus.isLandscape()) 2 else 3

    override fun showGrid() {
        third_grid_recycler_view?.visibility = View.VISIBLE
    }

    override fun notifyItemChanged(position: Int) {
        third_grid_recycler_view?.adapter?.notifyItemChanged(position)
    }

    override fun notifyDatasetChanged() {
        (third_grid_recycler_view?.adapter as VideoGridAdapter?)?.notifyDataSetChanged()
    }

    private fun landscapeApplies() = context?.isTablet() == true && OrientationEventBus.isLandscape()

    /**
     * Caps the cell count at the row limit: five stored cells in portrait give 3, and a single
     * cell gives 1.
     */
    private fun getItemCount(): Int {
        val size = getVideoGridCells().size
        val maxCount = if (landscapeApplies()) 2 else 3
        return if (size <= maxCount) size else maxCount
    }

    /**
     * The number of rows the height is split across: one row of two columns in landscape, three
     * stacked rows otherwise.
     */
    private fun getCellSizeCalculationRowCount() = if (landscapeApplies()) 1 else 3

    /**
     * Each device of every stored cell becomes its own one-device cell, with cellType and
     * cellHeight set to 0, after 80 is added to its channel id. The list is saved as the
     * single-video cells, and the adapter gets this as a callback.
     */
    private fun alignGridAndSingle() {
        val cells = mutableListOf<VideoGridCell>()
        UserPreferencesHelper.retrieveGrid(context).flatMap {
            it.devices.toList()
        }.forEach {
            it.webRTCChannelId = (it.webRTCChannelId + 80)
            cells.add(VideoGridCell(0, 0, arrayOf(it)))
        }
        UserPreferencesHelper.persistSingleVideoCells(cells.toTypedArray(), context)
    }

    private fun init(orientation: Int) {
        presenter.init(
            { cellHeight ->
                this.cellHeight = cellHeight
                Timber.i("Cell height is: $cellHeight!")
                // The presenter callback may arrive off the main thread, so view changes are
                // posted to the UI thread and skipped if the fragment is detached.
                activity?.runOnUiThread {
                    context?.let {
                        // Two columns on a landscape tablet, a single vertical list otherwise.
                        third_grid_recycler_view?.layoutManager = if (landscapeApplies()) {
                            GridLayoutManager(context, 2)
                        } else {
                            LinearLayoutManager(context)
                        }
                        // A new adapter replaces the previous one on every init, with its item
                        // count already capped by getItemCount.
                        third_grid_recycler_view?.adapter = VideoGridAdapter(
                            getVideoGridCells(), getItemCount(), this, true,
                            pagePosition, GridTypeEnum.THIRD, this.searchlightGridContract, { alignGridAndSingle() })
                    }
                }
            },
            arrayOf(),
            uiHeight,
            getCellSizeCalculationRowCount()
        )
    }

    /**
     * Each call reads the grid from preferences and adds 80 to the first device's webRTCChannelId
     * in every cell, so only the first device of a cell is offset; a cell with no devices is
     * skipped.
     */
    private fun getVideoGridCells(): ArrayList<VideoGridCell> {
        val grid = UserPreferencesHelper.retrieveGrid(context)
        grid.forEach {
            // return@forEach skips only this empty cell, and the loop goes on.
            val first = it.devices.firstOrNull() ?: return@forEach
            first.webRTCChannelId = (first.webRTCChannelId + 80)
        }
        return grid
    }

    private fun observeOrientationChange() {
        // The subscription is handed to the presenter, whose clear in onDestroy is the only place
        // it is released here.
        presenter.add(
            OrientationEventBus.instance
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        OrientationEventBus.lastOrientation = it
                        // The list stays hidden while it is rebuilt; showGrid is what makes it
                        // visible again.
                        third_grid_recycler_view?.visibility = View.INVISIBLE
                        Timber.d("New orientation is $it")
                        init(it)
                    },
                    {
                        // In RxJava an error ends the subscription, so later orientation changes
                        // are not observed after this runs.
                        Timber.w(it, "Failed to process new orientation!")
                    })
        )
    }
}
