/*
 * Binds the server spinner item layout: inflate creates the view tree, and bind looks up four
 * required children by ID under a ConstraintLayout root and stores them in public final fields.
 * The lookup stops at the first child that is missing and reports it, so a binding is only built
 * with every field non-null.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemServerSpinnerBinding implements ViewBinding {
    public final LinearLayout itemServerSpinnerContainer;
    public final View itemServerSpinnerDivider;
    public final ImageView itemServerSpinnerEdit;
    public final TextView itemServerSpinnerName;
    private final ConstraintLayout rootView;

    private ItemServerSpinnerBinding(ConstraintLayout rootView, LinearLayout itemServerSpinnerContainer, View itemServerSpinnerDivider, ImageView itemServerSpinnerEdit, TextView itemServerSpinnerName) {
        this.rootView = rootView;
        this.itemServerSpinnerContainer = itemServerSpinnerContainer;
        this.itemServerSpinnerDivider = itemServerSpinnerDivider;
        this.itemServerSpinnerEdit = itemServerSpinnerEdit;
        this.itemServerSpinnerName = itemServerSpinnerName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemServerSpinnerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToRoot false keeps the returned view as the item root; with true,
     * inflate would return the parent and bind would search the wrong tree. The parent still
     * supplies layout params, and the item is added to it only when attachToParent is true, which
     * then needs a non-null parent.
     */
    public static ItemServerSpinnerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_server_spinner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id holds the ID of the view being checked, so when a lookup fails the exception names that
     * view; for example, if the container and divider are found but the edit icon is not, the
     * message ends with the resource name of item_server_spinner_edit.
     */
    public static ItemServerSpinnerBinding bind(View rootView) {
        int id = R.id.item_server_spinner_container;
        LinearLayout itemServerSpinnerContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_container);
        if (itemServerSpinnerContainer != null) {
            id = R.id.item_server_spinner_divider;
            View itemServerSpinnerDivider = ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_divider);
            if (itemServerSpinnerDivider != null) {
                id = R.id.item_server_spinner_edit;
                ImageView itemServerSpinnerEdit = (ImageView) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_edit);
                if (itemServerSpinnerEdit != null) {
                    id = R.id.item_server_spinner_name;
                    TextView itemServerSpinnerName = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_name);
                    if (itemServerSpinnerName != null) {
                        // The root cast throws ClassCastException if the layout's root is not a
                        // ConstraintLayout, even when all four children were found.
                        return new ItemServerSpinnerBinding((ConstraintLayout) rootView, itemServerSpinnerContainer, itemServerSpinnerDivider, itemServerSpinnerEdit, itemServerSpinnerName);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
