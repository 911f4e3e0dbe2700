package com.pelriza.searchlight.domain.data

import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection
import com.pelriza.searchlight.util.result.TfResult

interface CesRepository {
    /**
     * Returns the recorder's connection, creating it when there is none; no error type is given
     * here.
     */
    fun getRecorderConnection(recorder: Recorder): RecorderConnection
    suspend fun getRecorderAuthToken(recorder: Recorder): TfResult<String, ConnectionError>
}
