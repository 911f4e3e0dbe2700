/*
 * Feature flag implementation that answers false for every feature, so all flagged features stay
 * off.
 */
package com.pelriza.searchlight.featureflag

import android.content.Context

import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.featureflag.FeatureFlag.Feature

class FeatureFlagImpl(
    context: Context
) : FeatureFlag {
    override fun isFeatureEnabled(feature: Feature): Boolean = false
}
