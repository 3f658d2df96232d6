package com.midaza.gl.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class RotateTracker extends EdgeAwareGesture {

    /**
     * Fixed at construction; RotateCallback declares no methods to implement.
     */
    private final RotateCallback callback;

    public RotateTracker(Context context, RotateCallback callback) {
        super(context);
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    /**
     * Previous minus current angle of the line from pointer 0 to pointer 1, in degrees on screen
     * axes (y down), folded into [-180, 180]. Positive for a counter-clockwise twist.
     */
    protected float angleStep() {
        float step = angle(prev0, prev1) - angle(cur0, cur1);
        if (step > 180f) step -= 360f;
        if (step < -180f) step += 360f;
        return step;
    }

    private static float angle(PointF p0, PointF p1) {
        return (float) Math.toDegrees(Math.atan2(p1.y - p0.y, p1.x - p0.x));
    }

    public interface RotateCallback {

    }
}
