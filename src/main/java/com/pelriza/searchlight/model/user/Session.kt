package com.pelriza.searchlight.model.user

class Session(
    var sessionId: String? = null,

    var challengeHash: String? = null,

    var isValid: Boolean = false
) {
    var id = 1

    /**
     * No format specifiers are used; a '%' in sessionId or challengeHash would make String.format
     * throw.
     */
    override fun toString() = String.format("""sessionId: $sessionId
challengeHash: $challengeHash
isValid: $isValid""")
}
