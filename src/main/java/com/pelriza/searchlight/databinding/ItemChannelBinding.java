/*
 * Binds the channel item layout, a LinearLayout root containing a container layout, title and
 * description TextViews, and two ImageViews for the channel icon and a next icon. inflate parses
 * R.layout.item_channel and calls bind, which looks up each required child by id in a fixed order
 * and builds the binding only if all are found. The root itself fills the channelParent field, so
 * channelParent and getRoot() refer to the same view.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout channelContainer;

  @NonNull
  public final TextView channelDescription;

  @NonNull
  public final ImageView channelIcon;

  @NonNull
  public final ImageView channelNextIcon;

  @NonNull
  public final LinearLayout channelParent;

  @NonNull
  public final TextView channelTitle;

  private ItemChannelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout channelContainer, @NonNull TextView channelDescription,
      @NonNull ImageView channelIcon, @NonNull ImageView channelNextIcon,
      @NonNull LinearLayout channelParent, @NonNull TextView channelTitle) {
    this.rootView = rootView;
    this.channelContainer = channelContainer;
    this.channelDescription = channelDescription;
    this.channelIcon = channelIcon;
    this.channelNextIcon = channelNextIcon;
    this.channelParent = channelParent;
    this.channelTitle = channelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the root is added by addView, which throws NullPointerException if
    // parent is null.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    int id;
    // Checks run container, description, icon, next icon, then title, and id is set to each view
    // just before its lookup. On a break the message names the first missing view, for example
    // channel_icon when both channel_icon and channel_title are absent.
    missingId: {
      id = R.id.channel_container;
      LinearLayout channelContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelContainer == null) {
        break missingId;
      }

      id = R.id.channel_description;
      TextView channelDescription = ViewBindings.findChildViewById(rootView, id);
      if (channelDescription == null) {
        break missingId;
      }

      id = R.id.channel_icon;
      ImageView channelIcon = ViewBindings.findChildViewById(rootView, id);
      if (channelIcon == null) {
        break missingId;
      }

      id = R.id.channel_next_icon;
      ImageView channelNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (channelNextIcon == null) {
        break missingId;
      }

      // Taken by cast rather than lookup, between the icon and title checks. If the root is not a
      // LinearLayout, this throws ClassCastException before channelTitle is checked.
      LinearLayout channelParent = (LinearLayout) rootView;

      id = R.id.channel_title;
      TextView channelTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelTitle == null) {
        break missingId;
      }

      return new ItemChannelBinding((LinearLayout) rootView, channelContainer, channelDescription,
          channelIcon, channelNextIcon, channelParent, channelTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
