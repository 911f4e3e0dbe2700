/*
 * Holds an optional version string and identity, both null until assigned.
 */
package com.pelriza.searchlight.model.user

class Apps {

    var version: String? = null

    var identity: Identity? = null
}
