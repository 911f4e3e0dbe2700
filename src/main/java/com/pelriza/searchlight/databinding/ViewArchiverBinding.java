/*
 * Holds typed references to the views of the view_archiver layout so callers avoid repeated id
 * lookups. Either inflate overload creates the layout and hands its root to bind. bind looks up
 * each required child by id in a fixed order, stops at the first one that is absent and throws a
 * NullPointerException naming it; otherwise it builds the binding through the private constructor.
 * Every field is final and set once, so a binding keeps pointing at the view tree it was bound to,
 * and binding a different tree needs a new bind call.
 */
package com.pelriza.searchlight.databinding;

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

import com.pelriza.searchlight.R;
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView;
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView;
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public final class ViewArchiverBinding implements ViewBinding {
  /**
   * Returned by getRoot(); bind stores this very same object in archiverParent as well.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextOverlayView archiveViewTextOverlay;

  @NonNull
  public final ConstraintLayout archiverParent;

  @NonNull
  public final ZoomableSurfaceView archiverSurfaceView;

  @NonNull
  public final CheckBox enterExitFullscreen;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final CircularProgressBar loader;

  @NonNull
  public final CheckBox lock;

  @NonNull
  public final DewarperGLSurfaceView oncamSurfaceView;

  @NonNull
  public final ConstraintLayout patchContainer;

  @NonNull
  public final ImageView snapshot;

  @NonNull
  public final ImageView streamTypeIndicator;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  /**
   * Only reachable through bind, which has already checked that none of the looked-up views is
   * null.
   */
  private ViewArchiverBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextOverlayView archiveViewTextOverlay, @NonNull ConstraintLayout archiverParent,
      @NonNull ZoomableSurfaceView archiverSurfaceView, @NonNull CheckBox enterExitFullscreen,
      @NonNull TextView errorMessage, @NonNull ConstraintLayout header,
      @NonNull CircularProgressBar loader, @NonNull CheckBox lock,
      @NonNull DewarperGLSurfaceView oncamSurfaceView, @NonNull ConstraintLayout patchContainer,
      @NonNull ImageView snapshot, @NonNull ImageView streamTypeIndicator, @NonNull TextView time,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.archiveViewTextOverlay = archiveViewTextOverlay;
    this.archiverParent = archiverParent;
    this.archiverSurfaceView = archiverSurfaceView;
    this.enterExitFullscreen = enterExitFullscreen;
    this.errorMessage = errorMessage;
    this.header = header;
    this.loader = loader;
    this.lock = lock;
    this.oncamSurfaceView = oncamSurfaceView;
    this.patchContainer = patchContainer;
    this.snapshot = snapshot;
    this.streamTypeIndicator = streamTypeIndicator;
    this.time = time;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewArchiverBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container until it is
    // added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewArchiverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot to false lets the inflater build layout params for
    // that parent and still return the layout's own root rather than parent. Attachment, if
    // wanted, happens just below.
    View root = inflater.inflate(R.layout.view_archiver, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewArchiverBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block is left with break at the first missing view. Because id is assigned before each
    // lookup, the code after the block still holds the id that failed. That code runs only on
    // failure, since success returns from inside.
    missingId: {
      id = R.id.archiveViewTextOverlay;
      TextOverlayView archiveViewTextOverlay = ViewBindings.findChildViewById(rootView, id);
      if (archiveViewTextOverlay == null) {
        break missingId;
      }

      // This is the root itself, not a child. This cast, and the one in the return, throws
      // ClassCastException if the layout's root is not a ConstraintLayout.
      ConstraintLayout archiverParent = (ConstraintLayout) rootView;

      id = R.id.archiverSurfaceView;
      ZoomableSurfaceView archiverSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (archiverSurfaceView == null) {
        break missingId;
      }

      id = R.id.enterExitFullscreen;
      CheckBox enterExitFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (enterExitFullscreen == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.loader;
      CircularProgressBar loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.lock;
      CheckBox lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.oncamSurfaceView;
      DewarperGLSurfaceView oncamSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (oncamSurfaceView == null) {
        break missingId;
      }

      id = R.id.patchContainer;
      ConstraintLayout patchContainer = ViewBindings.findChildViewById(rootView, id);
      if (patchContainer == null) {
        break missingId;
      }

      id = R.id.snapshot;
      ImageView snapshot = ViewBindings.findChildViewById(rootView, id);
      if (snapshot == null) {
        break missingId;
      }

      id = R.id.streamTypeIndicator;
      ImageView streamTypeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (streamTypeIndicator == null) {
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

      // Reached only when all thirteen child lookups succeeded.
      return new ViewArchiverBinding((ConstraintLayout) rootView, archiveViewTextOverlay,
          archiverParent, archiverSurfaceView, enterExitFullscreen, errorMessage, header, loader,
          lock, oncamSurfaceView, patchContainer, snapshot, streamTypeIndicator, time, title);
    }
    // getResourceName gives the full package:type/entry form, so a missing header reports the
    // resource name of R.id.header. Only the first missing view is reported, even if later ones
    // are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
