/*
 * Binds camera cells from a shared list into the pages of a paged video grid, one adapter per
 * page. Each bind turns the page-relative position into a dataset index, sizes the cell and wires
 * click, label and patch callbacks into the VideoGridView. On the second grid it also starts
 * drag-and-drop on long press. It saves reordered cell lists to user preferences, with separate
 * keys for landscape and portrait. The context captured when a holder is first created is reused
 * by the label, patch and persistence code.
 */
package com.pelriza.searchlight.video_access.grid

import android.content.ClipData
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelriza.searchlight.R
import com.pelriza.searchlight.decode.patch.updatePatches
import com.pelriza.searchlight.decode.patch.updatePrivacyPatchContainerSize
import com.pelriza.searchlight.extensions.printCellNames
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.legacy.Patch
import com.pelriza.searchlight.relays.OrientationEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightGridContract
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.view.grid.GridAdapterContract
import com.pelriza.searchlight.view.grid.VideoGridView

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The item count is passed in rather than taken from videoGrid, so a page can ask for more slots
 * than remain in the list; binding skips any slot whose computed index falls past the end.
 */
class VideoGridAdapter(
    var videoGrid: ArrayList<VideoGridCell>,
    private val itemCount: Int,
    private val contract: VideoGridContract,
    private val useRegularHeight: Boolean = false,
    private val pagePosition: Int,
    private val gridType: GridTypeEnum,
    private val searchlightGridContract: SearchlightGridContract?,
    private val onShowSingleVideo: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only in onCreateViewHolder, so label lookup, patch layout and the persist methods throw
     * if they run before any holder has been created.
     */
    lateinit var context: Context
    /**
     * Holds the view most recently long-pressed for dragging; it stays uninitialised until the
     * first long press.
     */
    lateinit var viewWithBorder: VideoGridView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return VideoGridViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_video_grid_view, parent, false)
        )
    }

    override fun getItemCount() = itemCount

    /**
     * Reads cellType at the raw adapter position, without the page offset that binding adds.
     */
    override fun getItemViewType(position: Int): Int {
        return videoGrid[position].cellType
    }

    fun getItem(position: Int): VideoGridCell {
        return videoGrid[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindSingleVideoGridViewHolder(holder = holder as VideoGridViewHolder, position = position)
    }


    /**
     * Stops thumbnail saving and clears the view's disposables before the holder is handed back
     * for reuse by another cell.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder as VideoGridViewHolder
        Timber.w("onViewRecycled: ${holder.videoGridView?.cameraDevice?.cameraLabel}")
        holder.videoGridView?.stopSavingThumbnails()
        holder.videoGridView?.clearAllDisposables()
        super.onViewRecycled(holder)
    }

    /**
     * The position passed in is the dataset index, so the view's tag carries the cell's place in
     * videoGrid rather than its slot on the page.
     */
    private fun addDragListener(holder: VideoGridViewHolder, position: Int) {
        Timber.i("Adding drag listener to video grid view at position: $position")

        holder.videoGridView?.tag = position

        val view: VideoGridView = holder.videoGridView as VideoGridView
        val videoGridCameraLabel: TextView? = holder.videoGridCameraLabel
        val dateTimeLabel: TextView? = holder.dateTimeLabel

        view.setOnLongClickListener {
            Timber.i("Chosen view for drag at position $position")

            viewWithBorder = view
            val shadowBuilder = View.DragShadowBuilder(it)
            val data = ClipData.newPlainText("", "")
            // The border is drawn only when both labels are GONE or INVISIBLE; a missing label
            // view fails both checks, so no border is drawn.
            if ((videoGridCameraLabel?.visibility == View.GONE || videoGridCameraLabel?.visibility == View.INVISIBLE) && (dateTimeLabel?.visibility == View.GONE || dateTimeLabel?.visibility == View.INVISIBLE)) {
                it.background = Border(Color.LTGRAY, 2)
            }
            view.makeSurfaceViewSmallerForProperBorderDisplay()
            // The view itself is passed as the drag's local state, and the result of
            // startDragAndDrop becomes the long-click listener's return value.
            it.startDragAndDrop(data, shadowBuilder, it, View.DRAG_FLAG_OPAQUE)
        }
    }

    /**
     * For the second grid, shifts the index by 2 in landscape and by 1 otherwise, but only when
     * the list holds more cells than that offset. For example, index 3 in portrait with 5 cells
     * gives 4, while the first and third grids return the index unchanged.
     */
    private fun adjustFinalPosition(position: Int): Int {
        var finalPos = position
        val lastOrientation = OrientationEventBus.lastOrientation
        val offset = if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
        if (gridType == GridTypeEnum.SECOND && videoGrid.size > offset) {
            finalPos += offset
        }
        return finalPos
    }

    /**
     * The list parameter shadows the adapter's own videoGrid, so the caller decides which cells
     * get saved; the orientation flag picks the landscape or portrait key.
     */
    fun updatePersistedFixedViews(isLandscape: Boolean, videoGrid: ArrayList<VideoGridCell>) {
        Timber.w("Dropped data set is: ${videoGrid.printCellNames()}")
        if (isLandscape) {
            UserPreferencesHelper.persistSecondGridLandscapeFixedViews(videoGrid.toTypedArray(), context)
        } else {
            UserPreferencesHelper.persistSecondGridFixedViews(videoGrid.toTypedArray(), context)
        }
    }

    /**
     * Works like updatePersistedFixedViews, but saves to the camera-device-list keys instead of
     * the fixed-view keys.
     */
    fun updatePersistedBottomViews(isLandscape: Boolean, videoGrid: ArrayList<VideoGridCell>) {
        Timber.w("Dragged data set is: ${videoGrid.printCellNames()}")
        if (isLandscape) {
            UserPreferencesHelper.persistSecondGridLandscapeCameraDevicesList(videoGrid.toTypedArray(), context)
        } else {
            UserPreferencesHelper.persistSecondGridCameraDevicesList(videoGrid.toTypedArray(), context)
        }
    }

    private fun bindSingleVideoGridViewHolder(
        holder: VideoGridViewHolder,
        position: Int
    ) {
        // Each page begins at pagePosition times the page size for this grid type. For example,
        // page 2 with a second-grid size of 4 and position 1 gives index 9.
        val index = pagePosition * getIndexMultiplier(gridType) + position
        if (index >= videoGrid.size) {
            Timber.w("Can't bind view - out of bounds pos $index vs size ${videoGrid.size}")
            return
        }
        Timber.d("Binding single item - $position of ${videoGrid.size}, final pos: $index")
        val devices = videoGrid[index].devices

        // The label callbacks are set up before the device list is checked for emptiness, so a
        // cell with no devices still gets them.
        setupSingleViewLabels(holder, devices, position)

        with(devices) {
            if (isNotEmpty()) {
                Timber.d("Devices: ${this.contentToString()}, Has cell meta data? ${this.first().hasCellMetaData()}")
                holder.videoGridView?.cameraDevice = first()
                holder.videoGridCameraLabel?.text = setupCameraLabel(first())
                holder.videoGridView?.positionInGridAtGivenPage = position
                holder.videoGridView?.positionInDataSet = index
                val parentLayoutParams = holder.parent?.layoutParams
                // The view and its parent get the same height: the single cell height, doubled
                // unless useRegularHeight is set. For example, 200 becomes 400.
                holder.videoGridView?.layoutParams?.height = contract.getSingleCellHeight() * getHeightMultiplier()
                parentLayoutParams?.height = contract.getSingleCellHeight() * getHeightMultiplier()
                holder.videoGridView?.setSearchlightGridContract(searchlightGridContract)
                // Before the single-video screen opens, the tapped cell's stream is disposed of
                // and disconnected, and the dataset index is shifted by adjustFinalPosition.
                holder.videoGridView?.setOnClickListener {
                    Timber.i("Chosen position of grid: $index, ${first().cameraLabel}")
                    holder.videoGridView!!.dispose()
                    holder.videoGridView!!.clearAllDisposables()
                    holder.videoGridView!!.disconnect()
                    onShowSingleVideo()
                    searchlightGridContract?.showSingleVideo(adjustFinalPosition(index))
                }
                holder.videoGridView?.contract = object : GridAdapterContract {
                    override fun updatePatchSizeAndMargins(patches: ArrayList<Patch>) {
                        if (holder.patchContainer != null) {
                            updatePatches(patches, holder.patchContainer, context)
                        } else {
                            Timber.w("Could not update patch size and margin, container null.")
                        }

                    }

                    // Runs on a new main-thread coroutine: it resizes the container, suspends for
                    // 50 ms, then moves it to the texture view's x and y with a zero-length
                    // animation. The warning is logged only when the container or the grid view is
                    // missing.
                    override fun updatePrivacyPatchContainerSize(width: Int, height: Int) {
                        MainScope().launch {
                            var couldUpdateContainer = false
                            holder.patchContainer?.let {
                                updatePrivacyPatchContainerSize(it, width, height)
                                delay(50)
                                if (holder.videoGridView != null) {
                                    it.animate()
                                        .x(holder.videoGridView!!.textureView.getX())
                                        .y(holder.videoGridView!!.textureView.getY())
                                        .setDuration(0).start()
                                    couldUpdateContainer = true
                                }
                            }
                            if (!couldUpdateContainer) {
                                Timber.w("Could not update patch container size, container null.")
                            }
                        }
                    }

                }

                // Drag-and-drop is wired only when the hosting contract is a SecondGridFragment.
                if (contract is SecondGridFragment) {
                    addDragListener(holder, index)
                }
                Timber.w(
                    "Bound video grid view of size: ${holder.videoGridView?.width} by ${holder.videoGridView?.height}"
                )
            } else {
                Timber.w("No devices were found: ${devices.size}, cellType: ${videoGrid[index].cellType}")
            }
        }
    }

    /**
     * Falls back to the device's raw cameraLabel when building the live label throws.
     */
    private fun setupCameraLabel(cameraDevice: CameraDevice): String? {
        var cameraName: String? = cameraDevice.cameraLabel
        try {
            cameraName = TextTools.provideLiveCameraLabel(
                cameraDevice.cameraLabel,
                context
            )
        } catch (ex: Exception) {
            Timber.w(ex, "Failed to get the live cam label.")
        }
        return cameraName
    }

    private fun setupSingleViewLabels(
        holder: VideoGridViewHolder,
        devices: Array<CameraDevice>,
        position: Int
    ) {
        holder.videoGridView?.setDateTimeLabelsContract(object : VideoGridLabelsContract {
            override fun updateTimeLabel(time: String) {
                holder.dateTimeLabel?.text = time
                holder.videoGridCameraLabel?.text = setupCameraLabel(devices.first())
            }

            override fun changeTextOverlayVisibility(visibilityVal: Boolean) {
            }

            // GONE hides the date-time label, the camera label and the stream-type icon. VISIBLE
            // shows them only when the bound device has a non-empty channelId. Any other value,
            // such as INVISIBLE, changes nothing.
            override fun changeLabelsVisibility(visibility: Int) {
                when (visibility) {
                    View.GONE -> {
                        holder.dateTimeLabel?.visibility = View.GONE
                        holder.videoGridCameraLabel?.visibility = View.GONE
                        holder.videoGridStreamType?.visibility = View.GONE
                    }
                    View.VISIBLE -> {
                        holder.videoGridView?.let {
                            if (it.cameraDevice?.channelId.isNullOrEmpty().not()) {
                                holder.dateTimeLabel?.visibility = View.VISIBLE
                                holder.videoGridCameraLabel?.visibility = View.VISIBLE
                                holder.videoGridStreamType?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }

            // Passes the page-relative position rather than the dataset index.
            override fun notifyItemChanged() {
                contract.notifyItemChanged(position)
            }
        })
    }

    private fun getHeightMultiplier() = if (useRegularHeight) 1 else 2

    /**
     * Returns the number of cells per page for the given grid, as reported by the contract.
     */
    private fun getIndexMultiplier(type: GridTypeEnum): Int {
        return when (type) {
            GridTypeEnum.SECOND -> contract.getSecondGridSize()
            GridTypeEnum.FIRST -> contract.getFirstGridSize()
            GridTypeEnum.THIRD -> contract.getThirdGridSize()
        }
    }

    /**
     * Each view is nullable, so any id that the inflated layout lacks is simply skipped by the
     * null-safe calls in the adapter.
     */
    class VideoGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val parent: ConstraintLayout? = itemView.findViewById(R.id.video_grid_parent)
        val videoGridCameraLabel: TextView? = itemView.findViewById(R.id.video_grid_view_label)
        val videoGridStreamType: ImageView? = itemView.findViewById(R.id.video_grid_view_stream_type)
        val videoGridView: VideoGridView? = itemView.findViewById(R.id.video_grid_view)
        val dateTimeLabel: TextView? = itemView.findViewById(R.id.video_grid_view_date_time_label)
        val patchContainer: ConstraintLayout? = itemView.findViewById(R.id.patchContainer)
    }
}
