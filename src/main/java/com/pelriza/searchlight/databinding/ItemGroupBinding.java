/*
 * Gives typed access to the container, title, description and two icons of the item_group layout.
 * inflate creates the view tree and delegates to bind. bind looks up each child under the root and
 * builds the object only after all lookups succeed. Any missing child ends in a
 * NullPointerException that names its resource.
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

@SuppressWarnings("ALL")
public final class ItemGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout groupContainer;

  @NonNull
  public final TextView groupDescription;

  @NonNull
  public final ImageView groupIcon;

  @NonNull
  public final ImageView groupNextIcon;

  @NonNull
  public final LinearLayout groupParent;

  @NonNull
  public final TextView groupTitle;

  private ItemGroupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout groupContainer,
      @NonNull TextView groupDescription, @NonNull ImageView groupIcon,
      @NonNull ImageView groupNextIcon, @NonNull LinearLayout groupParent,
      @NonNull TextView groupTitle) {
    this.rootView = rootView;
    this.groupContainer = groupContainer;
    this.groupDescription = groupDescription;
    this.groupIcon = groupIcon;
    this.groupNextIcon = groupNextIcon;
    this.groupParent = groupParent;
    this.groupTitle = groupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached instance, with no parent to shape layout parameters and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so the returned view is the root that bind expects. Attaching is
    // done separately, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.item_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // Lookups run group_container, group_description, group_icon, group_next_icon, group_title,
    // and the first null one breaks out with id still set to it. For example, if only group_title
    // is missing, the four earlier lookups succeed and the message names group_title.
    missingId: {
      id = R.id.group_container;
      LinearLayout groupContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupContainer == null) {
        break missingId;
      }

      id = R.id.group_description;
      TextView groupDescription = ViewBindings.findChildViewById(rootView, id);
      if (groupDescription == null) {
        break missingId;
      }

      id = R.id.group_icon;
      ImageView groupIcon = ViewBindings.findChildViewById(rootView, id);
      if (groupIcon == null) {
        break missingId;
      }

      id = R.id.group_next_icon;
      ImageView groupNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (groupNextIcon == null) {
        break missingId;
      }

      // Bound by casting the root, not by searching; a root that is not a LinearLayout throws
      // ClassCastException.
      LinearLayout groupParent = (LinearLayout) rootView;

      id = R.id.group_title;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      return new ItemGroupBinding((LinearLayout) rootView, groupContainer, groupDescription,
          groupIcon, groupNextIcon, groupParent, groupTitle);
    }
    // Reached only through a break, so id always holds the id of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
