/*
 * Finds the six playback controls of the controls_archiver layout once and holds them as typed
 * fields, so callers skip repeated findViewById. inflate builds the layout and hands its root to
 * bind. bind looks up each control by id and fails at once, naming the id, if any control is
 * absent.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

/**
 * Binds the playback controls of controls_archiver under a LinearLayout root. It is the
 * controls include inside the searchlight fragment.
 */
public final class ControlsArchiverBinding implements ViewBinding {
  /**
   * The view handed to bind, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox displayOverlay;

  @NonNull
  public final CheckBox forward;

  @NonNull
  public final ImageView pickDate;

  @NonNull
  public final CheckBox play;

  @NonNull
  public final ImageView reset;

  @NonNull
  public final CheckBox rewind;

  /**
   * Private: instances come only from bind, after every view was found.
   */
  private ControlsArchiverBinding(@NonNull LinearLayout rootView, @NonNull CheckBox displayOverlay,
      @NonNull CheckBox forward, @NonNull ImageView pickDate, @NonNull CheckBox play,
      @NonNull ImageView reset, @NonNull CheckBox rewind) {
    this.rootView = rootView;
    this.displayOverlay = displayOverlay;
    this.forward = forward;
    this.pickDate = pickDate;
    this.play = play;
    this.reset = reset;
    this.rewind = rewind;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsArchiverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlsArchiverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added afterwards, so the returned view is the layout
    // root itself, which bind needs. With attachToParent set, the parent must be non-null.
    View root = inflater.inflate(R.layout.controls_archiver, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlsArchiverBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break out of the block leaves id on the view
    // that was missing.
    missingId: {
      id = R.id.displayOverlay;
      CheckBox displayOverlay = ViewBindings.findChildViewById(rootView, id);
      if (displayOverlay == null) {
        break missingId;
      }

      id = R.id.forward;
      CheckBox forward = ViewBindings.findChildViewById(rootView, id);
      if (forward == null) {
        break missingId;
      }

      id = R.id.pickDate;
      ImageView pickDate = ViewBindings.findChildViewById(rootView, id);
      if (pickDate == null) {
        break missingId;
      }

      id = R.id.play;
      CheckBox play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.reset;
      ImageView reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.rewind;
      CheckBox rewind = ViewBindings.findChildViewById(rootView, id);
      if (rewind == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a root of another type throws
      // ClassCastException.
      return new ControlsArchiverBinding((LinearLayout) rootView, displayOverlay, forward,
          pickDate, play, reset, rewind);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
