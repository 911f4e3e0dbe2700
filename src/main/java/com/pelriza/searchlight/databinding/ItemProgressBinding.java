/*
 * Gives typed access to a layout whose root is one ProgressBar; inflate builds the view and passes
 * it to bind, which only rejects null and casts.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import com.pelriza.searchlight.R;

public final class ItemProgressBinding implements ViewBinding {
    private final ProgressBar rootView;

    private ItemProgressBinding(ProgressBar rootView) {
        this.rootView = rootView;
    }

    @Override
    public ProgressBar getRoot() {
        return this.rootView;
    }

    public static ItemProgressBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so that the ProgressBar, not the parent, reaches bind; it is added
     * to parent only when attachToParent is true, which then needs a non-null parent.
     */
    public static ItemProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemProgressBinding bind(View rootView) {
        if (rootView != null) {
            return new ItemProgressBinding((ProgressBar) rootView);
        }
        throw new NullPointerException("rootView");
    }
}
