/*
 * Plain holder for a title, body and an untyped android field.
 */
package com.pelriza.searchlight.model.react

class Notification (

        var android: Any,

        var body: String,

        var title: String
)
