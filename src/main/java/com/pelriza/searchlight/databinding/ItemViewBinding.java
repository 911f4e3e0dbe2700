/*
 * Holds the views of the item_view layout: a LinearLayout root with a title, a description, a next
 * icon, an inner container and a nested squares section. inflate creates the layout and delegates
 * to bind. bind resolves each child by id in a fixed order and wraps the squares view with
 * ItemSquaresBinding.bind, so the nested binding is created inside this one's bind call. An
 * instance is returned only if every lookup succeeds.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Nested binding built from the view found under R.id.squares, rather than a plain view
   * reference.
   */
  @NonNull
  public final ItemSquaresBinding squares;

  @NonNull
  public final LinearLayout viewContainer;

  @NonNull
  public final TextView viewDescription;

  @NonNull
  public final ImageView viewNextIcon;

  /**
   * Refers to the same object as the root; bind looks up no separate child for it.
   */
  @NonNull
  public final LinearLayout viewParent;

  @NonNull
  public final TextView viewTitle;

  private ItemViewBinding(@NonNull LinearLayout rootView, @NonNull ItemSquaresBinding squares,
      @NonNull LinearLayout viewContainer, @NonNull TextView viewDescription,
      @NonNull ImageView viewNextIcon, @NonNull LinearLayout viewParent,
      @NonNull TextView viewTitle) {
    this.rootView = rootView;
    this.squares = squares;
    this.viewContainer = viewContainer;
    this.viewDescription = viewDescription;
    this.viewNextIcon = viewNextIcon;
    this.viewParent = viewParent;
    this.viewTitle = viewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; addView below requires a non-null parent if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order and stop at the first missing id, which the exception then names.
    missingId: {
      id = R.id.squares;
      View squares = ViewBindings.findChildViewById(rootView, id);
      if (squares == null) {
        break missingId;
      }
      // The nested binding is built before the remaining lookups, so any failure inside
      // ItemSquaresBinding.bind surfaces before the other ids are checked.
      ItemSquaresBinding binding_squares = ItemSquaresBinding.bind(squares);

      id = R.id.view_container;
      LinearLayout viewContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewContainer == null) {
        break missingId;
      }

      id = R.id.view_description;
      TextView viewDescription = ViewBindings.findChildViewById(rootView, id);
      if (viewDescription == null) {
        break missingId;
      }

      id = R.id.view_next_icon;
      ImageView viewNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewNextIcon == null) {
        break missingId;
      }

      // The root itself serves as viewParent; if the root is not a LinearLayout, this cast throws
      // ClassCastException.
      LinearLayout viewParent = (LinearLayout) rootView;

      id = R.id.view_title;
      TextView viewTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewTitle == null) {
        break missingId;
      }

      return new ItemViewBinding((LinearLayout) rootView, binding_squares, viewContainer,
          viewDescription, viewNextIcon, viewParent, viewTitle);
    }
    // getResourceName turns the numeric id into its full resource name, in the package:id/entry
    // form, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
