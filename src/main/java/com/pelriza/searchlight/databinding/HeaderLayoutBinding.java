/*
 * Binds the header layout, a FrameLayout root with four TextViews for server address, server name,
 * sign-out and user name. inflate parses R.layout.header_layout and hands the root to bind. bind
 * looks up each TextView by id and returns a binding only when all four exist; otherwise it throws
 * NullPointerException naming the first missing id.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class HeaderLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView headerServerAddress;

  @NonNull
  public final TextView headerServerName;

  @NonNull
  public final TextView headerSignOut;

  @NonNull
  public final TextView headerUserName;

  private HeaderLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull TextView headerServerAddress, @NonNull TextView headerServerName,
      @NonNull TextView headerSignOut, @NonNull TextView headerUserName) {
    this.rootView = rootView;
    this.headerServerAddress = headerServerAddress;
    this.headerServerName = headerServerName;
    this.headerSignOut = headerSignOut;
    this.headerUserName = headerUserName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root without attaching it. Attaching is done by
    // addView, which fails with NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.header_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order address, name, sign-out, user name, and id is updated before each
    // one, so after a break it names the first view not found. For example, with both
    // headerSignOut and headerUserName absent, the message names headerSignOut.
    missingId: {
      id = R.id.headerServerAddress;
      TextView headerServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (headerServerAddress == null) {
        break missingId;
      }

      id = R.id.headerServerName;
      TextView headerServerName = ViewBindings.findChildViewById(rootView, id);
      if (headerServerName == null) {
        break missingId;
      }

      id = R.id.headerSignOut;
      TextView headerSignOut = ViewBindings.findChildViewById(rootView, id);
      if (headerSignOut == null) {
        break missingId;
      }

      id = R.id.headerUserName;
      TextView headerUserName = ViewBindings.findChildViewById(rootView, id);
      if (headerUserName == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; any other type throws ClassCastException.
      return new HeaderLayoutBinding((FrameLayout) rootView, headerServerAddress, headerServerName,
          headerSignOut, headerUserName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
