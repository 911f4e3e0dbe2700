/*
 * Adapter that passes a screenshot file path unchanged to the supplied onScreenshotTaken callback.
 */
package com.pelriza.searchlight.view

internal class ScreenshotPathHandler(
    private val onScreenshotTaken: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(filePath: String) {
        onScreenshotTaken(filePath)
    }
}
