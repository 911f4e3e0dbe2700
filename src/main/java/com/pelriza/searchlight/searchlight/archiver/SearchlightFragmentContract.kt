/*
 * Declares what the Searchlight fragment needs from its host: menu visibility and orientation for
 * a video mode, returning home, forcing portrait, and access to the context, toolbar height and
 * fragment manager.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context

import androidx.fragment.app.FragmentManager

interface SearchlightFragmentContract {
    fun setupVisibilityOfMenuItems(videoMode: SearchlightFragment.VideoMode)
    fun backToHome()
    fun applicationContext(): Context
    fun toolbarHeight(): Int
    fun supportFragmentManager(): FragmentManager
    fun adjustOrientationToVideoMode( videoMode: SearchlightFragment.VideoMode)
    fun forcePortraitOrientation()
}
