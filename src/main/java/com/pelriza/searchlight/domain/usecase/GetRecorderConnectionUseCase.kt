/*
 * Wraps the repository's recorder connection lookup as a callable object that returns the
 * RecorderConnection for a given Recorder.
 */
package com.pelriza.searchlight.domain.usecase

import com.pelriza.searchlight.domain.data.CesRepository
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection

class GetRecorderConnectionUseCase(private val repository: CesRepository) {
    operator fun invoke(recorder: Recorder): RecorderConnection {
        return repository.getRecorderConnection(recorder)
    }
}
