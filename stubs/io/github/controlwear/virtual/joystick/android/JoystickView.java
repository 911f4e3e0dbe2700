// Stand-in for the virtual joystick library's io.github.controlwear.virtual.joystick.android.JoystickView: a round
// pad whose knob follows the finger; each move reports the angle (degrees, counter-clockwise from the right) and
// the strength (0..100, the knob's distance from the centre) to the move listener, and letting go reports 0, 0.
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {
    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener onMoveListener;
    private float buttonSizeRatio = 0.25f;
    private float knobX;
    private float knobY;

    public JoystickView(Context context) {
        this(context, null);
    }

    /**
     * The view's own joystick attributes in attrs, such as colours and the button size ratio, are
     * not read in this stub, unlike the library, which styles itself from them.
     */
    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        onMoveListener = listener;
    }

    /** The knob's diameter as a share of the view's width. */
    public void setButtonSizeRatio(float ratio) {
        buttonSizeRatio = ratio;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float travel = Math.max(1f, Math.min(centerX, centerY) - getWidth() * buttonSizeRatio / 2f);
        float dx = event.getX() - centerX;
        float dy = centerY - event.getY();
        float distance = (float) Math.hypot(dx, dy);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dx = 0;
            dy = 0;
        } else if (distance > travel) {
            dx = dx * travel / distance;
            dy = dy * travel / distance;
        }
        knobX = dx;
        knobY = dy;
        invalidate();
        int angle = (int) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        int strength = Math.round(100 * (float) Math.hypot(dx, dy) / travel);
        if (onMoveListener != null) {
            onMoveListener.onMove(strength == 0 ? 0 : angle, strength);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setColor(Color.argb(64, 255, 255, 255));
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX + knobX, centerY - knobY, getWidth() * buttonSizeRatio / 2f, paint);
    }
}
