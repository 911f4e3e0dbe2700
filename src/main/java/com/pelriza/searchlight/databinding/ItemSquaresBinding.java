/*
 * Binds a row of four square ImageViews whose LinearLayout root is also exposed as itemSquares.
 * bind casts the root, then looks up the squares in the order four, one, three, two, stopping at
 * the first that is missing.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;

public final class ItemSquaresBinding implements ViewBinding {
    public final LinearLayout itemSquares;
    public final ImageView squareFour;
    public final ImageView squareOne;
    public final ImageView squareThree;
    public final ImageView squareTwo;
    private final LinearLayout rootView;

    private ItemSquaresBinding(LinearLayout rootView, LinearLayout itemSquares, ImageView squareFour, ImageView squareOne, ImageView squareThree, ImageView squareTwo) {
        this.rootView = rootView;
        this.itemSquares = itemSquares;
        this.squareFour = squareFour;
        this.squareOne = squareOne;
        this.squareThree = squareThree;
        this.squareTwo = squareTwo;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemSquaresBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is false so the inflated row, not the parent, is passed to bind; the row is
     * attached only when attachToParent is true.
     */
    public static ItemSquaresBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_squares, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Casting the root before any lookup means a root that is not a LinearLayout throws
     * ClassCastException before the squares are checked.
     */
    public static ItemSquaresBinding bind(View rootView) {
        // The root layout is itself the item_squares view
        LinearLayout itemSquares = (LinearLayout) rootView;
        // Starts with square_four because that is the first lookup; each later step moves id
        // forward, so a row missing only square_three throws with the resource name of
        // square_three.
        int id = R.id.square_four;
        ImageView squareFour = (ImageView) ViewBindings.findChildViewById(rootView, R.id.square_four);
        if (squareFour != null) {
            id = R.id.square_one;
            ImageView squareOne = (ImageView) ViewBindings.findChildViewById(rootView, R.id.square_one);
            if (squareOne != null) {
                id = R.id.square_three;
                ImageView squareThree = (ImageView) ViewBindings.findChildViewById(rootView, R.id.square_three);
                if (squareThree != null) {
                    id = R.id.square_two;
                    ImageView squareTwo = (ImageView) ViewBindings.findChildViewById(rootView, R.id.square_two);
                    if (squareTwo != null) {
                        // The same object fills both rootView and itemSquares, so getRoot() and
                        // itemSquares refer to one view.
                        return new ItemSquaresBinding(itemSquares, itemSquares, squareFour, squareOne, squareThree, squareTwo);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
