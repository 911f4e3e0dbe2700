/*
 * Shows a video surface that the user can pinch to zoom and drag to pan, and keeps it covering its
 * bounds. Each change is reported to a ZoomableSurfaceViewContract. setDimensions records the base
 * size and bounds, and its first call also snapshots the initial values that resetImage restores.
 * Zooming resizes the view through its layout params, as the base size times scale, and
 * checkDimension then snaps the position so the bounds stay covered. cropImage derives a scale and
 * offset from crop fractions stored in ten-thousandths. contract is used without a null check, so
 * it must be set before any touch, scale, crop-free reset or pinch reaches this view.
 */
package com.pelriza.searchlight.video_access.singlevideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelriza.searchlight.model.resource.cells.CellMetaData;
import com.pelriza.searchlight.model.video.CameraDevice;
import com.pelriza.searchlight.userprefs.UserPreferencesHelper;
import com.pelriza.searchlight.view.ZoomableSurfaceViewContract;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import timber.log.Timber;

public class ZoomableSurfaceView extends SurfaceView {

    /**
     * Receives every unlocked touch event, and its ScaleListener callback performs the resize.
     */
    private ScaleGestureDetector SGD;
    /**
     * Offset between the view's position and the raw finger position at ACTION_DOWN, so a drag
     * keeps the grabbed point under the finger.
     */
    private float dX;
    private float dY;
    /**
     * Base unscaled size from setDimensions. The layout size is this size times scale, and
     * getBitmap sizes its bitmap from it.
     */
    private float width;
    private float height = 0;
    /**
     * Starts at 5 in each constructor. cropImage can raise it, and no shown code lowers it.
     */
    public float maxScale;
    private ScaleListener scaleListener;

    private final float minScale = 1f;
    /**
     * When true, the touch listener returns before gesture detection, so neither pinch nor drag
     * applies.
     */
    public boolean isLocked = false;
    private final Context context;
    /**
     * Stored by setDimensions and passed back unchanged by resetImage.
     */
    private int orientation = 1;
    /**
     * Snapshot written only by setInitialDimensions. resetImage restores the view to these values.
     */
    public int initialWidth;
    public int initialHeight;
    int initialLeft;
    int initialTop;
    int initialRight;
    int initialBottom;
    /**
     * Bounds that checkDimension treats as the area the view's edges must cover.
     */
    int left, top, right, bottom;
    /**
     * Starts false and turns false again whenever more than one pointer is down. It becomes true
     * only on a single-pointer ACTION_UP, and single-finger panning runs only while it is true.
     */
    private boolean isSingleTouch;
    /**
     * Current zoom factor. onScale clamps it to the range minScale to maxScale, while cropImage
     * assigns it directly.
     */
    public float  scale = 1f;


    public ZoomableSurfaceView(final Context context){
        super(context);
        this.context = context;
        maxScale = 5;
        init();
    }


    public void setInitialDimensions(final int initialWidth, final int initialHeight, final int left, final int top, final int right, final int bottom){
        Timber.i("Setting initial dimensions: w %d, h %d, left %d, top %d, right %d, bottom %d", initialWidth, initialHeight, left, top, right, bottom);
        this.initialWidth = initialWidth;
        this.initialHeight = initialHeight;
        this.initialLeft = left;
        this.initialTop = top;
        this.initialRight = right;
        this.initialBottom = bottom;
    }

    /**
     * Replaces the base size and bounds only. Layout params, position and scale are left
     * untouched.
     */
    public void setDimensions(final int width,final int height,final int left,final int top,final  int right,final  int bottom, final int  orientation,final  boolean isFirstTime){
        Timber.d("Setting dimensions: w %d, h %d, left %d, top %d, right %d, bottom %d", width, height, left, top, right, bottom);
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.orientation = orientation;
        Timber.d("max scale is: %f", maxScale);
        if (isFirstTime) {
            setInitialDimensions(width, height, left, top, right, bottom);
        }
    }

    public ZoomableSurfaceView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        maxScale = 5;
        init();
    }

    public ZoomableSurfaceView(final Context context, final AttributeSet attrs, final int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.context = context;
        maxScale = 5;
        init();
    }

    /**
     * Receives scale, move and show-UI notifications and is dereferenced without a null check.
     */
    public ZoomableSurfaceViewContract  contract;


    /**
     * Waits for PixelCopy to finish filling the bitmap before returning it; a failed copy is
     * logged.
     */
    public Bitmap getBitmap() {

        // The copy callback runs on a dedicated HandlerThread, so waiting on the latch does not
        // block the thread that delivers the result, even when called from the main thread. The
        // bitmap uses the base size, not the scaled layout size.
        if(width>0 && height>0) {
            Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
            // A one-element array lets the lambda write the result while the variable stays
            // effectively final.
            final int[] result = {PixelCopy.ERROR_UNKNOWN};
            final CountDownLatch latch = new CountDownLatch(1);
            HandlerThread copyThread = new HandlerThread("PixelCopy");
            copyThread.start();
            PixelCopy.request(ZoomableSurfaceView.this, bitmap, copyResult -> {
                        result[0] = copyResult;
                        latch.countDown();
                    },
                    new Handler(copyThread.getLooper()));
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The bitmap is still returned, and result keeps
                // ERROR_UNKNOWN unless the callback already ran, so the failure is logged below.
                Thread.currentThread().interrupt();
            } finally {
                // Placed in finally so the copy thread's looper stops on both the normal path and
                // the interrupted path.
                copyThread.quitSafely();
            }
            if (result[0] != PixelCopy.SUCCESS) {
                Timber.e("PixelCopy failed with result %d", result[0]);
            }
            return bitmap;
        } else {
            // Before setDimensions has supplied a positive size, callers get a blank 100x100
            // bitmap.
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
    }

    public void setLocked(final boolean isLocked){
        this.isLocked = isLocked;
    }

    private void init(){
        // Called from every constructor, so touch handling and the detector exist however the view
        // is created.
        setOnTouchListener(new MyTouchListeners());
        scaleListener = new ScaleListener();
        SGD = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * getLayoutParams must be non-null here. The view goes back to its initial size and bounds
     * with scale 1, and the reset scale is reported to contract.
     */
    public void resetImage(){
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = initialHeight;
        params.width= initialWidth;
        setLayoutParams(params);
        setDimensions(initialWidth, initialHeight, initialLeft, initialTop, initialRight, initialBottom, orientation, false);
        // setX and setY work through translation, so animating translation to 0 moves the view
        // back to its layout position, using the default animation duration.
        animate().translationX(0).translationY(0);
        scale = 1;
        contract.scalePrivacyPatch(scale, initialWidth, initialHeight);
    }



    /**
     * Crop edges are integer strings in ten-thousandths of the base size. Example: width 1000,
     * cropLeft "2500" and cropRight "7500" give left 250, right 750 and cropWidth 500. With
     * originalBitmapWidth 1000, scale becomes 2.0, newWidth 2000 and newLeft 500, and setX(-500)
     * puts the crop's left edge at the container's left.
     */
    public void cropImage(@Nullable CellMetaData cmd, @Nullable CameraDevice cameraDevice, int originalBitmapWidth, int originalBitmapHeight, int singleVideoContainerHeight) {
        setX(0);
        setY(0);
        // Position is reset first. A non-null cmd with an invalid crop returns here, and a null
        // cmd or cameraDevice skips the block below.
        if(cmd!=null && !(cmd.hasValidCrop())) {
            return;
        }
        if (cmd != null && cameraDevice != null) {

            float ratio = 10000;

            // requireNonNull throws on a missing edge, and parseInt throws NumberFormatException
            // on text that is not an integer.
            int left = (int) (Integer.parseInt(Objects.requireNonNull(cmd.getCropLeft())) / ratio * width),
                right = (int) (Integer.parseInt(Objects.requireNonNull(cmd.getCropRight())) / ratio * width),
                top = (int) (Integer.parseInt(Objects.requireNonNull(cmd.getCropTop())) / ratio * height),
                bottom = (int) (Integer.parseInt(Objects.requireNonNull(cmd.getCropBottom())) / ratio * height);

                int cropWidth =  right - left;
                int cropHeight = bottom - top;

                float cropScaleX = originalBitmapWidth/ (float) (cropWidth);
                float cropScaleY = originalBitmapHeight /(float) (cropHeight);

                Timber.i("Original width %f, height: %f of %s, cropScaleX: %.2f, cropScaleY: %.2f", width, height, cameraDevice.getCameraLabel(), cropScaleX, cropScaleY);
                Timber.d("Translated crop is: left %d top %d right %d bottom %d, crop width: %d, crop height: %d", left, top, right, bottom, cropWidth, cropHeight);

                // The horizontal ratio alone sets one uniform scale for both axes, so the aspect
                // ratio is kept.
                float cropScale = cropScaleX;

                // Raising the cap keeps a later pinch from snapping a zoom deeper than 5 back down
                // to the old maxScale.
                if (cropScale > maxScale) {
                    maxScale = cropScale;
                }

                scale = cropScale;

                int newWidth = (int) (width * cropScale);
                int newHeight = (int) (height * cropScale);

                int newLeft = (int) (left * cropScale);

                // centre vertically in the container below the top bar
                int newTop = (singleVideoContainerHeight - UserPreferencesHelper.Companion.retrieveTopBarHeight(context) - newHeight) / 2;


                Timber.d("cropping: "+ scale + " width "+ newWidth + " height "+newHeight  +" left "+newLeft+" top " + newTop);

                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = newWidth;
                params.height = newHeight;
                setLayoutParams(params);
                // The negative x shifts the enlarged surface left by the scaled crop offset.
                setX(-newLeft);
                setY(newTop);
        }

    }

    /**
     * Moves the view so it covers the bounds. When the view is smaller than the bounds, half the
     * gap is kept as an offset. Example: right 1000 and width 800 give rightOffset 100, so a view
     * ending short of 1000 moves to x = 1000 - 800 - 100 = 100.
     */
    private void checkDimension(final View view){

        Timber.d("Checking dimensions: left %d, top %d, right: %d, bottom: %d", left, top, right, bottom);

        Timber.d("View size: height %d, width %d", view.getHeight(), view.getWidth());
        Timber.d("View anchor: x %f, y %f", view.getX(), view.getY());

        final int rightOffset = (right - view.getWidth()) > 0 ? (right - view.getWidth()) / 2: 0;
        final int bottomOffset = (bottom - view.getHeight()) > 0 ? (bottom - view.getHeight()) / 2: 0;

        // A view starting right of left would expose a gap, so it is snapped to left.
        if(view.getX() > left){
            view.animate().x(left).y(view.getY()).setDuration(0).start();
        }

        if((right)>(view.getWidth()+ view.getX())){
            view.animate().x((right-view.getWidth())-rightOffset).y(view.getY()).setDuration(0).start();
        }

        if(view.getY() > top){
            view.animate().x(view.getX()).y(top).setDuration(0).start();
        }

        if((bottom)>(view.getHeight()+ view.getY())){
            view.animate().x(view.getX()).y((bottom-view.getHeight())-bottomOffset).setDuration(0).start();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

        @Override
        public boolean onScale(final ScaleGestureDetector detector){
            Timber.d("onScale: "+ scale+" "+width+" "+height);
            // The factor is incremental per event. Example: scale 2 and factor 1.5 give 3, while
            // scale 5 and factor 1.2 give 6, which is clamped to maxScale 5.
            scale *=detector.getScaleFactor();
            scale = Math.max(minScale, Math.min(scale, maxScale));
            ViewGroup.LayoutParams params = getLayoutParams();

            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);
            params.width = newWidth;
            params.height = newHeight;

            setLayoutParams(params);
            // Resizing keeps x and y, which can leave an edge inside the bounds, so the view is
            // re-snapped before contract is told the new size.
            checkDimension(ZoomableSurfaceView.this);
            contract.scalePrivacyPatch(scale, newWidth, newHeight);
            return true;
        }
    }

    private class MyTouchListeners implements OnTouchListener{
        float startX = 0f;
        float startY = 0f;
        @Override
        public boolean onTouch(final View view, final MotionEvent event){

            if(isLocked){
                // Returning false leaves the event unconsumed.
                return false;
            }

            // The detector sees every unlocked event first, so a pinch is tracked even while
            // panning is suppressed.
            SGD.onTouchEvent(event);

            if(event.getPointerCount() > 1){
                isSingleTouch = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isSingleTouch = true;
                contract.showUI();
            }

            // Raw action values are compared, so secondary-pointer actions match no case and fall
            // to default.
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    dX = getX() - event.getRawX();
                    dY = getY() - event.getRawY();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(isSingleTouch) {
                        animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();

                        // Distance from the ACTION_DOWN point, cumulative over the whole drag
                        // rather than per move event.
                        float diffX = event.getRawX() - startX;
                        float diffY = event.getRawY() - startY;
                        checkDimension(ZoomableSurfaceView.this);

                        contract.movePrivacyPatchContainer(diffX, diffY);
                    }
                    break;
                default:
                    return true;
            }
            return true;
        }


    }
}
