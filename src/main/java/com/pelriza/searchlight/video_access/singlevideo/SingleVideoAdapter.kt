/*
 * Shows each VideoGridCell as a full-screen video page in a RecyclerView, driving a
 * SingleVideoView with the cell's first camera device. On bind, the adapter resets the view, then
 * hands it an anonymous SingleVideoViewContract. Through that contract the view pushes back frame
 * info, stream type, lock state and privacy-patch geometry into the holder's widgets. The adapter
 * then wires the header widgets and subscribes the holder to the archiver UI bus, adding each
 * subscription to one CompositeDisposable that it exposes but never disposes itself. context is
 * assigned only in onCreateViewHolder, so nothing may read it before the first holder exists.
 */
package com.pelriza.searchlight.video_access.singlevideo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.UiThreadUtil
import com.pelriza.searchlight.R
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.patch.calculatePatch
import com.pelriza.searchlight.decode.patch.movePrivacyPatchContainer
import com.pelriza.searchlight.decode.patch.movePrivacyPatchContainerDelayed
import com.pelriza.searchlight.decode.patch.updatePatchSizeAndMargins
import com.pelriza.searchlight.decode.patch.updatePatches
import com.pelriza.searchlight.decode.patch.updatePrivacyPatchContainerSize
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.preferences.TextOverlayPreferences
import com.pelriza.searchlight.qadp.legacy.Patch
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayPreferencesPresenter
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.SingleVideoView.Companion.isJPEG
import com.pelriza.searchlight.view.archiver.ArchiverUIBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * videoArray is a var and is read at call time by getCamera, setupScreenshot and onViewRecycled,
 * so replacing it changes what those return. In the code shown, videoPosition is used only in log
 * messages.
 */
class SingleVideoAdapter(
    var videoArray: Array<VideoGridCell>,
    private val videoPosition: Int,
    private val cameraDeviceCallback: CameraDeviceCallback,
    private val controlsContract: SingleVideoControlsContract
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the RecyclerView parent's context. Reading it before onCreateViewHolder has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Overwritten on every bind, so with several items it refers to the holder bound most
     * recently, not to a particular page.
     */
    private var singleVideoViewHolder: SingleVideoViewHolder? = null
    /**
     * Gains one archiver-bus subscription per bind; callers reach it through
     * getCompositeDisposable.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Views looked up with !! must exist in item_single_video or construction throws; the nullable
     * ones are optional, which is why callers use ?. on them.
     */
    class SingleVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val singleVideoView = itemView.findViewById<SingleVideoView>(R.id.single_video_view)!!
        val singleVideoTime: TextView? = itemView.findViewById(R.id.single_video_time)
        val singleVideoFPS: TextView? = itemView.findViewById(R.id.single_video_fps)
        val singleVideoBitrate = itemView.findViewById<TextView>(R.id.single_video_bitrate)!!
        val singleVideoCodecType = itemView.findViewById<TextView>(R.id.single_video_codec_type)!!
        val singleVideoLock = itemView.findViewById<CheckBox>(R.id.single_video_lock)!!
        val singleVideoStreamType: ImageView? = itemView.findViewById(R.id.single_video_stream_type_image_view)
        val singleVideoLabel: TextView? = itemView.findViewById(R.id.single_video_camera_label_text_view)
        // The cast throws ClassCastException if the shared preferences instance does not implement
        // TextOverlayPreferences.
        val singleVideoTextOverlay: TextOverlayView? = (itemView.findViewById<TextOverlayView?>(R.id.singleVideoTextOverlay))?.apply {
            setPreferencesPresenter(TextOverlayPreferencesPresenter(UserPreferencesHelper.getInstance(context) as TextOverlayPreferences))
        }
        val singleVideoScreenshot: ImageView? = itemView.findViewById(R.id.singleVideoScreenshot)
        val singleVideoHeader: ConstraintLayout? = itemView.findViewById(R.id.singleVideoHeader)
        val patchContainer = itemView.findViewById<ConstraintLayout>(R.id.patchContainer)!!
    }

    override fun getItemCount(): Int = videoArray.size

    /**
     * attachToRoot is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return SingleVideoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_single_video, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both this log and the next lookup index devices[0], so every bound cell must hold at
        // least one device or the bind throws.
        Timber.i("Binding single video item!, position: $position, videoPosition: $videoPosition, cam: ${videoArray[position].devices[0]}")

        singleVideoViewHolder = holder as SingleVideoViewHolder
        val singleVideoView = singleVideoViewHolder?.singleVideoView

        val currentCameraDevice = videoArray[position].devices[0]
        if (singleVideoView != null) {
            with(singleVideoView) {
                // A recycled view may still carry the previous item's decoding helper and surface
                // flags, so they are cleared before the new position and callback are set.
                setDecodingHelper(null)
                keepAspectRatio = true
                dewarpSurfaceViewInit = false
                surfaceViewInit = false
                setCallback(cameraDeviceCallback)
                // The stored position is what onViewRecycled later reads back, since the holder's
                // adapter position may be gone by then.
                this.position = position
                isOnCam = false
                // Inside with(singleVideoView), unqualified context, resources, isPTZ() and isJPEG
                // resolve against the view, not the adapter. Callbacks that may arrive off the
                // main thread hop onto it; the setup* text setters write directly, so their
                // callers must already be on the main thread.
                setContract(object : SingleVideoViewContract {
                    override fun showPrivacyPatchLayer() {
                        context.runOnUIThread {
                            holder.patchContainer?.visibility = View.VISIBLE
                            Timber.w("showPrivacyPatchLayer")
                        }
                    }

                    override fun hidePrivacyPatchLayer() {
                        context.runOnUIThread {
                            holder.patchContainer?.visibility = View.INVISIBLE
                        }
                    }

                    override fun updatePrivacyPatchContainerSize(width: Int, height: Int) {
                        updatePrivacyPatchContainerSize(holder.patchContainer, width, height)
                    }

                    override fun updateAllPatches(patches: ArrayList<Patch>) {
                        updatePatches(patches, holder.patchContainer, context)
                    }

                    override fun movePrivacyPatchContainer(dx: Float, dy: Float) {
                        movePrivacyPatchContainer(context, holder.patchContainer, holder.singleVideoView.surfaceView)
                    }

                    // Reads the channel's patches from BaseDecoder.patchMap at call time, using an
                    // empty list when none exist. Each patch is recomputed for the new width and
                    // height and applied by its index, then the container is resized and its move
                    // scheduled.
                    override fun scalePrivacyPatch(scale: Float, width: Int, height: Int) {
                        context.runOnUIThread {
                            val patchList = BaseDecoder.patchMap[currentCameraDevice.channelId] ?: arrayListOf()
                            patchList.forEachIndexed { index, patch ->
                                val resultedPatch = calculatePatch(width, height, patch)
                                updatePatchSizeAndMargins(resultedPatch, index, holder.patchContainer, context)
                            }
                            updatePrivacyPatchContainerSize(holder.patchContainer, width, height)
                            movePrivacyPatchContainerDelayed(holder.patchContainer, holder.singleVideoView.surfaceView)
                        }
                    }

                    override fun resetLock() {
                        context.runOnUIThread {
                            holder.singleVideoLock?.isChecked = false
                        }
                    }

                    // Looks up videoArray at call time, so it reflects any array assigned after
                    // binding.
                    override fun getCamera(adapterPosition: Int) =
                        videoArray[adapterPosition].devices[0]

                    override fun updateCameraReferences(
                        cameraDevice: com.pelriza.searchlight.model.video.CameraDevice,
                        logStoring: Boolean,
                        who: String
                    ) {
                        ArchiverUtils().updateCameraDeviceReferences(cameraDevice, logStoring, who)
                    }

                    override fun showUI() {
                        controlsContract?.showUI()
                    }

                    override fun reAuthorize() {
                        controlsContract?.reAuthorizeSingleVideo()
                    }

                    override fun notifyItemChanged() {
                        controlsContract?.notifyItemChanged(holder.adapterPosition)
                    }

                    override fun setupTime(frameTime: String) {
                        holder.singleVideoTime?.text = frameTime
                    }

                    override fun setupFPS(fps: String) {
                        holder.singleVideoFPS?.text = fps
                    }

                    override fun setupBitrate(bitrate: String) {
                        holder.singleVideoBitrate?.text = bitrate
                    }

                    override fun setupCodecType(codecType: String) {
                        holder.singleVideoCodecType?.text = codecType
                    }

                    // Archive mode shows the archive icon and shows the lock unless the view is
                    // PTZ or JPEG. Live mode only swaps the icon and leaves lock visibility
                    // unchanged. Both paths then uncheck the lock, which fires setupLock's
                    // listener if it was checked and so releases the swipe lock. The label is then
                    // rebuilt from the device captured at bind time.
                    override fun changeStreamType(isArchive: Boolean) {
                        if (isArchive) {
                            holder.singleVideoStreamType?.setBackgroundResource(R.drawable.stream_archive)
                            holder.singleVideoLock?.visibility =
                                if (isPTZ() || isJPEG) {
                                    View.INVISIBLE
                                } else {
                                    View.VISIBLE
                                }
                        } else {
                            holder.singleVideoStreamType?.setBackgroundResource(R.drawable.stream_live)
                        }

                        holder.singleVideoLock.isChecked = false
                        setupCameraLabel(holder, currentCameraDevice)
                    }

                    override fun validateStreamQualityUniqueness() {
                        controlsContract?.validateStreamQualityUniqueness()
                    }

                    // Only GONE and VISIBLE are acted on; any other value, such as INVISIBLE,
                    // leaves the time and label as they are.
                    override fun changeLabelsVisibility(visible: Int) {
                        when (visible) {
                            View.GONE -> {
                                holder.singleVideoTime?.visibility = View.GONE
                                holder.singleVideoLabel?.visibility = View.GONE
                            }
                            View.VISIBLE -> {
                                holder.singleVideoTime?.visibility = View.VISIBLE
                                holder.singleVideoLabel?.visibility = View.VISIBLE
                            }
                        }
                    }

                    // Only INVISIBLE and VISIBLE are handled; GONE is ignored. On VISIBLE, the
                    // codec view's bottom margin is set to margin in pixels, so 24 gives a 24 px
                    // gap, and its top margin to the dp_1BU dimension.
                    override fun changeVideoInfoVisibility(visible: Int, margin: Int) {
                        when (visible) {
                            View.INVISIBLE -> {
                                holder.singleVideoFPS?.visibility = View.INVISIBLE
                                holder.singleVideoBitrate?.visibility = View.INVISIBLE
                                holder.singleVideoCodecType?.visibility = View.INVISIBLE
                            }
                            View.VISIBLE -> {
                                holder.singleVideoFPS?.visibility = View.VISIBLE
                                holder.singleVideoBitrate.visibility = View.VISIBLE
                                holder.singleVideoCodecType.visibility = View.VISIBLE

                                // The cast requires the codec type view's parent to be a
                                // ConstraintLayout.
                                val layoutParams =
                                    holder.singleVideoCodecType?.layoutParams as ConstraintLayout.LayoutParams
                                layoutParams.topMargin = resources.getDimension(R.dimen.dp_1BU).toInt()
                                layoutParams.bottomMargin = margin
                                holder.singleVideoCodecType.setLayoutParams(layoutParams)
                            }
                        }
                    }

                    override fun changeTextOverlay(text: String) {
                        holder.singleVideoTextOverlay?.text = text
                    }

                    override fun changeTextOverlayVisibility(isVisible: Boolean) {
                        holder.singleVideoTextOverlay?.visibility =
                            if (isVisible) View.VISIBLE else View.GONE
                    }

                    // Unlike changeStreamType, which uses INVISIBLE, this uses GONE, so the lock
                    // also gives up its layout space for PTZ or JPEG views.
                    override fun hideSingleVideoLockForWebRTCPTZ() {
                        val isPTZOrJPEG = isPTZ() || isJPEG

                        when (isPTZOrJPEG) {
                            true -> {
                                holder.singleVideoLock?.visibility =  View.GONE
                            }

                            false -> {
                                holder.singleVideoLock?.visibility =  View.VISIBLE
                            }
                        }

                    }

                    // Goes through React Native's UiThreadUtil rather than runOnUIThread. Hiding
                    // uses INVISIBLE, so the lock keeps its layout space.
                    override fun showLockIcon(show: Boolean) {
                        UiThreadUtil.runOnUiThread {
                            holder.singleVideoLock?.visibility =  if (show) View.VISIBLE else View.INVISIBLE
                        }
                    }
                })

                // addViews runs last, after the callback, position and both contracts are set on
                // the view.
                setControlsContract(this@SingleVideoAdapter.controlsContract)
                addViews()
            }
        } else Timber.d("SingleVideoView is null!")


        // Runs even when the view branch above logged a null view. Each call adds a further bus
        // subscription for this holder.
        singleVideoViewHolder?.apply {
            setupStreamTypeImageView(this, currentCameraDevice)
            setupCameraLabel(this, currentCameraDevice)
            setupLock(this)
            setupTextOverlay(this)
            setupScreenshot(this)
            observeHeaderVisibilityChanges(this)
        }
    }


    /**
     * Swipe stays locked while the overlay is in edit mode or the lock box is checked. Edit mode
     * true locks it; edit mode false with the box checked keeps it locked; both false unlocks it.
     * Each bind resets the overlay text to the empty-overlay string.
     */
    private fun setupTextOverlay(holder: SingleVideoViewHolder) {
        holder.singleVideoTextOverlay?.apply {
            onEditModeChangeCallback = {
                this@SingleVideoAdapter.cameraDeviceCallback.lockSwipe(
                    it || (holder.singleVideoLock?.isChecked == true)
                )
            }
            text = context.getString(R.string.text_overlay_empty)
            onScrollRootClickCallback = {
                controlsContract.showUI()
            }
        }
    }

    fun getCompositeDisposable(): CompositeDisposable {
        return compositeDisposable
    }

    /**
     * Events are delivered on the main thread because they touch views. HIDE_TITLE_BAR hides the
     * header and all three info views. SHOW_TITLE_BAR shows the header, and shows the info views
     * only when the display-video-info preference is on. Other actions are ignored. An error is
     * logged and, as RxJava does after onError, ends this subscription.
     */
    private fun observeHeaderVisibilityChanges(holder: SingleVideoViewHolder) {
        compositeDisposable.add(
            ArchiverUIBus.ARCHIVER_UI_BUS.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                { event ->
                    when(event) {
                        ArchiverUIBus.ArchiverUIAction.HIDE_TITLE_BAR -> {
                            holder.singleVideoHeader?.visibility = View.GONE
                            holder.singleVideoFPS?.visibility = View.GONE
                            holder.singleVideoBitrate?.visibility = View.GONE
                            holder.singleVideoCodecType?.visibility = View.GONE

                        }

                        ArchiverUIBus.ArchiverUIAction.SHOW_TITLE_BAR -> {
                            holder.singleVideoHeader?.visibility = View.VISIBLE
                            if (UserPreferencesHelper.retrieveDisplayVideoInfo(context)) {
                                holder.singleVideoFPS?.visibility = View.VISIBLE
                                holder.singleVideoBitrate?.visibility = View.VISIBLE
                                holder.singleVideoCodecType?.visibility = View.VISIBLE
                            }
                        }
                        else -> {}
                    }

                },
                {
                    Timber.w(it, "Failed to handle event.")
                }
            )
        )
    }

    /**
     * Uses the holder's absolute adapter position to find the cell, so it must run while the
     * holder is bound.
     */
    private fun setupScreenshot(holder: SingleVideoViewHolder) {

        val cameraDevice = videoArray[holder.absoluteAdapterPosition].devices[0]

        // Archive transaction videos hide the screenshot button, and no click listener is attached
        // for them; any other device gets a button that shares the captured frame.
        val visibility: Int = when (cameraDevice.archiveTransactionVideo) {
            true -> View.GONE
            false -> View.VISIBLE
        }

        holder.singleVideoScreenshot?.apply {
            if (!cameraDevice.archiveTransactionVideo) {
                setOnClickListener { _ ->
                    holder.singleVideoView?.takeScreenshot(holder.singleVideoView::shareScreenshot)
                }
            }
            this.visibility = visibility
        }
    }

    /**
     * A non-null archiveDate selects the archive label text; otherwise the live label is used. The
     * image-size reset then acts on the most recently bound holder held in singleVideoViewHolder,
     * not necessarily the holder argument.
     */
    fun setupCameraLabel(
        holder: SingleVideoViewHolder,
        cameraDevice: com.pelriza.searchlight.model.video.CameraDevice
    ) {
        Timber.i("Setting up label: ${cameraDevice.cameraLabel}")
        holder.singleVideoLabel?.text = if (cameraDevice.archiveDate != null) {
            TextTools.provideArchiveCameraLabel(cameraDevice.cameraLabel, context)
        } else {
            TextTools.provideLiveCameraLabel(cameraDevice.cameraLabel, context)
        }

        singleVideoViewHolder?.singleVideoView?.resetImageSize()
    }

    /**
     * Uses the same archiveDate rule as the label, whereas changeStreamType later switches the
     * icon from its isArchive flag.
     */
    private fun setupStreamTypeImageView(holder: SingleVideoViewHolder, cameraDevice: CameraDevice) {
        holder.singleVideoStreamType?.setBackgroundResource(
            if (cameraDevice.archiveDate != null) {
                R.drawable.stream_archive
            } else {
                R.drawable.stream_live
            }
        )
    }

    /**
     * Swipe locking always follows the box. For a PTZ view the surface lock is the inverse of the
     * box: checking takes PTZ control and calls lockSurface(false), and unchecking releases PTZ
     * and calls lockSurface(true). For other views the surface lock simply matches the box.
     */
    private fun setupLock(holder: SingleVideoViewHolder) {
        holder.singleVideoLock?.setOnCheckedChangeListener { _, isChecked ->
            if (holder.singleVideoView?.isPTZ() == true) {
                cameraDeviceCallback.lockSwipe(isChecked)
                if (isChecked) {
                    holder.singleVideoView.takeControlOverPTZ()
                    holder.singleVideoView.lockSurface(false)
                } else {
                    holder.singleVideoView.releasePTZ()
                    holder.singleVideoView.lockSurface(true)
                }
            } else {
                holder.singleVideoView?.lockSurface(isChecked)
                cameraDeviceCallback.lockSwipe(isChecked)
            }
        }
    }

    /**
     * Reads the position stored on the view at bind time. This override only logs; it does not
     * stop or release the view.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        val position = (holder as SingleVideoViewHolder).singleVideoView.position

        // Skips the log when the array has shrunk since binding: for example, with size 3, a
        // stored position of 3 is not looked up. An empty device list is also skipped.
        if (videoArray.size > position) {
            videoArray[position].devices.takeIf { it.isNotEmpty() }?.let {
                Timber.tag("WEB_RTC")
                    .i(
                        String.format(
                            "Recycling single video item!, videoPosition: $videoPosition, channelId: ${it.firstOrNull()?.channelId}"
                        )
                    )
            }
        }
    }
}
