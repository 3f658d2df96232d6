/*
 * Measures the distance between the two tracked pointers and begins a pinch once that span has
 * changed by more than the touch slop since the second finger went down. While the pinch runs,
 * each move sets scaleFactor to the current span over the previous one before onScale runs, so the
 * listener reads that step's factor. Losing the second pointer ends the pinch at the midpoint of
 * the last tracked positions. MultiGestureDetector reads isInProgress after each event to turn
 * long press off during a pinch.
 */
package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midaza.gl.gestures.EdgeAwareGesture;

/**
 * Two-finger pinch: the span between pointers 0 and 1.
 */
public class ScaleGesture extends EdgeAwareGesture implements TouchGesture {

    private final MultiGestureDetector owner;
    private final float touchSlop;
    ScaleListener listener = new ScaleListenerAdapter();
    private boolean inProgress = false;
    /**
     * Reset on every ACTION_POINTER_DOWN, even during a pinch.
     */
    private float startSpan;
    /**
     * Starts at 1 and is not reset when a pinch ends.
     */
    private float scaleFactor = 1f;

    public ScaleGesture(Context context, MultiGestureDetector owner) {
        super(context);
        this.owner = owner;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This updates twoDown and the cur and prev pointer positions read below.
        track(event);
        int action = event.getActionMasked();
        if (!twoDown) {
            if (inProgress) {
                inProgress = false;
                listener.onScaleEnd(this, (cur0.x + cur1.x) / 2f, (cur0.y + cur1.y) / 2f);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            startSpan = span(cur0.x - cur1.x, cur0.y - cur1.y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float prevSpan = span(prev0.x - prev1.x, prev0.y - prev1.y);
            float curSpan = span(cur0.x - cur1.x, cur0.y - cur1.y);
            if (!inProgress) {
                // For example, with a startSpan of 200 and a slop of 16, a span of 216 does not
                // start the pinch and a span of 217 does.
                if (Math.abs(curSpan - startSpan) <= touchSlop || !owner.canStart(this, SCALE)) {
                    return true;
                }
                inProgress = listener.onScaleBegin(this);
            }
            if (inProgress) {
                // For example, a previous span of 200 and a current span of 220 give 1.1. A
                // previous span of zero gives 1 instead of dividing by zero.
                scaleFactor = prevSpan > 0f ? curSpan / prevSpan : 1f;
                listener.onScale(this);
            }
        }
        return true;
    }

    private static float span(float dx, float dy) {
        return (float) Math.hypot(dx, dy);
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Current span over the previous one; above 1 when the fingers spread.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public interface ScaleListener {
        boolean onScaleBegin(ScaleGesture detector);

        boolean onScale(ScaleGesture detector);

        void onScaleEnd(ScaleGesture detector, float focusX, float focusY);
    }

    public static class ScaleListenerAdapter implements ScaleListener {
        public ScaleListenerAdapter() {
        }

        @Override
        public boolean onScaleBegin(ScaleGesture detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGesture detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGesture detector, float focusX, float focusY) {
        }
    }
}
