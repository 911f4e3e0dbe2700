/*
 * Gives typed access to the one camera player view of the fragment_camera layout. inflate builds
 * the layout and passes its root to bind, which finds the player by id and throws, naming the id,
 * when it is absent.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;
import com.pelriza.searchlight.ui.view.camera.CameraVideoPlayerView;

/**
 * Holds the CameraVideoPlayerView of fragment_camera; the root must be a FrameLayout.
 */
public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CameraVideoPlayerView cameraPlayerView;

  private FragmentCameraBinding(@NonNull FrameLayout rootView,
      @NonNull CameraVideoPlayerView cameraPlayerView) {
    this.rootView = rootView;
    this.cameraPlayerView = cameraPlayerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the layout root; the parent only
    // supplies layout parameters here, and must be non-null when attachToParent is set.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cameraPlayerView;
      CameraVideoPlayerView cameraPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (cameraPlayerView == null) {
        break missingId;
      }

      // The root must be a FrameLayout or the cast throws.
      return new FragmentCameraBinding((FrameLayout) rootView, cameraPlayerView);
    }
    // Reached only when the player was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
