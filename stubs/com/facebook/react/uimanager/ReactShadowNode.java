// Stand-in for React Native's com.facebook.react.uimanager.ReactShadowNode: a node of React's layout tree.
package com.facebook.react.uimanager;

@SuppressWarnings("rawtypes")
public interface ReactShadowNode<T extends ReactShadowNode> {
}
