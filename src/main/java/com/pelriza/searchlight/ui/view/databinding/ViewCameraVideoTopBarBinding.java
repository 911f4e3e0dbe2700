/*
 * Exposes the five views of the view_camera_video_top_bar layout as final fields. It can be
 * inflated on its own, or bound from ViewCameraVideoOverlayBinding when that layout includes it as
 * video_top_bar. In both cases bind checks the ids in declaration order and throws a
 * NullPointerException naming the first one that is absent.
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

public final class ViewCameraVideoTopBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled from the id live_stream_indicator; the other four fields share their ids' names.
   */
  @NonNull
  public final ImageView liveStreamIndicator;

  @NonNull
  public final CheckBox lock;

  @NonNull
  public final ImageView snapshot;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  private ViewCameraVideoTopBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView liveStreamIndicator, @NonNull CheckBox lock, @NonNull ImageView snapshot,
      @NonNull TextView time, @NonNull TextView title) {
    this.rootView = rootView;
    this.liveStreamIndicator = liveStreamIndicator;
    this.lock = lock;
    this.snapshot = snapshot;
    this.time = time;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCameraVideoTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCameraVideoTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's own root comes back even when a parent is supplied
    // for layout params.
    View root = inflater.inflate(R.layout.view_camera_video_top_bar, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCameraVideoTopBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup so that, after a break out of this block, it names the
    // view that was not found.
    missingId: {
      id = R.id.live_stream_indicator;
      ImageView liveStreamIndicator = ViewBindings.findChildViewById(rootView, id);
      if (liveStreamIndicator == null) {
        break missingId;
      }

      id = R.id.lock;
      CheckBox lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.snapshot;
      ImageView snapshot = ViewBindings.findChildViewById(rootView, id);
      if (snapshot == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casts the root, so the layout's top view must be a ConstraintLayout or this throws
      // ClassCastException.
      return new ViewCameraVideoTopBarBinding((ConstraintLayout) rootView, liveStreamIndicator,
          lock, snapshot, time, title);
    }
    // When bound from the overlay, this exception passes out through the overlay's bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
