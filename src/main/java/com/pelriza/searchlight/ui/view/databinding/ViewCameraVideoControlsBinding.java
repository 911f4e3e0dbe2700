/*
 * Gives typed access to the seven controls of the view_camera_video_controls layout, using the R
 * class of its own module. inflate creates the layout and passes its root to bind. bind checks
 * every child id in turn and throws a NullPointerException naming the first absent one; only when
 * all are found does it build the binding. It is also bound from inside
 * ViewCameraVideoOverlayBinding, where this layout appears as the video_controls child.
 */
package com.pelriza.searchlight.ui.view.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.ui.view.R;

public final class ViewCameraVideoControlsBinding implements ViewBinding {
  /**
   * The layout's root. bind casts the given view to ConstraintLayout, so a root of any other type
   * fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView forward;

  @NonNull
  public final ImageView pickDate;

  @NonNull
  public final ImageView play;

  @NonNull
  public final TextView playbackRate;

  @NonNull
  public final ImageView reset;

  @NonNull
  public final ImageView rewind;

  @NonNull
  public final CheckBox textOverlayCheckbox;

  private ViewCameraVideoControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView forward, @NonNull ImageView pickDate, @NonNull ImageView play,
      @NonNull TextView playbackRate, @NonNull ImageView reset, @NonNull ImageView rewind,
      @NonNull CheckBox textOverlayCheckbox) {
    this.rootView = rootView;
    this.forward = forward;
    this.pickDate = pickDate;
    this.play = play;
    this.playbackRate = playbackRate;
    this.reset = reset;
    this.rewind = rewind;
    this.textOverlayCheckbox = textOverlayCheckbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCameraVideoControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCameraVideoControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params. attachToRoot stays false so the returned view is
    // the layout's root, which is what bind needs.
    View root = inflater.inflate(R.layout.view_camera_video_controls, parent, false);
    // parent must be non-null here, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCameraVideoControlsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On any missing view the code breaks out of this block with id holding the failed lookup; a
    // full match returns from inside.
    missingId: {
      id = R.id.forward;
      ImageView forward = ViewBindings.findChildViewById(rootView, id);
      if (forward == null) {
        break missingId;
      }

      id = R.id.pickDate;
      ImageView pickDate = ViewBindings.findChildViewById(rootView, id);
      if (pickDate == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      // Field names are camelCase but two ids are not: playbackRate comes from playback_rate and
      // textOverlayCheckbox from text_overlay_checkbox. A layout edit must keep those ids as they
      // are.
      id = R.id.playback_rate;
      TextView playbackRate = ViewBindings.findChildViewById(rootView, id);
      if (playbackRate == null) {
        break missingId;
      }

      id = R.id.reset;
      ImageView reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.rewind;
      ImageView rewind = ViewBindings.findChildViewById(rootView, id);
      if (rewind == null) {
        break missingId;
      }

      id = R.id.text_overlay_checkbox;
      CheckBox textOverlayCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayCheckbox == null) {
        break missingId;
      }

      return new ViewCameraVideoControlsBinding((ConstraintLayout) rootView, forward, pickDate,
          play, playbackRate, reset, rewind, textOverlayCheckbox);
    }
    // Only the first missing id in lookup order is named, in the package:type/entry form that
    // getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
