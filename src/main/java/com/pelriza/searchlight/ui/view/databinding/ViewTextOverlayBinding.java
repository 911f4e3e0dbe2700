/*
 * Gives typed access to the children of the view_text_overlay layout. Either inflate the layout or
 * take an existing root, then bind looks up every required child by id and passes them all to the
 * private constructor. The resulting object only holds references, and callers wire listeners and
 * values onto its public fields. If any required child is absent, bind fails by naming the first
 * missing id. The root must be a FrameLayout because bind casts it to one.
 */
package com.pelriza.searchlight.ui.view.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.ui.view.R;

/**
 * Holds one final reference per required child, plus the root. Instances exist only through bind,
 * so a caller never sees a partly filled binding.
 */
public final class ViewTextOverlayBinding implements ViewBinding {
  /**
   * The view given to bind, stored as a FrameLayout and handed out by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is non-null once constructed, because bind returns only after each lookup
   * has succeeded.
   */
  @NonNull
  public final TextView textOverlayAlpha;

  @NonNull
  public final SeekBar textOverlayAlphaSlider;

  @NonNull
  public final TextView textOverlayAlphaValue;

  @NonNull
  public final Button textOverlayEditSaveButton;

  @NonNull
  public final Button textOverlayFontBold;

  @NonNull
  public final Button textOverlayFontNormal;

  @NonNull
  public final TextView textOverlayFontStyle;

  @NonNull
  public final TextView textOverlayPlacement;

  @NonNull
  public final Button textOverlayPlacementEnd;

  @NonNull
  public final Button textOverlayPlacementStart;

  @NonNull
  public final LinearLayout textOverlayScrollRoot;

  @NonNull
  public final ScrollView textOverlayScrollView;

  @NonNull
  public final ConstraintLayout textOverlaySetting;

  @NonNull
  public final TextView textOverlayTextSize;

  @NonNull
  public final SeekBar textOverlayTextSizeSlider;

  @NonNull
  public final TextView textOverlayTextSizeValue;

  @NonNull
  public final TextView textOverlayValue;

  @NonNull
  public final Guideline verticalGuideline;

  /**
   * Private so that bind's checks are the only path in; the constructor itself only assigns fields
   * and validates nothing.
   */
  private ViewTextOverlayBinding(@NonNull FrameLayout rootView, @NonNull TextView textOverlayAlpha,
      @NonNull SeekBar textOverlayAlphaSlider, @NonNull TextView textOverlayAlphaValue,
      @NonNull Button textOverlayEditSaveButton, @NonNull Button textOverlayFontBold,
      @NonNull Button textOverlayFontNormal, @NonNull TextView textOverlayFontStyle,
      @NonNull TextView textOverlayPlacement, @NonNull Button textOverlayPlacementEnd,
      @NonNull Button textOverlayPlacementStart, @NonNull LinearLayout textOverlayScrollRoot,
      @NonNull ScrollView textOverlayScrollView, @NonNull ConstraintLayout textOverlaySetting,
      @NonNull TextView textOverlayTextSize, @NonNull SeekBar textOverlayTextSizeSlider,
      @NonNull TextView textOverlayTextSizeValue, @NonNull TextView textOverlayValue,
      @NonNull Guideline verticalGuideline) {
    this.rootView = rootView;
    this.textOverlayAlpha = textOverlayAlpha;
    this.textOverlayAlphaSlider = textOverlayAlphaSlider;
    this.textOverlayAlphaValue = textOverlayAlphaValue;
    this.textOverlayEditSaveButton = textOverlayEditSaveButton;
    this.textOverlayFontBold = textOverlayFontBold;
    this.textOverlayFontNormal = textOverlayFontNormal;
    this.textOverlayFontStyle = textOverlayFontStyle;
    this.textOverlayPlacement = textOverlayPlacement;
    this.textOverlayPlacementEnd = textOverlayPlacementEnd;
    this.textOverlayPlacementStart = textOverlayPlacementStart;
    this.textOverlayScrollRoot = textOverlayScrollRoot;
    this.textOverlayScrollView = textOverlayScrollView;
    this.textOverlaySetting = textOverlaySetting;
    this.textOverlayTextSize = textOverlayTextSize;
    this.textOverlayTextSizeSlider = textOverlayTextSizeSlider;
    this.textOverlayTextSizeValue = textOverlayTextSizeValue;
    this.textOverlayValue = textOverlayValue;
    this.verticalGuideline = verticalGuideline;
  }

  /**
   * Narrows the ViewBinding return type from View to FrameLayout, so callers get the concrete root
   * without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout root's layout_ attributes are not turned into
   * LayoutParams until the caller attaches the root somewhere.
   */
  @NonNull
  public static ViewTextOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTextOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches separately afterwards. With true, LayoutInflater would
    // return the parent instead of the layout root, and bind would then search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.view_text_overlay, parent, false);
    // The parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up children in a fixed order, updating id before each lookup so that id always holds the
   * one that failed.
   */
  @NonNull
  public static ViewTextOverlayBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labelled block skips the successful return and lands on the error path,
    // with id still set to the failing lookup.
    missingId: {
      id = R.id.textOverlayAlpha;
      // Returns null when no view under rootView has this id. The target type is inferred from the
      // local variable, so a view of another class under the same id fails with a
      // ClassCastException instead of returning null.
      TextView textOverlayAlpha = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayAlpha == null) {
        break missingId;
      }

      id = R.id.textOverlayAlphaSlider;
      SeekBar textOverlayAlphaSlider = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayAlphaSlider == null) {
        break missingId;
      }

      id = R.id.textOverlayAlphaValue;
      TextView textOverlayAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayAlphaValue == null) {
        break missingId;
      }

      id = R.id.textOverlayEditSaveButton;
      Button textOverlayEditSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayEditSaveButton == null) {
        break missingId;
      }

      id = R.id.textOverlayFontBold;
      Button textOverlayFontBold = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayFontBold == null) {
        break missingId;
      }

      id = R.id.textOverlayFontNormal;
      Button textOverlayFontNormal = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayFontNormal == null) {
        break missingId;
      }

      id = R.id.textOverlayFontStyle;
      TextView textOverlayFontStyle = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayFontStyle == null) {
        break missingId;
      }

      id = R.id.textOverlayPlacement;
      TextView textOverlayPlacement = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayPlacement == null) {
        break missingId;
      }

      id = R.id.textOverlayPlacementEnd;
      Button textOverlayPlacementEnd = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayPlacementEnd == null) {
        break missingId;
      }

      id = R.id.textOverlayPlacementStart;
      Button textOverlayPlacementStart = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayPlacementStart == null) {
        break missingId;
      }

      id = R.id.textOverlayScrollRoot;
      LinearLayout textOverlayScrollRoot = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayScrollRoot == null) {
        break missingId;
      }

      id = R.id.textOverlayScrollView;
      ScrollView textOverlayScrollView = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayScrollView == null) {
        break missingId;
      }

      id = R.id.textOverlaySetting;
      ConstraintLayout textOverlaySetting = ViewBindings.findChildViewById(rootView, id);
      if (textOverlaySetting == null) {
        break missingId;
      }

      id = R.id.textOverlayTextSize;
      TextView textOverlayTextSize = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayTextSize == null) {
        break missingId;
      }

      id = R.id.textOverlayTextSizeSlider;
      SeekBar textOverlayTextSizeSlider = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayTextSizeSlider == null) {
        break missingId;
      }

      id = R.id.textOverlayTextSizeValue;
      TextView textOverlayTextSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayTextSizeValue == null) {
        break missingId;
      }

      id = R.id.textOverlayValue;
      TextView textOverlayValue = ViewBindings.findChildViewById(rootView, id);
      if (textOverlayValue == null) {
        break missingId;
      }

      id = R.id.verticalGuideline;
      Guideline verticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a non-FrameLayout root surfaces here
      // as a ClassCastException.
      return new ViewTextOverlayBinding((FrameLayout) rootView, textOverlayAlpha, textOverlayAlphaSlider, textOverlayAlphaValue, textOverlayEditSaveButton, textOverlayFontBold, textOverlayFontNormal, textOverlayFontStyle, textOverlayPlacement, textOverlayPlacementEnd, textOverlayPlacementStart, textOverlayScrollRoot, textOverlayScrollView, textOverlaySetting, textOverlayTextSize, textOverlayTextSizeSlider, textOverlayTextSizeValue, textOverlayValue, verticalGuideline);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // message names the layout id instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, so callers that guard against a missing view must catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
