/*
 * Binds the view_camera_video_overlay layout, which holds an error text, a progress loader, a text
 * overlay and two included sections whose views are reached through nested bindings. bind looks up
 * the three direct views, then finds each included section's root and hands it to that section's
 * own bind. A lookup failure anywhere in the tree therefore surfaces as a NullPointerException
 * naming the missing id. Callers reach the controls and top bar through videoControls and
 * videoTopBar rather than through separate lookups.
 */
package com.pelriza.searchlight.ui.view.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.ui.view.R;
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView;

public final class ViewCameraVideoOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final TextOverlayView textOverlay;

  /**
   * A nested binding, not a view: its root is the child with id video_controls.
   */
  @NonNull
  public final ViewCameraVideoControlsBinding videoControls;

  @NonNull
  public final ViewCameraVideoTopBarBinding videoTopBar;

  private ViewCameraVideoOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView errorText, @NonNull ProgressBar loader,
      @NonNull TextOverlayView textOverlay, @NonNull ViewCameraVideoControlsBinding videoControls,
      @NonNull ViewCameraVideoTopBarBinding videoTopBar) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.loader = loader;
    this.textOverlay = textOverlay;
    this.videoControls = videoControls;
    this.videoTopBar = videoTopBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCameraVideoOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCameraVideoOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_camera_video_overlay, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCameraVideoOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loader;
      ProgressBar loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.text_overlay;
      TextOverlayView textOverlay = ViewBindings.findChildViewById(rootView, id);
      if (textOverlay == null) {
        break missingId;
      }

      id = R.id.video_controls;
      View videoControls = ViewBindings.findChildViewById(rootView, id);
      if (videoControls == null) {
        break missingId;
      }
      // The nested bind runs before the top bar is checked. A view missing inside the controls
      // throws from there, naming the controls layout's id, and the top bar is never looked up.
      ViewCameraVideoControlsBinding binding_videoControls = ViewCameraVideoControlsBinding.bind(videoControls);

      id = R.id.video_top_bar;
      View videoTopBar = ViewBindings.findChildViewById(rootView, id);
      if (videoTopBar == null) {
        break missingId;
      }
      // The included root must be a ConstraintLayout, because the nested bind casts it to one.
      ViewCameraVideoTopBarBinding binding_videoTopBar = ViewCameraVideoTopBarBinding.bind(videoTopBar);

      // The root is cast here as well, so the overlay layout's own root must be a
      // ConstraintLayout.
      return new ViewCameraVideoOverlayBinding((ConstraintLayout) rootView, errorText, loader,
          textOverlay, binding_videoControls, binding_videoTopBar);
    }
    // Reached only on a failed lookup of one of the five direct ids, never on a failure inside a
    // nested bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
