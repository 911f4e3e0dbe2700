/*
 * Process-wide PublishSubject channels that Message publishes to and other code subscribes to,
 * each created once with the companion object. A PublishSubject delivers only items emitted after
 * a subscriber attaches, so a subscriber added late misses earlier messages.
 */
package com.pelriza.searchlight.native_modules

import com.pelriza.searchlight.model.UserAccessRights
import com.pelriza.searchlight.model.react.NotificationMessage
import com.pelriza.searchlight.model.react.TopologyMessage
import com.pelriza.searchlight.model.react.device.TopologyMessageDevice
import io.reactivex.subjects.PublishSubject

class NativeMessageEventBus {
    companion object {
        /**
         * Carries one array per playback message, empty when nothing could be parsed.
         */
        val BUS: PublishSubject<Array<NativeMessage>> = PublishSubject.create<Array<NativeMessage>>()
        val PAGE_CHANGE_BUS: PublishSubject<NativePageNames> = PublishSubject.create<NativePageNames>()
        val LOGIN_BUS: PublishSubject<CESDetails> = PublishSubject.create<CESDetails>()
        val TOPOLOGY_BUS: PublishSubject<TopologyMessage> = PublishSubject.create<TopologyMessage>()
        val TOPOLOGY_DIRECT_BUS: PublishSubject<TopologyMessageDevice> = PublishSubject.create<TopologyMessageDevice>()
        val NAVIGATION_MENU_BUS: PublishSubject<UserAccessRights> = PublishSubject.create<UserAccessRights>()
        val NOTIFICATION_BUS: PublishSubject<NotificationMessage> = PublishSubject.create<NotificationMessage>()
    }
}
