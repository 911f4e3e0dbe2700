/*
 * Shows an in-app banner near the top of the screen with the title and body of a pushed
 * notification message, and hides it by itself after ten seconds. A tap reads the selected server
 * from the database and compares its address with the one in the message. A match asks the host
 * for the notification page; a mismatch hands the message to the host to offer a logout; both
 * cases then dismiss. The host is reached only through the contract passed in, so with no contract
 * a tap just closes the banner.
 */
package com.pelriza.searchlight.dialog.notifications

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pelriza.searchlight.R
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.react.NotificationMessage
import com.pelriza.searchlight.providers.ServerProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationDialog(private val msg: NotificationMessage? = null, private val contract: NotificationContract? = null) : DialogFragment() {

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
        // A banner the system restores has lost its message and its timer, so it goes.
        val msg = msg ?: return null.also { dismissAllowingStateLoss() }
        val window = dialog?.window
        if(window!=null) {
            window.setGravity(Gravity.TOP)
            window.setTitle(null)
            window.requestFeature(Window.FEATURE_NO_TITLE)
            // With top gravity, y is a pixel offset from the top edge, so the banner sits 100 px
            // below it.
            window.attributes = window.attributes.apply {
                y = 100
            }
            // Without dimming, the screen behind stays fully visible, as it does behind a banner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        val rootView = inflater.inflate(R.layout.dialog_notification, container, false)
        val tvTitle: TextView = rootView.findViewById(R.id.title)!!
        val tvMessage: TextView = rootView.findViewById(R.id.message)!!
        val parent: ConstraintLayout = rootView.findViewById(R.id.parent)!!
        tvTitle.text = msg.pushNotificationInfo.notification.title
        tvMessage.text = msg.pushNotificationInfo.notification.body

        parent.setOnClickListener {

            // The server is looked up at tap time, so a server changed while the banner is shown
            // is taken into account.
            val selectedServerSimple = ServerProvider().getSelectedServerSimple(SLDatabase.getDatabase(rootView.context))
            //check if server is the same
            if (msg.pushNotificationInfo.data.cesServerIP == selectedServerSimple.ipAddress) {
                contract?.askForNotificationPage()
                dismiss()
            } else {
                contract?.showUserLogoutDialog(msg)
                dismiss()
            }
        }

        return rootView
    }

    fun showDialog(fragmentManager: FragmentManager?) {
        if (fragmentManager != null) {
            super.show(fragmentManager, "NOTIFICATION_TAG")
            // The timer runs in GlobalScope on the main dispatcher, apart from the fragment's
            // lifecycle; 10000 ms gives the ten-second display time.
            GlobalScope.launch(Dispatchers.Main) {
                delay(10000)
                // The state-loss variant is used because the host may have saved its state by the
                // time the timer ends.
                dismissAllowingStateLoss()
            }
        }
    }
}
