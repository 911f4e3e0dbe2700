/*
 * Binds a video grid item: bind finds a patch container, the VideoGridView, its container, a
 * date-time label, a label and a stream-type icon under a ConstraintLayout root, and exposes the
 * root again as videoGridParent. Lookups run in a fixed order and stop at the first missing view,
 * so a returned binding has every field non-null.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;
import com.pelriza.searchlight.view.grid.VideoGridView;

public final class ItemVideoGridViewBinding implements ViewBinding {
    public final ConstraintLayout patchContainer;
    /**
     * The same object as the root returned by getRoot().
     */
    public final ConstraintLayout videoGridParent;
    public final VideoGridView videoGridView;
    public final ConstraintLayout videoGridViewContainer;
    public final TextView videoGridViewDateTimeLabel;
    public final TextView videoGridViewLabel;
    public final ImageView videoGridViewStreamType;
    private final ConstraintLayout rootView;

    private ItemVideoGridViewBinding(ConstraintLayout rootView, ConstraintLayout patchContainer, ConstraintLayout videoGridParent, VideoGridView videoGridView, ConstraintLayout videoGridViewContainer, TextView videoGridViewDateTimeLabel, TextView videoGridViewLabel, ImageView videoGridViewStreamType) {
        this.rootView = rootView;
        this.patchContainer = patchContainer;
        this.videoGridParent = videoGridParent;
        this.videoGridView = videoGridView;
        this.videoGridViewContainer = videoGridViewContainer;
        this.videoGridViewDateTimeLabel = videoGridViewDateTimeLabel;
        this.videoGridViewLabel = videoGridViewLabel;
        this.videoGridViewStreamType = videoGridViewStreamType;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemVideoGridViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToRoot false means bind receives the item root rather than the parent;
     * the parent only gives layout params unless attachToParent is true, in which case the root is
     * added and parent must be non-null.
     */
    public static ItemVideoGridViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_video_grid_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemVideoGridViewBinding bind(View rootView) {
        // id names the view currently being searched for, so the exception reports the first
        // missing one; if video_grid_view is found but video_grid_view_container is not, the
        // message carries the resource name of video_grid_view_container.
        int id = R.id.patchContainer;
        ConstraintLayout patchContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.patchContainer);
        if (patchContainer != null) {
            // The root layout is itself the video grid parent
            ConstraintLayout videoGridParent = (ConstraintLayout) rootView;
            // The root cast above runs only after patchContainer is found, so a layout missing
            // patchContainer reports that ID, while one that has patchContainer but a root that is
            // not a ConstraintLayout throws ClassCastException instead.
            id = R.id.video_grid_view;
            VideoGridView videoGridView = (VideoGridView) ViewBindings.findChildViewById(rootView, R.id.video_grid_view);
            if (videoGridView != null) {
                id = R.id.video_grid_view_container;
                ConstraintLayout videoGridViewContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.video_grid_view_container);
                if (videoGridViewContainer != null) {
                    id = R.id.video_grid_view_date_time_label;
                    TextView videoGridViewDateTimeLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.video_grid_view_date_time_label);
                    if (videoGridViewDateTimeLabel != null) {
                        id = R.id.video_grid_view_label;
                        TextView videoGridViewLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.video_grid_view_label);
                        if (videoGridViewLabel != null) {
                            id = R.id.video_grid_view_stream_type;
                            ImageView videoGridViewStreamType = (ImageView) ViewBindings.findChildViewById(rootView, R.id.video_grid_view_stream_type);
                            if (videoGridViewStreamType != null) {
                                // videoGridParent is passed twice, as rootView and as its own
                                // field, so both point to one view.
                                return new ItemVideoGridViewBinding(videoGridParent, patchContainer, videoGridParent, videoGridView, videoGridViewContainer, videoGridViewDateTimeLabel, videoGridViewLabel, videoGridViewStreamType);
                            }
                        }
                    }
                }
            }
        }
        // Thrown for whichever lookup failed, with getResourceName turning id into its full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
