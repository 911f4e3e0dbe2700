/*
 * Binds the base breadcrumb item, a LinearLayout root holding one ImageView,
 * item_breadcrumb_base_icon. inflate parses R.layout.item_breadcrumb_base and calls bind, which
 * finds the icon below the root or throws NullPointerException with the icon's resource name.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemBreadcrumbBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemBreadcrumbBaseIcon;

  private ItemBreadcrumbBaseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemBreadcrumbBaseIcon) {
    this.rootView = rootView;
    this.itemBreadcrumbBaseIcon = itemBreadcrumbBaseIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBreadcrumbBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBreadcrumbBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here. When attachToParent is true, the view is added by addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_breadcrumb_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBreadcrumbBaseBinding bind(@NonNull View rootView) {
    int id;
    // If the icon is absent, the break leaves id at R.id.item_breadcrumb_base_icon for the message
    // built after the block.
    missingId: {
      id = R.id.item_breadcrumb_base_icon;
      ImageView itemBreadcrumbBaseIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemBreadcrumbBaseIcon == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a LinearLayout.
      return new ItemBreadcrumbBaseBinding((LinearLayout) rootView, itemBreadcrumbBaseIcon);
    }
    // The message takes the form "Missing required view with ID: " plus a package:id/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
