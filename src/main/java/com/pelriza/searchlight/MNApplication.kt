/*
 * Sets up the Android process for React Native and logging. The application object publishes
 * itself through the companion context as soon as it is constructed. It supplies a ReactNativeHost
 * with developer support turned off and the autolinked packages plus MessagePackage. In onCreate
 * it installs a Timber-backed logger before initializing SoLoader.
 */
package com.pelriza.searchlight

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader
import com.pelriza.searchlight.util.android.log.TimberLogger
import com.pelriza.searchlight.util.log.Log
import timber.log.Timber

class MNApplication : Application(), ReactApplication {
    companion object {
        lateinit var applicationContext: Context
            private set

    }

    /**
     * Runs during construction, before onCreate, so applicationContext is set before any other
     * code in the process can read it; reading the lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    init {
        Companion.applicationContext = this
    }

    private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {

        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override fun getPackages(): MutableList<ReactPackage> {
            val packages: MutableList<ReactPackage> = PackageList(this).packages;
            // Appending MessagePackage to the autolinked list is what makes the Message native
            // module reachable from JavaScript.
            packages.add(MessagePackage())
            return packages
        }

    }

    override fun onCreate() {
        super.onCreate()
        Log.logger = TimberLogger()
        Log.level = Log.Level.NONE

        // SoLoader must be initialized before React Native loads its native libraries.
        SoLoader.init(this, false)
        Timber.d("MNApplication init. OnCreate called.")
    }

    override fun onTerminate() {
        super.onTerminate()
        Timber.d("MNApplication init. onTerminate called.")
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }
}
