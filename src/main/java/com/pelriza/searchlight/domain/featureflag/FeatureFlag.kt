/*
 * Lets callers ask whether a feature named in Feature is switched on.
 */
package com.pelriza.searchlight.domain.featureflag

interface FeatureFlag {
    enum class Feature {
        NewDataSource,
        ForceWebRtc,
        DebugWebSocketDirect,
        DebugWebSocketWebRtc,
        DebugQadpParser
    }

    fun isFeatureEnabled(feature: Feature): Boolean
}
