/*
 * Binds the item_zoom_joystick layout, whose root is itself the JoystickView. No child lookup is
 * needed, so bind only checks and casts the view it is given.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelriza.searchlight.R;

import io.github.controlwear.virtual.joystick.android.JoystickView;

public final class ItemZoomJoystickBinding implements ViewBinding {
  @NonNull
  private final JoystickView rootView;

  /**
   * Same object as rootView, so getRoot and zoomControl return the same JoystickView.
   */
  @NonNull
  public final JoystickView zoomControl;

  private ItemZoomJoystickBinding(@NonNull JoystickView rootView,
      @NonNull JoystickView zoomControl) {
    this.rootView = rootView;
    this.zoomControl = zoomControl;
  }

  @Override
  @NonNull
  public JoystickView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemZoomJoystickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemZoomJoystickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; if attachToParent is true, the parent must not be
    // null.
    View root = inflater.inflate(R.layout.item_zoom_joystick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemZoomJoystickBinding bind(@NonNull View rootView) {
    // This explicit check throws a NullPointerException labelled rootView before the cast is
    // reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given view is not a JoystickView.
    JoystickView zoomControl = (JoystickView) rootView;

    return new ItemZoomJoystickBinding((JoystickView) rootView, zoomControl);
  }
}
