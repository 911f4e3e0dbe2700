/*
 * Notification payload fields kept as plain strings, including port and cesServers, with no
 * parsing here.
 */
package com.pelriza.searchlight.model.react

class Data (

        var deviceAddress: String,

        var cesServers: String,

        var alarmSourceId: String,

        var lasOccuredAt: String,

        var cesServerPort: String,

        var userName: String,

        var cesServerIP: String,

        var alarmId: String
)
