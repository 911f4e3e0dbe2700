/*
 * Binds the item_move_joystick layout, whose root is itself the JoystickView. The binding
 * therefore holds no child fields, and bind does no lookups; it only checks and casts the root.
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

@SuppressWarnings("ALL")
public final class ItemMoveJoystickBinding implements ViewBinding {
  @NonNull
  private final JoystickView rootView;

  private ItemMoveJoystickBinding(@NonNull JoystickView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public JoystickView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMoveJoystickBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached joystick instance with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMoveJoystickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the JoystickView root is returned to bind. A true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_move_joystick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMoveJoystickBinding bind(@NonNull View rootView) {
    // Without this check, casting null would succeed and yield a binding whose getRoot() returns
    // null; the exception names the argument instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a JoystickView throws ClassCastException here.
    return new ItemMoveJoystickBinding((JoystickView) rootView);
  }
}
