package com.pelriza.searchlight.domain.data

interface MediaSessionRepository {
    /**
     * Odd names stand as declared and are keyed by recorder id.
     */
    fun getMediaSessionId__EbcNfs(recorderId: String): String
    fun setMediaSessionId_fFJ24kg(recorderId: String, sessionId: String)
}
