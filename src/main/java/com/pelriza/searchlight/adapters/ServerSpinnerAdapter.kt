/*
 * Spinner adapter that lists Server names. The collapsed view also carries an edit icon, and
 * clicking it passes the server at that position to ServerSpinnerContract.showEditDialog. Dropdown
 * rows show only the name and have no edit action. arrayOfServers is both the adapter's backing
 * array and the lookup the edit click uses.
 */
package com.pelriza.searchlight.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.user.Server

class ServerSpinnerAdapter(
    context: Context,
    val arrayOfServers: Array<Server>,
    private val serverSpinnerContract: ServerSpinnerContract
) : ArrayAdapter<Server>(context, 0, arrayOfServers) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initDropdownView(position, convertView, parent)
    }

    private fun initView(position: Int, convertView: View?, parent: ViewGroup): View {
        val finalView = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_server_spinner, parent, false);
        finalView.findViewById<TextView?>(R.id.item_server_spinner_name)?.let {
            // If getItem returns null, the text is set to null and the row shows empty.
            it.text = getItem(position)?.name
        }
        // The listener is replaced on every bind and captures the current position, so a recycled
        // view edits the server it now shows rather than an earlier one.
        finalView.findViewById<ImageView?>(R.id.item_server_spinner_edit)?.setOnClickListener {
            serverSpinnerContract.showEditDialog(arrayOfServers[position])
        }
        return finalView
    }

    private fun initDropdownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val finalView = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_server_spinner_dropdown, parent, false);
        // Unlike initView, this uses !!, so a dropdown layout without the name view throws
        // NullPointerException instead of skipping the label.
        finalView.findViewById<TextView>(R.id.item_server_spinner_name)!!.text =
            getItem(position)?.name
        return finalView
    }

}
