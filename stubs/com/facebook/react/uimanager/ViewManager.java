// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: makes native views for React components.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Unlike React Native's class, declares no abstract getName or createViewInstance.
 */
@SuppressWarnings("rawtypes")
public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
}
