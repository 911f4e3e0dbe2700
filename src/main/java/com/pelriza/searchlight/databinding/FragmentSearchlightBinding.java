/*
 * Binds the searchlight fragment layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_searchlight and hands it to bind, which looks up each child by id and builds
 * the binding only once every required view is found. The two included sub-layouts, controls and
 * gridSwitcher, are bound through their own binding classes, so their children are checked during
 * this bind too. logoFrame and marchBackgroundFragment are the only fields allowed to be null. A
 * missing required view ends bind with a NullPointerException naming that id.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public final class FragmentSearchlightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView archiverRecyclerView;

  @NonNull
  public final ControlsArchiverBinding controls;

  @NonNull
  public final ScrollingPagerIndicator dotIndicator;

  @NonNull
  public final FragmentContainerView gridContainer;

  @NonNull
  public final GridSwitcherBinding gridSwitcher;

  /**
   * Null when the inflated layout variant has no logo_frame, so callers must check it before use.
   */
  @Nullable
  public final FrameLayout logoFrame;

  @Nullable
  public final FrameLayout marchBackgroundFragment;

  @NonNull
  public final FrameLayout reactContainer;

  /**
   * Same object as rootView and getRoot(), because bind takes the root by cast rather than by
   * lookup.
   */
  @NonNull
  public final ConstraintLayout searchlightParent;

  private FragmentSearchlightBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView archiverRecyclerView, @NonNull ControlsArchiverBinding controls,
      @NonNull ScrollingPagerIndicator dotIndicator, @NonNull FragmentContainerView gridContainer,
      @NonNull GridSwitcherBinding gridSwitcher, @Nullable FrameLayout logoFrame,
      @Nullable FrameLayout marchBackgroundFragment, @NonNull FrameLayout reactContainer,
      @NonNull ConstraintLayout searchlightParent) {
    this.rootView = rootView;
    this.archiverRecyclerView = archiverRecyclerView;
    this.controls = controls;
    this.dotIndicator = dotIndicator;
    this.gridContainer = gridContainer;
    this.gridSwitcher = gridSwitcher;
    this.logoFrame = logoFrame;
    this.marchBackgroundFragment = marchBackgroundFragment;
    this.reactContainer = reactContainer;
    this.searchlightParent = searchlightParent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchlightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // left to the next step. With attachToParent true and a null parent, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_searchlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchlightBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so on break it holds the id of the first required view not
    // found. For example, if dotIndicator is absent the block exits with id = R.id.dotIndicator,
    // and the message ends with a name of the form package:id/dotIndicator.
    missingId: {
      id = R.id.archiverRecyclerView;
      RecyclerView archiverRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (archiverRecyclerView == null) {
        break missingId;
      }

      id = R.id.controls;
      View controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }
      // The included layout is bound here, before dotIndicator is checked. A missing child inside
      // controls therefore throws from ControlsArchiverBinding.bind with that child's id, even if
      // later views in this layout are also missing.
      ControlsArchiverBinding binding_controls = ControlsArchiverBinding.bind(controls);

      id = R.id.dotIndicator;
      ScrollingPagerIndicator dotIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dotIndicator == null) {
        break missingId;
      }

      id = R.id.gridContainer;
      FragmentContainerView gridContainer = ViewBindings.findChildViewById(rootView, id);
      if (gridContainer == null) {
        break missingId;
      }

      id = R.id.gridSwitcher;
      View gridSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (gridSwitcher == null) {
        break missingId;
      }
      GridSwitcherBinding binding_gridSwitcher = GridSwitcherBinding.bind(gridSwitcher);

      // Optional views: may be absent in some layout variants
      id = R.id.logo_frame;
      FrameLayout logoFrame = ViewBindings.findChildViewById(rootView, id);

      id = R.id.march_background_fragment;
      FrameLayout marchBackgroundFragment = ViewBindings.findChildViewById(rootView, id);

      id = R.id.reactContainer;
      FrameLayout reactContainer = ViewBindings.findChildViewById(rootView, id);
      if (reactContainer == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout. Otherwise this cast throws ClassCastException instead
      // of the missing-view error.
      ConstraintLayout searchlightParent = (ConstraintLayout) rootView;

      return new FragmentSearchlightBinding((ConstraintLayout) rootView, archiverRecyclerView,
          binding_controls, dotIndicator, gridContainer, binding_gridSwitcher, logoFrame,
          marchBackgroundFragment, reactContainer, searchlightParent);
    }
    // Reached only through break. getResourceName turns the numeric id into a readable
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
