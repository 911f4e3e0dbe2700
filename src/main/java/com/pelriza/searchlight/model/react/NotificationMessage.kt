/*
 * Plain holder pairing a type string and integer state with push notification info.
 */
package com.pelriza.searchlight.model.react

class NotificationMessage (

        var type: String,

        var pushNotificationInfo: PushNotificationInfo,

        var state: Int
)
