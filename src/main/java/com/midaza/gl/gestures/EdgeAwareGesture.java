package com.midaza.gl.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class EdgeAwareGesture extends BaseGesture {

    private final float edgeSlop;

    /**
     * Positions of pointer indices 0 and 1 at the previous and the current event.
     */
    protected PointF prev0 = new PointF();
    protected PointF prev1 = new PointF();
    protected PointF cur0 = new PointF();
    protected PointF cur1 = new PointF();
    /**
     * True while at least two pointers are down.
     */
    protected boolean twoDown = false;

    public EdgeAwareGesture(Context context) {
        super(context);
        // Scaled for the display density, so the value is in pixels.
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Adding or lifting a pointer sets both the previous and the current positions, so the
     * pair does not jump; only ACTION_MOVE advances them.
     */
    protected void track(MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || count < 2
                || (action == MotionEvent.ACTION_POINTER_UP && count < 3)) {
            twoDown = false;
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int first = skip == 0 ? 1 : 0;
            int second = skip == 0 || skip == 1 ? 2 : 1;
            cur0.set(event.getX(first), event.getY(first));
            cur1.set(event.getX(second), event.getY(second));
            prev0.set(cur0);
            prev1.set(cur1);
            twoDown = true;
        } else if (action == MotionEvent.ACTION_MOVE && twoDown) {
            prev0.set(cur0);
            prev1.set(cur1);
            cur0.set(event.getX(0), event.getY(0));
            cur1.set(event.getX(1), event.getY(1));
        }
    }
}
