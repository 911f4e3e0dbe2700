/*
 * Binds the item_menu_notification layout: a ConstraintLayout root with a container, an icon, a
 * label and a text for an amount. inflate creates the tree and delegates to bind. bind looks up
 * each child under the root, casts the root for menuItemParent, and throws a NullPointerException
 * naming the first child it cannot find.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

@SuppressWarnings("ALL")
public final class ItemMenuNotificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView menuItemIcon;

  @NonNull
  public final ConstraintLayout menuItemParent;

  @NonNull
  public final TextView menuItemText;

  /**
   * Only the TextView reference is held; its text is set by whatever code uses this binding.
   */
  @NonNull
  public final TextView menuNotificationsAmount;

  private ItemMenuNotificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView menuItemIcon,
      @NonNull ConstraintLayout menuItemParent, @NonNull TextView menuItemText,
      @NonNull TextView menuNotificationsAmount) {
    this.rootView = rootView;
    this.container = container;
    this.menuItemIcon = menuItemIcon;
    this.menuItemParent = menuItemParent;
    this.menuItemText = menuItemText;
    this.menuNotificationsAmount = menuNotificationsAmount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached instance with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the root itself is returned for bind. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_menu_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuNotificationBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // Order is container, menuItemIcon, menuItemText, menuNotificationsAmount. If both
    // menuItemText and menuNotificationsAmount are missing, only menuItemText is named. Lookups
    // stay inside this root, so ids shared with ItemMenuBinding cannot pick up views from another
    // layout.
    missingId: {
      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.menuItemIcon;
      ImageView menuItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuItemIcon == null) {
        break missingId;
      }

      // The root itself, taken by cast; any other root type throws ClassCastException.
      ConstraintLayout menuItemParent = (ConstraintLayout) rootView;

      id = R.id.menuItemText;
      TextView menuItemText = ViewBindings.findChildViewById(rootView, id);
      if (menuItemText == null) {
        break missingId;
      }

      id = R.id.menuNotificationsAmount;
      TextView menuNotificationsAmount = ViewBindings.findChildViewById(rootView, id);
      if (menuNotificationsAmount == null) {
        break missingId;
      }

      return new ItemMenuNotificationBinding((ConstraintLayout) rootView, container, menuItemIcon,
          menuItemParent, menuItemText, menuNotificationsAmount);
    }
    // Gives the full resource name of the first missing child for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
