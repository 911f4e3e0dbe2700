/*
 * Binds a spinner item layout with a ConstraintLayout root and three required children, a
 * LinearLayout container, a divider view and a name TextView, using the same item_server_spinner
 * IDs as the server spinner item binding. inflate creates the tree and bind finds the children in
 * order, failing at the first missing one.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemSpinnerBinding implements ViewBinding {
    public final LinearLayout itemServerSpinnerContainer;
    public final View itemServerSpinnerDivider;
    public final TextView itemServerSpinnerName;
    private final ConstraintLayout rootView;

    private ItemSpinnerBinding(ConstraintLayout rootView, LinearLayout itemServerSpinnerContainer, View itemServerSpinnerDivider, TextView itemServerSpinnerName) {
        this.rootView = rootView;
        this.itemServerSpinnerContainer = itemServerSpinnerContainer;
        this.itemServerSpinnerDivider = itemServerSpinnerDivider;
        this.itemServerSpinnerName = itemServerSpinnerName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemSpinnerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so the returned view is this item's root for bind; attaching is
     * done afterwards and only when attachToParent is true.
     */
    public static ItemSpinnerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_spinner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id tracks the view being looked for, so on failure the message names it; for example, a
     * layout lacking only the name TextView throws with the resource name of
     * item_server_spinner_name.
     */
    public static ItemSpinnerBinding bind(View rootView) {
        int id = R.id.item_server_spinner_container;
        LinearLayout itemServerSpinnerContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_container);
        if (itemServerSpinnerContainer != null) {
            id = R.id.item_server_spinner_divider;
            // The divider is kept as a plain View, so a view of any type with this ID passes.
            View itemServerSpinnerDivider = ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_divider);
            if (itemServerSpinnerDivider != null) {
                id = R.id.item_server_spinner_name;
                TextView itemServerSpinnerName = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_name);
                if (itemServerSpinnerName != null) {
                    // The root cast fails with ClassCastException if the root is not a
                    // ConstraintLayout.
                    return new ItemSpinnerBinding((ConstraintLayout) rootView, itemServerSpinnerContainer, itemServerSpinnerDivider, itemServerSpinnerName);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
