/*
 * Nullable server entry; toString shows Https, or Http when Https is null.
 */
package com.pelriza.searchlight.model.react

class CesServer (

        val Address: String?,

        val Https: String?,

        val Http: String?
) {
    override fun toString(): String {
        return "CES: $Address:${Https ?: Http}"
    }
}
