/*
 * Concrete playback message created per channel by createSLMessage; resourceId becomes recorderId.
 */
package com.pelriza.searchlight.native_modules

class NativeSLMessage(resourceId: String, localCameraId: String, timestamp: String, fullScreen: Boolean) :
    NativeMessage(resourceId, localCameraId, timestamp, fullScreen)
