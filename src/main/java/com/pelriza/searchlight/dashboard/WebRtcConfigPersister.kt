/*
 * Logs a fetched WebRTC config, stores it in user preferences and emits its enabled flag as a
 * single-item observable.
 */
package com.pelriza.searchlight.dashboard

import android.content.Context

import com.pelriza.searchlight.model.webrtc.WebRTCConfig
import com.pelriza.searchlight.userprefs.UserPreferencesHelper

import io.reactivex.Observable
import io.reactivex.ObservableSource

import timber.log.Timber

internal class WebRtcConfigPersister(private val context: Context) : (WebRTCConfig) -> ObservableSource<Boolean> {
    override fun invoke(webRTCConfig: WebRTCConfig): ObservableSource<Boolean> {
        Timber.tag("WEB_RTC").i("WebRTC config: $webRTCConfig")
        // Persisting happens as soon as invoke runs, before anyone subscribes to the returned
        // observable.
        UserPreferencesHelper.persistWebRTCConfig(webRTCConfig, context)
        return Observable.fromCallable {
            webRTCConfig.enabled
        }
    }
}
