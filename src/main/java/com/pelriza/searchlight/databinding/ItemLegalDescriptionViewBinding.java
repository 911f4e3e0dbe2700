/*
 * Binds the item_legal_description_view layout: a LinearLayout root holding a title and a
 * description text. inflate creates the tree and calls bind. bind casts the root, looks up both
 * texts, and throws if either one is absent.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

@SuppressWarnings("ALL")
public final class ItemLegalDescriptionViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, since both come from the cast of the view passed to bind.
   */
  @NonNull
  public final LinearLayout commandParent;

  @NonNull
  public final TextView legalDescription;

  @NonNull
  public final TextView legalTitle;

  private ItemLegalDescriptionViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout commandParent, @NonNull TextView legalDescription,
      @NonNull TextView legalTitle) {
    this.rootView = rootView;
    this.commandParent = commandParent;
    this.legalDescription = legalDescription;
    this.legalTitle = legalTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLegalDescriptionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLegalDescriptionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the root itself is returned to bind. Attaching afterwards with
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_legal_description_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLegalDescriptionViewBinding bind(@NonNull View rootView) {
    // Each required child view is looked up; a missing one is reported by its resource name.
    int id;
    // The cast below runs before any lookup, so a wrongly typed root fails with ClassCastException
    // before a missing child could be reported.
    missingId: {
      LinearLayout commandParent = (LinearLayout) rootView;

      // legal_description is checked before legal_title, so if both are missing only
      // legal_description appears in the message.
      id = R.id.legal_description;
      TextView legalDescription = ViewBindings.findChildViewById(rootView, id);
      if (legalDescription == null) {
        break missingId;
      }

      id = R.id.legal_title;
      TextView legalTitle = ViewBindings.findChildViewById(rootView, id);
      if (legalTitle == null) {
        break missingId;
      }

      return new ItemLegalDescriptionViewBinding((LinearLayout) rootView, commandParent,
          legalDescription, legalTitle);
    }
    // Turns the id of the missing view into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
