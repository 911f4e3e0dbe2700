/*
 * Names surface states; its one value marks a GL surface that was not created.
 */
package com.pelriza.searchlight.relays.events

enum class SurfaceEventType {
    GL_SURFACE_NOT_CREATED
}
