package com.pelriza.searchlight.searchlight.archiver

/**
 * Calls [fragment]`.`[SearchlightFragment.onPlayClick] and unchecks the play control
 */
class ReauthPlayDelayAction(private val fragment: SearchlightFragment) : () -> Unit{
    override fun invoke() {
        fragment.onPlayClick()
        // Uses safe calls, so it does nothing further if the view was destroyed before this ran.
        fragment.binding?.controls?.play?.isChecked = false
    }
}
