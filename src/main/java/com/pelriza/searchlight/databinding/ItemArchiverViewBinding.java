/*
 * Wraps the archiver item layout, whose root view is itself an ArchiverView, so bind needs no
 * child lookups. It checks for null, casts the root and uses that one object for both rootView and
 * archiverView.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelriza.searchlight.R;
import com.pelriza.searchlight.view.archiver.ArchiverView;

public final class ItemArchiverViewBinding implements ViewBinding {
  @NonNull
  private final ArchiverView rootView;

  @NonNull
  public final ArchiverView archiverView;

  private ItemArchiverViewBinding(@NonNull ArchiverView rootView,
      @NonNull ArchiverView archiverView) {
    this.rootView = rootView;
    this.archiverView = archiverView;
  }

  @Override
  @NonNull
  public ArchiverView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArchiverViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemArchiverViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_archiver_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArchiverViewBinding bind(@NonNull View rootView) {
    // With no id lookups there is no missing-view path, so a null root is rejected here with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not an ArchiverView. Otherwise getRoot()
    // and archiverView return the same instance.
    ArchiverView archiverView = (ArchiverView) rootView;

    return new ItemArchiverViewBinding((ArchiverView) rootView, archiverView);
  }
}
