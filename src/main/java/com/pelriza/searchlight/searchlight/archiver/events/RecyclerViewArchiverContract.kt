/*
 * Lets an archiver item in a list drive the screen around it without knowing its type. It covers
 * full-screen entry and exit, rotation on the React side, scrolling and where the controls sit,
 * and re-authorizing the archiver.
 */
package com.pelriza.searchlight.searchlight.archiver.events

/**
 * What an archiver item asks of the screen that holds its list: controls, scrolling and full
 * screen.
 */
interface RecyclerViewArchiverContract {
    val isFullscreen: Boolean
    fun showUI()
    fun enterFullScreenVideoMode()
    fun exitFullScreenVideoMode()
    fun exitFullScreenVideoModeAndCloseConnection()
    fun enableRotationForFullscreenVideoInReact()
    fun disableRotationForFullscreenVideoInReact()
    fun enableScrollAndShowControls()
    fun disableScrollAndHideControls()
    fun moveControlsToTheBottomOfVideoContainer()
    fun moveControlsBetweenVideoAndReact()
    fun reAuthorizeArchiver()
}
