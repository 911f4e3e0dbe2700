/*
 * Wraps the item_video_loader layout, an image view and a progress bar under a ConstraintLayout
 * root. Both inflate methods create the layout and end in bind; callers that already hold the root
 * view can call bind directly. bind finds both children by id and builds the holder only when both
 * exist, so every returned instance has all three views set.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemVideoLoaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView videoLoaderImageView;

  @NonNull
  public final ProgressBar videoLoaderProgressCirce;

  private ItemVideoLoaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView videoLoaderImageView, @NonNull ProgressBar videoLoaderProgressCirce) {
    this.rootView = rootView;
    this.videoLoaderImageView = videoLoaderImageView;
    this.videoLoaderProgressCirce = videoLoaderProgressCirce;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. Attaching
    // is a separate step, and it needs a non-null parent when attachToParent is true, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.item_video_loader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoLoaderBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching. On a break, id therefore names the first missing
    // view, and the exception reports that view.
    missingId: {
      id = R.id.videoLoaderImageView;
      ImageView videoLoaderImageView = ViewBindings.findChildViewById(rootView, id);
      if (videoLoaderImageView == null) {
        break missingId;
      }

      id = R.id.videoLoaderProgressCirce;
      ProgressBar videoLoaderProgressCirce = ViewBindings.findChildViewById(rootView, id);
      if (videoLoaderProgressCirce == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when both
      // children were found.
      return new ItemVideoLoaderBinding((ConstraintLayout) rootView, videoLoaderImageView,
          videoLoaderProgressCirce);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
