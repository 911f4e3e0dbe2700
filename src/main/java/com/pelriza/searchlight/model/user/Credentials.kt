package com.pelriza.searchlight.model.user

/**
 * Stored with the server as a JSON string (see TypeConverter); the password may be null when only
 * the user name is kept.
 */
class Credentials(
    var userName: String?,
    var password: String?
)
