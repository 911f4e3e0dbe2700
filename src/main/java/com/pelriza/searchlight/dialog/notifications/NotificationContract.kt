/*
 * Callbacks a notification banner uses on tap: open the notification page, or offer a logout.
 */
package com.pelriza.searchlight.dialog.notifications

import com.pelriza.searchlight.model.react.NotificationMessage

interface NotificationContract{

    fun askForNotificationPage()
    fun showUserLogoutDialog(msg: NotificationMessage)
}
