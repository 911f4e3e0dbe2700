/*
 * Room entity for a session id, challenge hash and validity flag.
 */
package com.pelriza.searchlight.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Session(
    @ColumnInfo(name = "session_id")
    var sessionId: String? = null,

    @ColumnInfo(name = "challenge_hash")
    var challengeHash: String? = null,

    @ColumnInfo(name = "is_valid")
    var isValid: Boolean = false
) {
    /**
     * Every instance starts with key 1, so storing another session targets the same row.
     */
    @PrimaryKey
    var id = 1

    override fun toString() = String.format("""sessionId: $sessionId
challengeHash: $challengeHash
isValid: $isValid""")
}
