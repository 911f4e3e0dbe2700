/*
 * Carries a recorder's id, name, zone bias in milliseconds and its host and port addresses in
 * Parcelable form, generated by Parcelize.
 */
package com.pelriza.searchlight.video

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecorderUiModel(
    val id: String,
    val addresses: Set<Address>,
    val zoneBias: Long,
    val name: String,
): Parcelable {
    @Parcelize
    data class Address(
        val host: String,
        val port: Int,
    ) : Parcelable
}
