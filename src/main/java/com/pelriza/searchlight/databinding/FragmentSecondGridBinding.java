/*
 * Wraps the second grid layout, a ConstraintLayout root holding one RecyclerView, in a binding.
 * inflate parses R.layout.fragment_second_grid and passes the root to bind, which resolves the
 * RecyclerView by id or fails.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class FragmentSecondGridBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView secondVideoGridRecyclerView;

  private FragmentSecondGridBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView secondVideoGridRecyclerView) {
    this.rootView = rootView;
    this.secondVideoGridRecyclerView = secondVideoGridRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecondGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecondGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params, and attaching happens below. Requesting an
    // attach with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.fragment_second_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecondGridBinding bind(@NonNull View rootView) {
    int id;
    // The only required view is the RecyclerView. If findChildViewById returns null, the block is
    // left and id still names it for the error message.
    missingId: {
      id = R.id.secondVideoGridRecyclerView;
      RecyclerView secondVideoGridRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (secondVideoGridRecyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a ConstraintLayout.
      return new FragmentSecondGridBinding((ConstraintLayout) rootView,
          secondVideoGridRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
