package com.pelriza.searchlight.domain.data

import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection
import com.pelriza.searchlight.util.result.TfResult

interface CesRepository {
    /**
     * Returns null when there is no connection for the recorder, so no error type is given here.
     */
    fun getRecorderConnection(recorder: Recorder): RecorderConnection?
    suspend fun getRecorderAuthToken(recorder: Recorder): TfResult<String, ConnectionError>
}
