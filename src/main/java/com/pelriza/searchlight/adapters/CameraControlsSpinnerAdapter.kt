/*
 * Spinner adapter that shows localized labels for enum-valued camera settings. Each label is
 * picked from the row position and adapterType, not from the enum item itself. The collapsed view
 * and the dropdown rows each reuse convertView or inflate their own layout, then share setName to
 * fill the text. Because adapterType is a var, a caller can switch label sets, and rows take the
 * new labels the next time they are bound.
 */
package com.pelriza.searchlight.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.pelriza.searchlight.R

/**
 * Resource id 0 is passed to ArrayAdapter because both view methods inflate their own layouts
 * rather than using the default one.
 */
class CameraControlsSpinnerAdapter<T : Enum<T>>(
        context: Context,
        items: Array<T>,
        var adapterType: MediaControlsType
) : ArrayAdapter<T>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initDropdownView(position, convertView, parent)
    }

    private fun initView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused as it is; setName overwrites its text on every bind, so a
        // label from a previous position never remains.
        val finalView = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_spinner_menu, parent, false)
        setName(position, finalView)
        return finalView
    }

    private fun setName(position: Int, finalView: View) {
        // Position mapping: QUALITY 0 high, 1 medium, any other low; MOVEMENT 0 gestures, any
        // other joystick; VIDEO_FIT 0 stretched, 1 original, any other crop.
        val name = when (adapterType) {
            // For example, with QUALITY, position 2 shows low and any higher position also falls
            // through to low; with MOVEMENT, position 2 shows joystick.
            CameraControlsSpinnerAdapter.MediaControlsType.QUALITY -> when (position) {
                0 -> context.getString(R.string.settings_quality_high)
                1 -> context.getString(R.string.settings_quality_medium)
                else -> context.getString(R.string.settings_quality_low)
            }
            CameraControlsSpinnerAdapter.MediaControlsType.MOVEMENT -> when (position) {
                0 -> context.getString(R.string.settings_gestures)
                else -> context.getString(R.string.settings_joystick)
            }
            CameraControlsSpinnerAdapter.MediaControlsType.VIDEO_FIT -> when (position) {
                0 -> context.getString(R.string.settings_stretched)
                1 -> context.getString(R.string.settings_original)
                else -> context.getString(R.string.settings_crop)
            }
            else -> ""
        }
        // If the layout lacks this id, the nullable lookup leaves the label unset instead of
        // throwing.
        finalView.findViewById<TextView?>(R.id.item_menu_spinner_name)?.text = name
    }

    private fun initDropdownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
    ): View {
        // Dropdown rows inflate a different layout from the collapsed view but go through the same
        // setName mapping.
        val finalView = convertView
                ?: LayoutInflater.from(context).inflate(
                        R.layout.item_menu_spinner_dropdown,
                        parent,
                        false
                )
        setName(position, finalView)
        return finalView
    }

    enum class MediaControlsType{
        QUALITY,
        MOVEMENT,
        VIDEO_FIT
    }

}
