/*
 * Shows one ArchiverView page per VideoGridCell. Binding writes the first device's label into the
 * title, disables the lock CheckBox, and gives the view its adapter position and the shared
 * RecyclerViewArchiverContract.
 */
package com.pelriza.searchlight.searchlight.archiver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.searchlight.archiver.events.RecyclerViewArchiverContract
import com.pelriza.searchlight.video_access.grid.VideoGridCell
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.archiver.ArchiverView

class ArchiverAdapter(val cells: Array<VideoGridCell>, val recyclerViewArchiverContract: RecyclerViewArchiverContract) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigned in onCreateViewHolder, so reading it before any holder is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_archiver_view, parent, false)
        return ArchiverViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ArchiverViewHolder.
        setupViewHolder(holder as ArchiverViewHolder, position)
    }

    override fun getItemCount(): Int = cells.size

    class ArchiverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because the inflated layout may not contain the view with this id.
         */
        val archiverView: ArchiverView? = itemView.findViewById(R.id.archiverView)
    }

    private fun setupViewHolder(holder: ArchiverViewHolder, position: Int) {
        val archiverView = holder.archiverView
        // A null archiverView also compares equal to null through the safe call, so the holder is
        // left unbound when the view or its surface view is missing.
        if (archiverView?.findViewById<ZoomableSurfaceView>(R.id.archiverSurfaceView) == null) {
            return
        }
        archiverView.adapterPosition = position
        val title = archiverView.findViewById<TextView>(R.id.title)
        title?.text = item(position).cameraLabel
        val lock = archiverView.findViewById<CheckBox>(R.id.lock)
        lock?.isEnabled = false
        archiverView.recyclerViewContract = recyclerViewArchiverContract
    }

    /**
     * Uses the cell's first device; a cell with no devices throws NoSuchElementException.
     */
    private fun item(position: Int): CameraDevice {
        return cells[position].devices.first()
    }
}
