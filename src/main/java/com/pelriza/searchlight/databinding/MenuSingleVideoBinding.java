/*
 * Exposes the controls of the menu_single_video layout: spinners, switches, their labels and a
 * guideline, all under a ConstraintLayout root. inflate builds the layout and hands the root to
 * bind. bind finds each of the thirteen child views by id in a fixed order and builds the holder
 * only once every one is present. A layout that omits any of these ids makes bind throw instead of
 * returning a partly filled holder, so every public field of a returned instance is non-null.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class MenuSingleVideoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView labelsLabel;

  /**
   * Typed as Spinner. findChildViewById returns whatever type the assignment declares, so a view
   * of another class under this id fails with ClassCastException inside bind.
   */
  @NonNull
  public final Spinner ptzControlMode;

  @NonNull
  public final TextView ptzControlTypeLabel;

  /**
   * This is android.widget.Switch, so the view under show_labels must be that class or a subclass
   * of it.
   */
  @NonNull
  public final Switch showLabels;

  @NonNull
  public final Switch showVideoInfo;

  @NonNull
  public final TextView showVideoInfoLabel;

  @NonNull
  public final Spinner streamControlsPosition;

  @NonNull
  public final TextView streamControlsPositionLabel;

  @NonNull
  public final Spinner streamFitType;

  @NonNull
  public final Spinner streamQuality;

  @NonNull
  public final TextView streamQualityLabel;

  @NonNull
  public final TextView streamTypeLabel;

  /**
   * Required like every other child: a layout without vertical_guideline makes bind throw.
   */
  @NonNull
  public final Guideline verticalGuideline;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private MenuSingleVideoBinding(@NonNull ConstraintLayout rootView, @NonNull TextView labelsLabel,
      @NonNull Spinner ptzControlMode, @NonNull TextView ptzControlTypeLabel,
      @NonNull Switch showLabels, @NonNull Switch showVideoInfo,
      @NonNull TextView showVideoInfoLabel, @NonNull Spinner streamControlsPosition,
      @NonNull TextView streamControlsPositionLabel, @NonNull Spinner streamFitType,
      @NonNull Spinner streamQuality, @NonNull TextView streamQualityLabel,
      @NonNull TextView streamTypeLabel, @NonNull Guideline verticalGuideline) {
    this.rootView = rootView;
    this.labelsLabel = labelsLabel;
    this.ptzControlMode = ptzControlMode;
    this.ptzControlTypeLabel = ptzControlTypeLabel;
    this.showLabels = showLabels;
    this.showVideoInfo = showVideoInfo;
    this.showVideoInfoLabel = showVideoInfoLabel;
    this.streamControlsPosition = streamControlsPosition;
    this.streamControlsPositionLabel = streamControlsPositionLabel;
    this.streamFitType = streamFitType;
    this.streamQuality = streamQuality;
    this.streamQualityLabel = streamQualityLabel;
    this.streamTypeLabel = streamTypeLabel;
    this.verticalGuideline = verticalGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuSingleVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuSingleVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens separately below, so attachToParent set to true with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.menu_single_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuSingleVideoBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path, with id still
    // holding the failing id. For example, if stream_quality is missing, the nine lookups before
    // it succeed and the exception names stream_quality.
    missingId: {
      id = R.id.labels_label;
      TextView labelsLabel = ViewBindings.findChildViewById(rootView, id);
      if (labelsLabel == null) {
        break missingId;
      }

      id = R.id.ptz_control_mode;
      Spinner ptzControlMode = ViewBindings.findChildViewById(rootView, id);
      if (ptzControlMode == null) {
        break missingId;
      }

      id = R.id.ptz_control_type_label;
      TextView ptzControlTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (ptzControlTypeLabel == null) {
        break missingId;
      }

      id = R.id.show_labels;
      Switch showLabels = ViewBindings.findChildViewById(rootView, id);
      if (showLabels == null) {
        break missingId;
      }

      id = R.id.show_video_info;
      Switch showVideoInfo = ViewBindings.findChildViewById(rootView, id);
      if (showVideoInfo == null) {
        break missingId;
      }

      id = R.id.show_video_info_label;
      TextView showVideoInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (showVideoInfoLabel == null) {
        break missingId;
      }

      // This id and the next use camelCase resource names, while most others use underscores;
      // lookups must use R.id.streamControlsPosition exactly.
      id = R.id.streamControlsPosition;
      Spinner streamControlsPosition = ViewBindings.findChildViewById(rootView, id);
      if (streamControlsPosition == null) {
        break missingId;
      }

      id = R.id.streamControlsPositionLabel;
      TextView streamControlsPositionLabel = ViewBindings.findChildViewById(rootView, id);
      if (streamControlsPositionLabel == null) {
        break missingId;
      }

      id = R.id.stream_fit_type;
      Spinner streamFitType = ViewBindings.findChildViewById(rootView, id);
      if (streamFitType == null) {
        break missingId;
      }

      id = R.id.stream_quality;
      Spinner streamQuality = ViewBindings.findChildViewById(rootView, id);
      if (streamQuality == null) {
        break missingId;
      }

      id = R.id.stream_quality_label;
      TextView streamQualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (streamQualityLabel == null) {
        break missingId;
      }

      id = R.id.streamTypeLabel;
      TextView streamTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (streamTypeLabel == null) {
        break missingId;
      }

      id = R.id.vertical_guideline;
      Guideline verticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameters. Many neighbouring parameters
      // share a type, so swapping two of them would still compile but bind the wrong view to a
      // field.
      return new MenuSingleVideoBinding((ConstraintLayout) rootView, labelsLabel, ptzControlMode,
          ptzControlTypeLabel, showLabels, showVideoInfo, showVideoInfoLabel, streamControlsPosition,
          streamControlsPositionLabel, streamFitType, streamQuality, streamQualityLabel, streamTypeLabel,
          verticalGuideline);
    }
    // Reached only through a break; id is the first id in the order above that had no matching
    // child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
