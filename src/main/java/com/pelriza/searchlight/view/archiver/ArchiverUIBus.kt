/*
 * Broadcasts archiver full-screen and title-bar actions through one shared subject.
 */
package com.pelriza.searchlight.view.archiver

import io.reactivex.subjects.PublishSubject

class ArchiverUIBus {
    companion object {
        /**
         * Late subscribers miss earlier actions; nothing is replayed to them.
         */
        val ARCHIVER_UI_BUS: PublishSubject<ArchiverUIAction> = PublishSubject.create()
    }

    enum class ArchiverUIAction {
        FULL_SCREEN_VIDEO_OFF, FULL_SCREEN_VIDEO_ON, HIDE_TITLE_BAR, SHOW_TITLE_BAR
    }
}
