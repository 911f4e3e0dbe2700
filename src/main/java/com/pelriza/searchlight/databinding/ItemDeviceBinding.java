/*
 * Wraps the item_device layout in an object that exposes its title, description, icons, containers
 * and nested squares view as typed fields. inflate builds the view tree and hands it to bind. bind
 * finds each child under the root and turns the squares view into an ItemSquaresBinding. It
 * returns the finished object only when every lookup succeeds, and throws otherwise.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

@SuppressWarnings("ALL")
public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout posContainer;

  @NonNull
  public final TextView posDescription;

  @NonNull
  public final ImageView posIcon;

  @NonNull
  public final FrameLayout posIconContainer;

  @NonNull
  public final ImageView posNextIcon;

  @NonNull
  public final LinearLayout posParent;

  /**
   * Nested binding; the children of the squares view are reached through it.
   */
  @NonNull
  public final ItemSquaresBinding posSquares;

  @NonNull
  public final TextView posTitle;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout posContainer,
      @NonNull TextView posDescription, @NonNull ImageView posIcon,
      @NonNull FrameLayout posIconContainer, @NonNull ImageView posNextIcon,
      @NonNull LinearLayout posParent, @NonNull ItemSquaresBinding posSquares,
      @NonNull TextView posTitle) {
    this.rootView = rootView;
    this.posContainer = posContainer;
    this.posDescription = posDescription;
    this.posIcon = posIcon;
    this.posIconContainer = posIconContainer;
    this.posNextIcon = posNextIcon;
    this.posParent = posParent;
    this.posSquares = posSquares;
    this.posTitle = posTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached instance: no parent is given and nothing is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached here, so inflate returns the root itself rather than the parent.
    // The parent, if any, only shapes the root's layout parameters. When attachToParent is true,
    // the parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // A null lookup breaks to the throw below, with id left at the value just tried. Lookups run
    // pos_container, pos_description, pos_icon, pos_icon_container, pos_next_icon, pos_squares,
    // pos_title. So if both pos_icon and pos_title are missing, only pos_icon is named.
    missingId: {
      id = R.id.pos_container;
      LinearLayout posContainer = ViewBindings.findChildViewById(rootView, id);
      if (posContainer == null) {
        break missingId;
      }

      id = R.id.pos_description;
      TextView posDescription = ViewBindings.findChildViewById(rootView, id);
      if (posDescription == null) {
        break missingId;
      }

      id = R.id.pos_icon;
      ImageView posIcon = ViewBindings.findChildViewById(rootView, id);
      if (posIcon == null) {
        break missingId;
      }

      id = R.id.pos_icon_container;
      FrameLayout posIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (posIconContainer == null) {
        break missingId;
      }

      id = R.id.pos_next_icon;
      ImageView posNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (posNextIcon == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by lookup; a root of another type fails with
      // ClassCastException.
      LinearLayout posParent = (LinearLayout) rootView;

      id = R.id.pos_squares;
      View posSquares = ViewBindings.findChildViewById(rootView, id);
      if (posSquares == null) {
        break missingId;
      }
      ItemSquaresBinding binding_posSquares = ItemSquaresBinding.bind(posSquares);

      id = R.id.pos_title;
      TextView posTitle = ViewBindings.findChildViewById(rootView, id);
      if (posTitle == null) {
        break missingId;
      }

      return new ItemDeviceBinding((LinearLayout) rootView, posContainer, posDescription, posIcon,
          posIconContainer, posNextIcon, posParent, binding_posSquares, posTitle);
    }
    // Converts the integer id of the first missing view into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
