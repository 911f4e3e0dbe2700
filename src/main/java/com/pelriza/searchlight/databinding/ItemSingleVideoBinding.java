/*
 * Binds a single-video tile layout: inflate builds it under a ConstraintLayout root, and bind
 * collects its header labels, lock checkbox, screenshot and stream-type icons, text overlay and
 * the SingleVideoView into public final fields. bind looks the children up in a fixed order and
 * gives up at the first required one that is missing, so every field but the text overlay is
 * non-null on any binding it returns.
 */
package com.pelriza.searchlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelriza.searchlight.R;
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView;
import com.pelriza.searchlight.view.SingleVideoView;

public final class ItemSingleVideoBinding implements ViewBinding {
    public final ConstraintLayout patchContainer;
    public final TextView singleVideoBitrate;
    public final TextView singleVideoCameraLabelTextView;
    public final TextView singleVideoCodecType;
    public final TextView singleVideoFps;
    public final ConstraintLayout singleVideoHeader;
    public final CheckBox singleVideoLock;
    public final ImageView singleVideoScreenshot;
    public final ImageView singleVideoStreamTypeImageView;
    /**
     * May be null, since bind stores whatever the lookup returns without checking it; callers must
     * test it before use.
     */
    public final TextOverlayView singleVideoTextOverlay;
    public final TextView singleVideoTime;
    public final SingleVideoView singleVideoView;
    private final ConstraintLayout rootView;

    /**
     * Private, so instances come only from bind, which enforces the non-null rule for the required
     * views.
     */
    private ItemSingleVideoBinding(ConstraintLayout rootView, ConstraintLayout patchContainer, TextView singleVideoBitrate, TextView singleVideoCameraLabelTextView, TextView singleVideoCodecType, TextView singleVideoFps, ConstraintLayout singleVideoHeader, CheckBox singleVideoLock, ImageView singleVideoScreenshot, ImageView singleVideoStreamTypeImageView, TextOverlayView singleVideoTextOverlay, TextView singleVideoTime, SingleVideoView singleVideoView) {
        this.rootView = rootView;
        this.patchContainer = patchContainer;
        this.singleVideoBitrate = singleVideoBitrate;
        this.singleVideoCameraLabelTextView = singleVideoCameraLabelTextView;
        this.singleVideoCodecType = singleVideoCodecType;
        this.singleVideoFps = singleVideoFps;
        this.singleVideoHeader = singleVideoHeader;
        this.singleVideoLock = singleVideoLock;
        this.singleVideoScreenshot = singleVideoScreenshot;
        this.singleVideoStreamTypeImageView = singleVideoStreamTypeImageView;
        this.singleVideoTextOverlay = singleVideoTextOverlay;
        this.singleVideoTime = singleVideoTime;
        this.singleVideoView = singleVideoView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Builds the tile with no parent, so it gets no parent layout params until it is added
     * somewhere.
     */
    public static ItemSingleVideoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so bind receives the tile's own root instead of the parent,
     * then attaches it by hand only when asked; attachToParent true with a null parent throws at
     * addView.
     */
    public static ItemSingleVideoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_single_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step stores the ID about to be searched in id before the lookup, so the exception at
     * the end names the first missing view; for instance, if every view through single_video_fps
     * is present but singleVideoHeader is not, id is R.id.singleVideoHeader when the chain falls
     * through.
     */
    public static ItemSingleVideoBinding bind(View rootView) {
        int id = R.id.patchContainer;
        // findChildViewById searches below the root, so a patchContainer ID placed on the root
        // view itself would not be found here.
        ConstraintLayout patchContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.patchContainer);
        if (patchContainer != null) {
            id = R.id.single_video_bitrate;
            TextView singleVideoBitrate = (TextView) ViewBindings.findChildViewById(rootView, R.id.single_video_bitrate);
            if (singleVideoBitrate != null) {
                id = R.id.single_video_camera_label_text_view;
                TextView singleVideoCameraLabelTextView = (TextView) ViewBindings.findChildViewById(rootView, R.id.single_video_camera_label_text_view);
                if (singleVideoCameraLabelTextView != null) {
                    id = R.id.single_video_codec_type;
                    TextView singleVideoCodecType = (TextView) ViewBindings.findChildViewById(rootView, R.id.single_video_codec_type);
                    if (singleVideoCodecType != null) {
                        id = R.id.single_video_fps;
                        TextView singleVideoFps = (TextView) ViewBindings.findChildViewById(rootView, R.id.single_video_fps);
                        if (singleVideoFps != null) {
                            id = R.id.singleVideoHeader;
                            ConstraintLayout singleVideoHeader = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.singleVideoHeader);
                            if (singleVideoHeader != null) {
                                id = R.id.single_video_lock;
                                CheckBox singleVideoLock = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.single_video_lock);
                                if (singleVideoLock != null) {
                                    id = R.id.singleVideoScreenshot;
                                    ImageView singleVideoScreenshot = (ImageView) ViewBindings.findChildViewById(rootView, R.id.singleVideoScreenshot);
                                    if (singleVideoScreenshot != null) {
                                        id = R.id.single_video_stream_type_image_view;
                                        ImageView singleVideoStreamTypeImageView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.single_video_stream_type_image_view);
                                        if (singleVideoStreamTypeImageView != null) {
                                            // The text overlay is optional in this layout
                                            TextOverlayView singleVideoTextOverlay = (TextOverlayView) ViewBindings.findChildViewById(rootView, R.id.singleVideoTextOverlay);
                                            // id is not moved to the overlay ID because a null
                                            // overlay never ends the chain; it goes from the
                                            // stream-type icon straight to the time label.
                                            id = R.id.single_video_time;
                                            TextView singleVideoTime = (TextView) ViewBindings.findChildViewById(rootView, R.id.single_video_time);
                                            if (singleVideoTime != null) {
                                                id = R.id.single_video_view;
                                                SingleVideoView singleVideoView = (SingleVideoView) ViewBindings.findChildViewById(rootView, R.id.single_video_view);
                                                if (singleVideoView != null) {
                                                    // Casting rootView to ConstraintLayout happens only
                                                    // after all required children are found, so a root
                                                    // of another type passes every lookup and then
                                                    // throws ClassCastException here.
                                                    return new ItemSingleVideoBinding((ConstraintLayout) rootView, patchContainer, singleVideoBitrate, singleVideoCameraLabelTextView, singleVideoCodecType, singleVideoFps, singleVideoHeader, singleVideoLock, singleVideoScreenshot, singleVideoStreamTypeImageView, singleVideoTextOverlay, singleVideoTime, singleVideoView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed check; getResourceName turns the numeric id into its full
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
