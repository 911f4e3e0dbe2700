/*
 * Spinner selection listener that maps the chosen position to a PTZ control mode, sets it on the
 * dashboard's fragment and publishes it on the event bus.
 */
package com.pelriza.searchlight.dashboard

import android.view.View
import android.widget.AdapterView

import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.relays.PTZControlModeEventBus
import com.pelriza.searchlight.searchlight.archiver.SearchlightFragment

class PTZControlModePickerListener(private val modes: Array<PTZControlMode>, private val activity: DashboardActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position indexes modes directly, so position 2 selects modes[2].
        val mode = modes[position]
        (activity.fragment as SearchlightFragment?)?.currentPTZController = mode
        // The bus is notified even when the activity has no fragment.
        PTZControlModeEventBus.BUS.onNext(mode)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

}
