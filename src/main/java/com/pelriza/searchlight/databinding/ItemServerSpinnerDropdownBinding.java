/*
 * Binds the dropdown row of the server spinner: a LinearLayout root holding one required TextView,
 * found by ID in bind and exposed as itemServerSpinnerName.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemServerSpinnerDropdownBinding implements ViewBinding {
    public final TextView itemServerSpinnerName;
    private final LinearLayout rootView;

    private ItemServerSpinnerDropdownBinding(LinearLayout rootView, TextView itemServerSpinnerName) {
        this.rootView = rootView;
        this.itemServerSpinnerName = itemServerSpinnerName;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemServerSpinnerDropdownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is false so the inflated row, not the parent, reaches bind; the row is added to
     * parent only when attachToParent is true.
     */
    public static ItemServerSpinnerDropdownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_server_spinner_dropdown, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * With a single required child there is no id tracking; a missing name view raises
     * NullPointerException carrying that view's resource name, and a root that is not a
     * LinearLayout fails the cast.
     */
    public static ItemServerSpinnerDropdownBinding bind(View rootView) {
        TextView itemServerSpinnerName = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_server_spinner_name);
        if (itemServerSpinnerName != null) {
            return new ItemServerSpinnerDropdownBinding((LinearLayout) rootView, itemServerSpinnerName);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.item_server_spinner_name)));
    }
}
