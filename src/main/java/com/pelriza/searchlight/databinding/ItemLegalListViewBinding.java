/*
 * Binds the item_legal_list_view layout, which shows a header name, a container and a next icon
 * inside a LinearLayout root. inflate creates the tree and calls bind. bind resolves the three
 * children under the root, then casts the root itself. Only when all succeed does it return the
 * binding.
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

@SuppressWarnings("ALL")
public final class ItemLegalListViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView legalHeaderName;

  @NonNull
  public final LinearLayout viewContainer;

  @NonNull
  public final ImageView viewNextIcon;

  /**
   * Same object as rootView; both are assigned from the view passed to bind.
   */
  @NonNull
  public final LinearLayout viewParent;

  private ItemLegalListViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView legalHeaderName, @NonNull LinearLayout viewContainer,
      @NonNull ImageView viewNextIcon, @NonNull LinearLayout viewParent) {
    this.rootView = rootView;
    this.legalHeaderName = legalHeaderName;
    this.viewContainer = viewContainer;
    this.viewNextIcon = viewNextIcon;
    this.viewParent = viewParent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLegalListViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached instance: no parent is used for layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLegalListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached so inflate returns the root itself. A true attachToParent then needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.item_legal_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLegalListViewBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // Order is legal_header_name, view_container, view_next_icon, and the first null breaks out
    // with id still set to it. Because the cast comes after these lookups, a missing child is
    // reported before a wrongly typed root is noticed.
    missingId: {
      id = R.id.legal_header_name;
      TextView legalHeaderName = ViewBindings.findChildViewById(rootView, id);
      if (legalHeaderName == null) {
        break missingId;
      }

      id = R.id.view_container;
      LinearLayout viewContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewContainer == null) {
        break missingId;
      }

      id = R.id.view_next_icon;
      ImageView viewNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewNextIcon == null) {
        break missingId;
      }

      // The root is bound by cast, so this field and getRoot() refer to the same view; any other
      // root type throws ClassCastException.
      LinearLayout viewParent = (LinearLayout) rootView;

      return new ItemLegalListViewBinding((LinearLayout) rootView, legalHeaderName, viewContainer,
          viewNextIcon, viewParent);
    }
    // Converts the id of the first missing child into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
