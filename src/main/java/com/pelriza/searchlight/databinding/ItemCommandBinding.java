/*
 * Holds typed references to the views of the item_command layout, so callers reach them without
 * repeated lookups. An instance comes either from inflate, which creates the view tree and passes
 * it to bind, or from bind on a tree that already exists. bind resolves each child under the root
 * and wraps the nested squares view in an ItemSquaresBinding. It builds the object only when every
 * view is found, and throws otherwise.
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
public final class ItemCommandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView commandIcon;

  @NonNull
  public final ImageView commandNextIcon;

  @NonNull
  public final LinearLayout commandParent;

  @NonNull
  public final TextView commandRetailCamerasNumber;

  @NonNull
  public final TextView commandRetailName;

  /**
   * Nested binding for the squares view; that view's own children are reached through this object,
   * not through fields of this class.
   */
  @NonNull
  public final ItemSquaresBinding commandSquares;

  @NonNull
  public final ImageView commandStatus;

  @NonNull
  public final LinearLayout commandValuesContainer;

  private ItemCommandBinding(@NonNull LinearLayout rootView, @NonNull ImageView commandIcon,
      @NonNull ImageView commandNextIcon, @NonNull LinearLayout commandParent,
      @NonNull TextView commandRetailCamerasNumber, @NonNull TextView commandRetailName,
      @NonNull ItemSquaresBinding commandSquares, @NonNull ImageView commandStatus,
      @NonNull LinearLayout commandValuesContainer) {
    this.rootView = rootView;
    this.commandIcon = commandIcon;
    this.commandNextIcon = commandNextIcon;
    this.commandParent = commandParent;
    this.commandRetailCamerasNumber = commandRetailCamerasNumber;
    this.commandRetailName = commandRetailName;
    this.commandSquares = commandSquares;
    this.commandStatus = commandStatus;
    this.commandValuesContainer = commandValuesContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommandBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's root instead of the parent, and bind needs
    // the root. The parent, when given, still shapes the root's layout parameters. If
    // attachToParent is true, the parent must be non-null, because addView is then called on it.
    View root = inflater.inflate(R.layout.item_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommandBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id just tried, so only
    // the first missing view in this order is reported. For example, if command_icon is found but
    // command_next_icon is not, the message names command_next_icon.
    missingId: {
      id = R.id.command_icon;
      ImageView commandIcon = ViewBindings.findChildViewById(rootView, id);
      if (commandIcon == null) {
        break missingId;
      }

      id = R.id.command_next_icon;
      ImageView commandNextIcon = ViewBindings.findChildViewById(rootView, id);
      if (commandNextIcon == null) {
        break missingId;
      }

      // Bound to the root itself by cast, so no lookup can fail here. A root that is not a
      // LinearLayout throws ClassCastException instead.
      LinearLayout commandParent = (LinearLayout) rootView;

      id = R.id.command_retail_cameras_number;
      TextView commandRetailCamerasNumber = ViewBindings.findChildViewById(rootView, id);
      if (commandRetailCamerasNumber == null) {
        break missingId;
      }

      id = R.id.command_retail_name;
      TextView commandRetailName = ViewBindings.findChildViewById(rootView, id);
      if (commandRetailName == null) {
        break missingId;
      }

      id = R.id.command_squares;
      View commandSquares = ViewBindings.findChildViewById(rootView, id);
      if (commandSquares == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested binding is never built on a missing
      // view.
      ItemSquaresBinding binding_commandSquares = ItemSquaresBinding.bind(commandSquares);

      id = R.id.command_status;
      ImageView commandStatus = ViewBindings.findChildViewById(rootView, id);
      if (commandStatus == null) {
        break missingId;
      }

      id = R.id.command_values_container;
      LinearLayout commandValuesContainer = ViewBindings.findChildViewById(rootView, id);
      if (commandValuesContainer == null) {
        break missingId;
      }

      return new ItemCommandBinding((LinearLayout) rootView, commandIcon, commandNextIcon,
          commandParent, commandRetailCamerasNumber, commandRetailName, binding_commandSquares,
          commandStatus, commandValuesContainer);
    }
    // getResourceName gives the full name in package:type/entry form, so the message identifies
    // the layout child instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
