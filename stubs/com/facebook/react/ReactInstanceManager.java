// Stand-in for React Native's com.facebook.react.ReactInstanceManager. There is no JavaScript engine here: starting
// builds the React context with the native modules of the host's packages, which the one playing the React side
// looks up by name.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private volatile ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /** Null until the React side has been started. */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** Starts the React side once; here at once, on the calling thread. */
    public synchronized void createReactContextInBackground() {
        // A second call returns quietly here, whereas React Native's manager fails an assertion
        // telling the caller to recreate instead.
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
        currentReactContext = reactContext;
    }
}
