/*
 * Holds one push notification with its data, sender, message id, ttl and collapse key.
 */
package com.pelriza.searchlight.model.react

class PushNotificationInfo(
        var notification: Notification,
        var data: Data,
        var from: String,
        var messageId: String,
        var ttl: Long,
        var collapseKey: String
)
