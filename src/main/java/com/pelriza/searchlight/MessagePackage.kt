/*
 * Registers exactly one native module, Message, built on the given React context, and no view
 * managers. MNApplication adds this package to its host's list so the module is exposed to
 * JavaScript.
 */
package com.pelriza.searchlight

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.pelriza.searchlight.native_modules.Message
import java.util.Collections

class MessagePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(Message(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        // Collections.emptyList returns an immutable shared list, so callers must not add to it
        // despite the MutableList type.
        return Collections.emptyList()
    }
}
