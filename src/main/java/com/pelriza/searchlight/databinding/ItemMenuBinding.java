/*
 * Binds the item_menu layout, whose ConstraintLayout root holds a container, an icon, a text and a
 * RecyclerView for a submenu. inflate creates the tree and passes it to bind. bind looks up each
 * child under the root, takes the root itself by cast, and builds the object only when nothing is
 * missing.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

@SuppressWarnings("ALL")
public final class ItemMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView menuItemIcon;

  /**
   * Same object as rootView, since both come from casting the view passed to bind.
   */
  @NonNull
  public final ConstraintLayout menuItemParent;

  /**
   * Only the reference is stored; nothing here sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView menuItemSubMenu;

  @NonNull
  public final TextView menuItemText;

  private ItemMenuBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout container,
      @NonNull ImageView menuItemIcon, @NonNull ConstraintLayout menuItemParent,
      @NonNull RecyclerView menuItemSubMenu, @NonNull TextView menuItemText) {
    this.rootView = rootView;
    this.container = container;
    this.menuItemIcon = menuItemIcon;
    this.menuItemParent = menuItemParent;
    this.menuItemSubMenu = menuItemSubMenu;
    this.menuItemText = menuItemText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the returned view is the layout's root. Attaching is done separately,
    // and a non-null parent is then required.
    View root = inflater.inflate(R.layout.item_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // Lookups run container, menuItemIcon, menuItemSubMenu, menuItemText, and the first null one
    // is reported. ItemMenuNotificationBinding uses the same container and menuItemIcon id
    // constants, but each lookup searches only under the given root, so the two layouts do not
    // interfere.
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

      // Bound by cast rather than lookup; a root that is not a ConstraintLayout throws
      // ClassCastException.
      ConstraintLayout menuItemParent = (ConstraintLayout) rootView;

      id = R.id.menuItemSubMenu;
      RecyclerView menuItemSubMenu = ViewBindings.findChildViewById(rootView, id);
      if (menuItemSubMenu == null) {
        break missingId;
      }

      id = R.id.menuItemText;
      TextView menuItemText = ViewBindings.findChildViewById(rootView, id);
      if (menuItemText == null) {
        break missingId;
      }

      return new ItemMenuBinding((ConstraintLayout) rootView, container, menuItemIcon,
          menuItemParent, menuItemSubMenu, menuItemText);
    }
    // id here is always the id of the lookup that returned null; it is expanded to its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
