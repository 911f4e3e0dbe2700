package com.pelriza.searchlight.domain.data

import com.pelriza.searchlight.domain.model.RecorderId

interface MediaSessionRepository {
    /**
     * Keyed by recorder id; null means no session is stored.
     */
    fun getMediaSessionId(recorderId: RecorderId): String?
    fun setMediaSessionId(recorderId: RecorderId, sessionId: String?)
}
