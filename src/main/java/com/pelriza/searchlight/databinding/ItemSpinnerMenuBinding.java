/*
 * Binds a spinner menu item: a ConstraintLayout root with a required LinearLayout container,
 * divider view and name TextView under the item_menu_spinner IDs. bind searches for them in that
 * order and builds the binding only when all three exist.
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

public final class ItemSpinnerMenuBinding implements ViewBinding {
    public final LinearLayout itemMenuSpinnerContainer;
    public final View itemMenuSpinnerDivider;
    public final TextView itemMenuSpinnerName;
    private final ConstraintLayout rootView;

    private ItemSpinnerMenuBinding(ConstraintLayout rootView, LinearLayout itemMenuSpinnerContainer, View itemMenuSpinnerDivider, TextView itemMenuSpinnerName) {
        this.rootView = rootView;
        this.itemMenuSpinnerContainer = itemMenuSpinnerContainer;
        this.itemMenuSpinnerDivider = itemMenuSpinnerDivider;
        this.itemMenuSpinnerName = itemMenuSpinnerName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemSpinnerMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so bind gets the item root rather than the parent, then adds it
     * to parent only if attachToParent is true, which then requires parent to be non-null.
     */
    public static ItemSpinnerMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_spinner_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is updated before each lookup so the thrown message names the first missing child; with
     * the container present but no divider, the message ends with the resource name of
     * item_menu_spinner_divider.
     */
    public static ItemSpinnerMenuBinding bind(View rootView) {
        int id = R.id.item_menu_spinner_container;
        LinearLayout itemMenuSpinnerContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.item_menu_spinner_container);
        if (itemMenuSpinnerContainer != null) {
            id = R.id.item_menu_spinner_divider;
            // Accepted as any View type, unlike the typed casts for the container and the name.
            View itemMenuSpinnerDivider = ViewBindings.findChildViewById(rootView, R.id.item_menu_spinner_divider);
            if (itemMenuSpinnerDivider != null) {
                id = R.id.item_menu_spinner_name;
                TextView itemMenuSpinnerName = (TextView) ViewBindings.findChildViewById(rootView, R.id.item_menu_spinner_name);
                if (itemMenuSpinnerName != null) {
                    return new ItemSpinnerMenuBinding((ConstraintLayout) rootView, itemMenuSpinnerContainer, itemMenuSpinnerDivider, itemMenuSpinnerName);
                }
            }
        }
        // Thrown as NullPointerException with the full resource name of the view stored in id.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
