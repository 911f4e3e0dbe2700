// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a string-keyed map sent to the React side.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String name);
}
