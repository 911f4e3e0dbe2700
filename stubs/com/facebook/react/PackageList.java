// Stand-in for com.facebook.react.PackageList, which React Native's build generates for an app from its autolinked
// libraries. The React side is not built here, so no library is autolinked and the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    /**
     * The host is ignored; React Native's list keeps it.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
