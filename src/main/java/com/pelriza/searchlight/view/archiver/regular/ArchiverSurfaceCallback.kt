/*
 * Logs each surface lifecycle step and publishes it on a shared event bus, tagged with the
 * contract's adapter position. On create, the bus event is sent before the contract is notified;
 * on destroy, the bus event is skipped when isCameraOnCam is true, but the contract is still
 * notified.
 */
package com.pelriza.searchlight.view.archiver.regular

import android.view.SurfaceHolder

import com.pelriza.searchlight.searchlight.archiver.events.ArchiverSurfaceEventBus

import timber.log.Timber

class ArchiverSurfaceCallback(val contract: ArchiverSurfaceCallbackContract) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        Timber.i("Surface Created.")
        ArchiverSurfaceEventBus.BUS.onNext(ArchiverSurfaceEventBus.Event(ArchiverSurfaceEventBus.EventType.CREATED, contract.adapterPosition()))
        contract.onSurfaceCreated()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Timber.i("Surface Changed.")
        // Size changes are only published on the bus, never passed to the contract.
        ArchiverSurfaceEventBus.BUS.onNext(ArchiverSurfaceEventBus.Event(ArchiverSurfaceEventBus.EventType.CHANGED, contract.adapterPosition()))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Timber.i("Surface Destroyed.")
        if (!contract.isCameraOnCam()) {
            ArchiverSurfaceEventBus.BUS.onNext(ArchiverSurfaceEventBus.Event(ArchiverSurfaceEventBus.EventType.DESTROYED, contract.adapterPosition()))
        }
        contract.onSurfaceDestroyed()
    }

}
