/*
 * Gives typed access to the third grid layout. inflate parses R.layout.fragment_third_grid, and
 * bind checks that its single RecyclerView exists before wrapping it together with the
 * ConstraintLayout root.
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

public final class FragmentThirdGridBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView thirdGridRecyclerView;

  private FragmentThirdGridBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView thirdGridRecyclerView) {
    this.rootView = rootView;
    this.thirdGridRecyclerView = thirdGridRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThirdGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThirdGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here because attaching, if asked for, is done by addView below. That
    // call needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_third_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentThirdGridBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of the block with id left at R.id.thirdGridRecyclerView, which the
    // code after the block turns into the exception text.
    missingId: {
      id = R.id.thirdGridRecyclerView;
      RecyclerView thirdGridRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (thirdGridRecyclerView == null) {
        break missingId;
      }

      return new FragmentThirdGridBinding((ConstraintLayout) rootView, thirdGridRecyclerView);
    }
    // getResourceName yields a package:id/name string, so the message reads "Missing required view
    // with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
