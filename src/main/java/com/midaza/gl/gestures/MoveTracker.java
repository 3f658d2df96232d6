/*
 * Follows the touch focus, the mean position of the pointers down, and keeps the focus from the
 * previous and the current event so that subclasses can read the step between them.
 */
package com.midaza.gl.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveTracker extends BaseGesture {

    /**
     * Static, so a single buffer is shared by every instance.
     */
    private static final PointF scratchPoint = new PointF();
    protected PointF previousFocus = new PointF();
    protected PointF currentFocus = new PointF();

    private final MoveCallback callback;

    public MoveTracker(Context context, MoveCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * Tracks the focus, the mean of the pointers down. Adding or lifting a finger moves both
     * points to the new focus, so the focus does not jump; only ACTION_MOVE advances it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so its index is left
        // out; otherwise skip is -1 and matches no index. Example: with pointers at x 0, 30 and 60
        // and index 2 lifting, the focus x is 15.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // If every reported pointer is skipped, both focus points stay unchanged.
        if (count == 0) return true;
        scratchPoint.set(sumX / count, sumY / count);
        // ACTION_UP, ACTION_CANCEL and other actions reach default and leave both points as they
        // were.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                previousFocus.set(scratchPoint);
                currentFocus.set(scratchPoint);
                break;
            case MotionEvent.ACTION_MOVE:
                previousFocus.set(currentFocus);
                currentFocus.set(scratchPoint);
                break;
            default:
                break;
        }
        return true;
    }

    public interface MoveCallback {
    }
}
