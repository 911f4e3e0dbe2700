// Stand-in for com.facebook.soloader.SoLoader, which unpacks and loads React Native's native libraries. The stand-in
// React Native has none, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
