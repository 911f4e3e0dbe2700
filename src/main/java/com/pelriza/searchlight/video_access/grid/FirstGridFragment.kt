/*
 * Shows the first page of the video grid as a RecyclerView whose cell height comes from a
 * GridPresenter calculation. When the view is created, any earlier presenter is cleared and a new
 * one runs init; its callback stores the cell height and then, on the UI thread, sets a two- or
 * three-column layout manager and a VideoGridAdapter built from the grid saved in
 * UserPreferencesHelper. Orientation events from OrientationEventBus hide the grid and rerun that
 * setup, and the presenter owns that subscription, so clearing the presenter in onDestroy ends
 * both. On pause, the disposables of each cell holder that can be found are cleared.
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
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Grid fragment variant for the first grid page.
 */
class FirstGridFragment(
    private var uiHeight: Int = 0,
    private val pagePosition: Int = 0,
    var searchlightGridContract: SearchlightGridContract? = null
) : Fragment(), VideoGridContract, GridViewInterface {

    /**
     * Set by the presenter callback in init and returned by getSingleCellHeight; it stays 0 until
     * the first height calculation finishes.
     */
    var cellHeight: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_first_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Timber.i("Created 1st grid fragment with uiHeight value: $uiHeight")
        // On a recreated view, the old presenter's pending height calculation and orientation
        // subscription are cleared so they no longer call back into this fragment alongside the
        // new ones.
        if (::presenter.isInitialized) presenter.clear()
        presenter = GridPresenter(this)
        // The first setup uses the last orientation recorded on the bus; after that,
        // observeOrientationChange reruns init with each orientation it receives.
        init(OrientationEventBus.lastOrientation)
        observeOrientationChange()
    }

    override fun getSingleCellHeight(): Int {
        return cellHeight
    }

    override fun ctx(): Context? {
        return context
    }

    override fun act(): Activity? {
        return activity
    }

    /**
     * Passes the recorder id on to the grid contract; nothing happens when no contract was
     * supplied.
     */
    override fun reAuthorize(recorderId: String) {
        searchlightGridContract?.apply {
            reAuthorizeGrid(recorderId)
        }
    }

    /**
     * The loader needs the activity's fragment manager, so nothing is shown while the fragment has
     * no activity.
     */
    override fun showLoader() {
        activity?.let {
            it.supportFragmentManager?.let {
                LoaderDialog.showDialog(it)
            }
        }
    }

    override fun hideLoader() {
        LoaderDialog.dismissDialog()
    }

    override fun showGrid() {
        view?.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.visibility = View.VISIBLE
    }

    override fun onPause() {
        Timber.w("Pausing FirstGridFragment, cleanup to be performed")

        // Uses the index range of the adapter's videoGrid, falling back to 0..0 when there is no
        // adapter or grid.
        val indices = (view!!.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.adapter as
                VideoGridAdapter?)?.videoGrid?.indices ?: IntRange(0, 0)

        for (index in indices.first..indices.last) {
            // findViewHolderForAdapterPosition gives null for positions with no bound holder, and
            // the safe calls skip those.
            val holder = view!!.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.findViewHolderForAdapterPosition(index)
                    as VideoGridAdapter.VideoGridViewHolder?

            Timber.w("Clearing disposables at: ${holder?.videoGridView?.cameraDevice?.cameraLabel}")
            holder?.videoGridView?.clearAllDisposables()
        }
        super.onPause()
    }

    override fun onDestroy() {
        presenter.clear()
        super.onDestroy()
    }

    override fun notifyItemChanged(position: Int) {
        // Posted with runOnUiThread so the adapter is notified on the main thread, whichever
        // thread calls this; nothing happens when there is no activity.
        activity?.runOnUiThread {
            view!!.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.adapter?.notifyItemChanged(position)
        }
    }

    override fun notifyDatasetChanged() {
        (view!!.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.adapter as VideoGridAdapter?)?.notifyDataSetChanged()
    }

    /**
     * True only on a tablet in landscape; this picks 3 columns and a cap of 9 items, and otherwise
     * 2 columns and 8 items.
     */
    private fun landscapeApplies(): Boolean = context != null && context!!.isTablet() && OrientationEventBus.isLandscape()

    /**
     * Turns the saved grid into one cell per device: for example, cells holding 2 devices and 1
     * device give three single-device cells, each built with 0, 0, which are saved as the
     * single-video cells. The adapter receives this as a callback.
     */
    private fun alignGridAndSingle() {
        val newGrid = ArrayList<VideoGridCell>()
        val currentGrid = UserPreferencesHelper.retrieveGrid(context)

        for(cell in currentGrid) {
            for (device in cell.devices) {
                newGrid.add(VideoGridCell(0, 0, arrayOf(device)))
            }
        }
        UserPreferencesHelper.persistSingleVideoCells(newGrid.toTypedArray(), context)
    }

    lateinit var presenter: GridPresenter

    /**
     * Caps the count at one full page: 12 saved cells give 9 on a tablet in landscape (3 columns x
     * 3 rows) and 8 otherwise (2 columns x 4 rows); fewer cells pass through unchanged.
     */
    private fun getItemCount(): Int {
        val videoGridCellsSize = getVideoGridCells().size
        return if (landscapeApplies()) {
            if (videoGridCellsSize > 9) 9 else videoGridCellsSize
        } else {
            if (videoGridCellsSize > 8) 8 else videoGridCellsSize
        }
    }

    /**
     * Picks the number of rows the available height is split into: LANDSCAPE_ROWS for a tablet
     * given a landscape orientation, otherwise PORTRAIT_ROWS.
     */
    private fun getCellSizeCalculationRowCount(orientation: Int): Int {
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE && context?.isTablet() == true) LANDSCAPE_ROWS else PORTRAIT_ROWS
    }

    private fun init(orientation: Int) {
        // The layout manager and adapter are set inside runOnUiThread.
        presenter.init(Consumer {
            this.cellHeight = it
            Timber.i("Cell height is: $it!")

            activity?.runOnUiThread {
                // The context check skips setup when the fragment is no longer attached by the
                // time the height arrives.
                context?.let {
                    view?.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.layoutManager =
                        if (landscapeApplies()) {
                            GridLayoutManager(context, 3)
                        } else {
                            GridLayoutManager(context, 2)
                        }

                    // A new adapter is built on every init, so after an orientation change it
                    // reads the saved grid again and applies the new item cap.
                    view?.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.adapter =
                        VideoGridAdapter(
                            getVideoGridCells(),
                            getItemCount(),
                            this@FirstGridFragment,
                            true,
                            pagePosition,
                            GridTypeEnum.FIRST,
                            searchlightGridContract,
                            ::alignGridAndSingle
                        )
                }
            }

        }, arrayOf(), uiHeight, getCellSizeCalculationRowCount(orientation))
    }

    /**
     * For each orientation received, the bus's last orientation is updated and the grid is hidden
     * until the rerun of init reaches showGrid again. Errors are only logged, and the presenter
     * owns the subscription.
     */
    private fun observeOrientationChange() {
        presenter.apply {
            add(
                OrientationEventBus.instance.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            OrientationEventBus.lastOrientation = it
                            view?.findViewById<RecyclerView>(R.id.first_grid_recycler_view)?.visibility =
                                View.INVISIBLE
                            Timber.d("New orientation is $it")
                            init(it)
                        },
                        {
                            Timber.w(it, "Failed to process new orientation!")
                        }
                    )
            )
        }
    }

    companion object {
        /**
         * Row counts used only to divide the available height for the cell size calculation.
         */
        const val LANDSCAPE_ROWS = 3
        const val PORTRAIT_ROWS = 4
    }

    /**
     * The page sizes reported through VideoGridContract are 3/3/2 on a tablet in landscape and
     * 8/4/3 otherwise, using the same check as landscapeApplies.
     */
    override fun getFirstGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) 3
        else 8
    }

    override fun getSecondGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) 3
        else 4
    }

    override fun getThirdGridSize(): Int {
        return if (context != null && context!!.isTablet() && OrientationEventBus.isLandscape()) 2
        else 3
    }

    /**
     * Reads the saved grid again on every call; getItemCount and the adapter setup each call it
     * separately.
     */
    private fun getVideoGridCells() : ArrayList<VideoGridCell> {
        return UserPreferencesHelper.retrieveGrid(context)
    }

}
