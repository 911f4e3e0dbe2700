/*
 * Binds section_bottom_controls, a FrameLayout holding a fullscreen button and the playback
 * controls: back to live, historic, rewind, play/pause and forward. inflate creates the layout and
 * passes it to bind, which checks each child by id and builds the holder only when all are found.
 * The gridControls field is the root FrameLayout itself, so it and getRoot return the same object.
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

public final class SectionBottomControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView fullscreen;

  @NonNull
  public final ImageView gridBackToLive;

  @NonNull
  public final FrameLayout gridControls;

  /**
   * Held as a CheckBox, like gridPlayPause and gridRewind; bind throws ClassCastException if the
   * view under grid_forward is not one.
   */
  @NonNull
  public final CheckBox gridForward;

  @NonNull
  public final ImageView gridHistoric;

  @NonNull
  public final CheckBox gridPlayPause;

  @NonNull
  public final CheckBox gridRewind;

  /**
   * Private, so the only way to get an instance is through bind or inflate.
   */
  private SectionBottomControlsBinding(@NonNull FrameLayout rootView, @NonNull ImageView fullscreen,
      @NonNull ImageView gridBackToLive, @NonNull FrameLayout gridControls,
      @NonNull CheckBox gridForward, @NonNull ImageView gridHistoric,
      @NonNull CheckBox gridPlayPause, @NonNull CheckBox gridRewind) {
    this.rootView = rootView;
    this.fullscreen = fullscreen;
    this.gridBackToLive = gridBackToLive;
    this.gridControls = gridControls;
    this.gridForward = gridForward;
    this.gridHistoric = gridHistoric;
    this.gridPlayPause = gridPlayPause;
    this.gridRewind = gridRewind;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionBottomControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionBottomControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.section_bottom_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionBottomControlsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow this order. If grid_forward and grid_rewind are both missing, the exception
    // names grid_forward, because it is checked first.
    missingId: {
      id = R.id.fullscreen;
      ImageView fullscreen = ViewBindings.findChildViewById(rootView, id);
      if (fullscreen == null) {
        break missingId;
      }

      id = R.id.grid_back_to_live;
      ImageView gridBackToLive = ViewBindings.findChildViewById(rootView, id);
      if (gridBackToLive == null) {
        break missingId;
      }

      // The root is cast here instead of being looked up. A ViewGroup root of some other type
      // passes the first two lookups and then throws ClassCastException at this line.
      FrameLayout gridControls = (FrameLayout) rootView;

      id = R.id.grid_forward;
      CheckBox gridForward = ViewBindings.findChildViewById(rootView, id);
      if (gridForward == null) {
        break missingId;
      }

      id = R.id.grid_historic;
      ImageView gridHistoric = ViewBindings.findChildViewById(rootView, id);
      if (gridHistoric == null) {
        break missingId;
      }

      id = R.id.grid_play_pause;
      CheckBox gridPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (gridPlayPause == null) {
        break missingId;
      }

      id = R.id.grid_rewind;
      CheckBox gridRewind = ViewBindings.findChildViewById(rootView, id);
      if (gridRewind == null) {
        break missingId;
      }

      // The root is cast again for rootView, so rootView and gridControls hold the same object.
      return new SectionBottomControlsBinding((FrameLayout) rootView, fullscreen, gridBackToLive,
          gridControls, gridForward, gridHistoric, gridPlayPause, gridRewind);
    }
    // id still holds the id of the failed lookup; getResourceName turns it into a readable name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
