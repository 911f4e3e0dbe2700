/*
 * Holds a user's contact and directory details plus account flags. Every text field defaults to
 * null and every flag to false, so any subset of values can be supplied.
 */
package com.pelriza.searchlight.model.user

class UserDetailsView(
    var fullname: String? = null,

    var telephone: String? = null,

    var email: String? = null,

    var telegramUsername: String? = null,

    var manager: String? = null,

    var position: String? = null,

    var principalName: String? = null,

    var distinguishedName: String? = null,

    var objectGUID: String? = null,

    var languagePreference: String? = null,

    var certificateId: String? = null,

    var admin: Boolean = false,

    var active: Boolean = false,

    var cardLogout: Boolean = false,

    var telegramUsernameReadOnly: Boolean = false
)
