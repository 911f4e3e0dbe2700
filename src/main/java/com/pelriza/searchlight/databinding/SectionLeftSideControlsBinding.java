/*
 * Binds section_left_side_controls, a FrameLayout whose children are the playback buttons back to
 * live, historic, rewind, play/pause and forward, each with an id prefixed left_side_. inflate
 * creates the layout and hands it to bind, which resolves the five children by id and builds the
 * holder only when all are present. It mirrors SectionRightSideControlsBinding except for the id
 * prefix, and gridControls is the root itself.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class SectionLeftSideControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView; bind assigns it from the root without any lookup.
   */
  @NonNull
  public final FrameLayout gridControls;

  @NonNull
  public final ImageView leftSideGridBackToLive;

  /**
   * Typed as CheckBox, as are the play/pause and rewind fields; a view of another class under
   * left_side_grid_forward makes bind throw ClassCastException.
   */
  @NonNull
  public final CheckBox leftSideGridForward;

  @NonNull
  public final ImageView leftSideGridHistoric;

  @NonNull
  public final CheckBox leftSideGridPlayPause;

  @NonNull
  public final CheckBox leftSideGridRewind;

  /**
   * Private, so instances exist only after bind has found every child.
   */
  private SectionLeftSideControlsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout gridControls, @NonNull ImageView leftSideGridBackToLive,
      @NonNull CheckBox leftSideGridForward, @NonNull ImageView leftSideGridHistoric,
      @NonNull CheckBox leftSideGridPlayPause, @NonNull CheckBox leftSideGridRewind) {
    this.rootView = rootView;
    this.gridControls = gridControls;
    this.leftSideGridBackToLive = leftSideGridBackToLive;
    this.leftSideGridForward = leftSideGridForward;
    this.leftSideGridHistoric = leftSideGridHistoric;
    this.leftSideGridPlayPause = leftSideGridPlayPause;
    this.leftSideGridRewind = leftSideGridRewind;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionLeftSideControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionLeftSideControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching happens below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.section_left_side_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionLeftSideControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException at once, before any missing-id check can run.
      FrameLayout gridControls = (FrameLayout) rootView;

      id = R.id.left_side_grid_back_to_live;
      // Lookups stop at the first missing child. For example, if only left_side_grid_historic is
      // absent, the first two succeed and the exception names left_side_grid_historic.
      ImageView leftSideGridBackToLive = ViewBindings.findChildViewById(rootView, id);
      if (leftSideGridBackToLive == null) {
        break missingId;
      }

      id = R.id.left_side_grid_forward;
      CheckBox leftSideGridForward = ViewBindings.findChildViewById(rootView, id);
      if (leftSideGridForward == null) {
        break missingId;
      }

      id = R.id.left_side_grid_historic;
      ImageView leftSideGridHistoric = ViewBindings.findChildViewById(rootView, id);
      if (leftSideGridHistoric == null) {
        break missingId;
      }

      id = R.id.left_side_grid_play_pause;
      CheckBox leftSideGridPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (leftSideGridPlayPause == null) {
        break missingId;
      }

      id = R.id.left_side_grid_rewind;
      CheckBox leftSideGridRewind = ViewBindings.findChildViewById(rootView, id);
      if (leftSideGridRewind == null) {
        break missingId;
      }

      // rootView and gridControls receive the same FrameLayout. The two ImageView and three
      // CheckBox arguments must keep the constructor's order.
      return new SectionLeftSideControlsBinding((FrameLayout) rootView, gridControls,
          leftSideGridBackToLive, leftSideGridForward, leftSideGridHistoric, leftSideGridPlayPause,
          leftSideGridRewind);
    }
    // id holds the failed lookup's id, which getResourceName converts to a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
