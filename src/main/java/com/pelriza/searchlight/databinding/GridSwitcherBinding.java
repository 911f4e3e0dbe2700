/*
 * Binds the grid switcher layout, a LinearLayout root with three RadioButtons: firstGrid,
 * secondGrid and thirdGrid. inflate parses R.layout.grid_switcher and calls bind.
 * FragmentSearchlightBinding also calls bind directly on its included gridSwitcher view, so a
 * missing button makes the parent fragment's bind fail as well.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class GridSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton firstGrid;

  @NonNull
  public final RadioButton secondGrid;

  @NonNull
  public final RadioButton thirdGrid;

  private GridSwitcherBinding(@NonNull LinearLayout rootView, @NonNull RadioButton firstGrid,
      @NonNull RadioButton secondGrid, @NonNull RadioButton thirdGrid) {
    this.rootView = rootView;
    this.firstGrid = firstGrid;
    this.secondGrid = secondGrid;
    this.thirdGrid = thirdGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.grid_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridSwitcherBinding bind(@NonNull View rootView) {
    int id;
    // The buttons are checked in the order first, second, third. When several are missing, id
    // holds the first one, so the error names firstGrid before secondGrid.
    missingId: {
      id = R.id.firstGrid;
      RadioButton firstGrid = ViewBindings.findChildViewById(rootView, id);
      if (firstGrid == null) {
        break missingId;
      }

      id = R.id.secondGrid;
      RadioButton secondGrid = ViewBindings.findChildViewById(rootView, id);
      if (secondGrid == null) {
        break missingId;
      }

      id = R.id.thirdGrid;
      RadioButton thirdGrid = ViewBindings.findChildViewById(rootView, id);
      if (thirdGrid == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new GridSwitcherBinding((LinearLayout) rootView, firstGrid, secondGrid, thirdGrid);
    }
    // Only reached by break. The id is resolved to its resource name for the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
