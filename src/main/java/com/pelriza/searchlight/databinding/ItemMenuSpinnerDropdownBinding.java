/*
 * Binds the item_menu_spinner_dropdown layout, a LinearLayout root holding one text view for an
 * entry name. inflate creates the tree and calls bind, which finds that text view or throws.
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

@SuppressWarnings("ALL")
public final class ItemMenuSpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemMenuSpinnerName;

  private ItemMenuSpinnerDropdownBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemMenuSpinnerName) {
    this.rootView = rootView;
    this.itemMenuSpinnerName = itemMenuSpinnerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached instance; no parent shapes the root's layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached during inflation, so inflate returns it for bind. Attaching
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.item_menu_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuSpinnerDropdownBinding bind(@NonNull View rootView) {
    // The required child view is looked up; if missing, it is reported by its resource name.
    int id;
    // There is a single lookup, so whenever the throw below is reached, id names
    // item_menu_spinner_name.
    missingId: {
      id = R.id.item_menu_spinner_name;
      TextView itemMenuSpinnerName = ViewBindings.findChildViewById(rootView, id);
      if (itemMenuSpinnerName == null) {
        break missingId;
      }

      // The root is cast only after the child is found, so a missing child is reported before a
      // wrong root type would raise ClassCastException.
      return new ItemMenuSpinnerDropdownBinding((LinearLayout) rootView, itemMenuSpinnerName);
    }
    // Expands the missing id into its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
