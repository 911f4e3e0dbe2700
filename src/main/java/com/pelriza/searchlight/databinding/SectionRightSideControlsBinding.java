/*
 * Binds section_right_side_controls, a FrameLayout with the playback buttons back to live,
 * historic, rewind, play/pause and forward, each with an id prefixed right_side_. inflate builds
 * the layout and calls bind, which resolves the five children by id and returns a holder only when
 * all are found. It has the same shape as SectionLeftSideControlsBinding, differing only in the id
 * prefix, and its gridControls field is the root itself.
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

public final class SectionRightSideControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root rather than looking it up.
   */
  @NonNull
  public final FrameLayout gridControls;

  @NonNull
  public final ImageView rightSideGridBackToLive;

  /**
   * Held as a CheckBox, as are the play/pause and rewind fields; bind throws ClassCastException if
   * the view under right_side_grid_forward is another class.
   */
  @NonNull
  public final CheckBox rightSideGridForward;

  @NonNull
  public final ImageView rightSideGridHistoric;

  @NonNull
  public final CheckBox rightSideGridPlayPause;

  @NonNull
  public final CheckBox rightSideGridRewind;

  /**
   * Private, so callers obtain instances only through bind or inflate.
   */
  private SectionRightSideControlsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout gridControls, @NonNull ImageView rightSideGridBackToLive,
      @NonNull CheckBox rightSideGridForward, @NonNull ImageView rightSideGridHistoric,
      @NonNull CheckBox rightSideGridPlayPause, @NonNull CheckBox rightSideGridRewind) {
    this.rootView = rootView;
    this.gridControls = gridControls;
    this.rightSideGridBackToLive = rightSideGridBackToLive;
    this.rightSideGridForward = rightSideGridForward;
    this.rightSideGridHistoric = rightSideGridHistoric;
    this.rightSideGridPlayPause = rightSideGridPlayPause;
    this.rightSideGridRewind = rightSideGridRewind;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionRightSideControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root is not attached and gets no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionRightSideControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; if attachToParent is true, it must not be null,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.section_right_side_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionRightSideControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before the lookups, so a root that is not a FrameLayout fails here with
      // ClassCastException and never reaches the missing-id path.
      FrameLayout gridControls = (FrameLayout) rootView;

      id = R.id.right_side_grid_back_to_live;
      // Lookups run in this order and stop at the first absent id. For example, if
      // right_side_grid_forward and right_side_grid_rewind are both missing, only
      // right_side_grid_forward is reported.
      ImageView rightSideGridBackToLive = ViewBindings.findChildViewById(rootView, id);
      if (rightSideGridBackToLive == null) {
        break missingId;
      }

      id = R.id.right_side_grid_forward;
      CheckBox rightSideGridForward = ViewBindings.findChildViewById(rootView, id);
      if (rightSideGridForward == null) {
        break missingId;
      }

      id = R.id.right_side_grid_historic;
      ImageView rightSideGridHistoric = ViewBindings.findChildViewById(rootView, id);
      if (rightSideGridHistoric == null) {
        break missingId;
      }

      id = R.id.right_side_grid_play_pause;
      CheckBox rightSideGridPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (rightSideGridPlayPause == null) {
        break missingId;
      }

      id = R.id.right_side_grid_rewind;
      CheckBox rightSideGridRewind = ViewBindings.findChildViewById(rootView, id);
      if (rightSideGridRewind == null) {
        break missingId;
      }

      // The same FrameLayout is passed as both rootView and gridControls. The five control
      // arguments must stay in the constructor's order, because same-typed neighbours could be
      // swapped without a compile error.
      return new SectionRightSideControlsBinding((FrameLayout) rootView, gridControls,
          rightSideGridBackToLive, rightSideGridForward, rightSideGridHistoric,
          rightSideGridPlayPause, rightSideGridRewind);
    }
    // id still holds the id whose lookup failed; getResourceName gives its readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
