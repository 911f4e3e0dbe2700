/*
 * Contract exposing an orientation value, frame availability and a call to show the UI.
 */
package com.pelriza.searchlight.decode.dewarp

interface DewarperOrientationContract {

    fun orientation(): Int

    fun framesAvailable(): Boolean

    fun showUI()

}
