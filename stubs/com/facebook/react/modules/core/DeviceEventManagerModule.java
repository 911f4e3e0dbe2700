// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule, of which the app uses the
// JavaScript module interface RCTDeviceEventEmitter (obtained from ReactContext.getJSModule).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
