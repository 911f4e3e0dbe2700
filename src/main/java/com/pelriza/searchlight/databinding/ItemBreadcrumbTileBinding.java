/*
 * Binds the breadcrumb tile item, a LinearLayout root with one TextView,
 * item_breadcrumb_tile_name. inflate parses R.layout.item_breadcrumb_tile and passes the root to
 * bind, which resolves the TextView by id and throws NullPointerException naming it if it is
 * absent.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemBreadcrumbTileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemBreadcrumbTileName;

  private ItemBreadcrumbTileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemBreadcrumbTileName) {
    this.rootView = rootView;
    this.itemBreadcrumbTileName = itemBreadcrumbTileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBreadcrumbTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBreadcrumbTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. addView below attaches the view and needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_breadcrumb_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBreadcrumbTileBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before the lookup so the error path after the block can name the view that
    // was not found.
    missingId: {
      id = R.id.item_breadcrumb_tile_name;
      TextView itemBreadcrumbTileName = ViewBindings.findChildViewById(rootView, id);
      if (itemBreadcrumbTileName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ItemBreadcrumbTileBinding((LinearLayout) rootView, itemBreadcrumbTileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
