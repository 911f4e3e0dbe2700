/*
 * Handles a newly inserted server and returns a Boolean stream. When the connection type contains
 * CesClassic, it fetches the user from the presenter, hands each user to AppRightsReceivedHandler
 * as a side effect, then fetches the WebRTC config and persists it, and that last step gives the
 * result. Any other connection type simply emits false.
 */
package com.pelriza.searchlight.dashboard

import android.content.Context
import com.pelriza.searchlight.native_modules.CESDetails
import io.reactivex.Observable
import io.reactivex.ObservableSource
import timber.log.Timber

class CesServerInsertedHandler(private val cesDetails: CESDetails, private val presenter: DashboardPresenter, private val context: Context) : (Any) -> ObservableSource<out Boolean> {

    override fun invoke(id: Any): ObservableSource<out Boolean> {
        Timber.i("Server inserted with id: " + id)
        // The id is only logged. The match ignores case, so "cesclassic" or "CESCLASSIC" also
        // takes the fetch path.
        return if (cesDetails.connection_type.contains("CesClassic", true))
            presenter
                    .getUser()
                    .doOnNext(AppRightsReceivedHandler(presenter))
                    .flatMap(WebRtcConfigFetcher(presenter))
                    .flatMap(WebRtcConfigPersister(context))
        else
            Observable.fromCallable { false }
    }
}
