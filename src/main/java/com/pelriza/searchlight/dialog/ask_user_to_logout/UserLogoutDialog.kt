/*
 * Asks the user to confirm a logout, showing the server and user name taken from either a
 * notification message or a notification object. OK calls logout on the given contract, or on the
 * host activity when no contract was passed, and then dismisses; Cancel only dismisses. The
 * constructor values live only in fields, so a fragment the system recreates starts with all three
 * null.
 */
package com.pelriza.searchlight.dialog.ask_user_to_logout

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.react.FirebaseNotification
import com.pelriza.searchlight.model.react.NotificationMessage

class UserLogoutDialog(
    private val msg: NotificationMessage? = null,
    private val notification: FirebaseNotification? = null,
    private val contract: UserLogoutContract? = null) : DialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)
        this.isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val window = dialog?.window
        if(window!=null) {
            window.setGravity(Gravity.CENTER)
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
        val rootView = inflater.inflate(R.layout.dialog_user_logout, container, false)
        // The layout must contain all four ids, or the non-null assertion throws.
        val tvServer: TextView = rootView.findViewById(R.id.server)!!
        val tvUsername: TextView = rootView.findViewById(R.id.username)!!
        val btnOk: Button = rootView.findViewById(R.id.ok)!!
        val btnCancel: Button = rootView.findViewById(R.id.cancel)!!

        // msg takes precedence when both are given; with neither, the text views keep the text the
        // layout gives them.
        if (msg != null){
            // Each line reads as the localized label, a colon, a space and the value.
            tvServer.text = String.format(getString(R.string.server_label) + ": " + msg.pushNotificationInfo.data.cesServerIP)
            tvUsername.text = String.format(getString(R.string.username_label) + ": " + msg.pushNotificationInfo.data.userName)
        } else if (notification != null){
            tvServer.text = String.format(getString(R.string.server_label) + ": " + notification.cesServerIp)
            tvUsername.text = String.format(getString(R.string.username_label) + ": " + notification.userName)
        }

        btnOk.setOnClickListener {
            // Logout runs before dismiss, so the host acts while the dialog is still attached. A
            // dialog the system restores has no contract; its activity is the one that was given.
            (contract ?: requireActivity() as UserLogoutContract).logout()
            dismiss()
        }

        btnCancel.setOnClickListener {
            dismiss()
        }

        return rootView
    }

    /**
     * A null manager makes this a silent no-op; the fixed tag is the name the manager files the
     * dialog under.
     */
    fun showDialog(fragmentManager: FragmentManager?) {
        if (fragmentManager != null) {
            super.show(fragmentManager, "USER_LOGOUT_TAG")
        }
    }
}
