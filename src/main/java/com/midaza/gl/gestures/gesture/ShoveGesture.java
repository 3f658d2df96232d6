/*
 * Sums the vertical step reported by the inherited two-pointer tracker and begins a shove once the
 * absolute total passes the touch slop and the owner allows it. Each move of a running shove calls
 * onShove with that step. Every event that leaves fewer than two tracked pointers ends it at the
 * midpoint of the last tracked positions.
 */
package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midaza.gl.gestures.ShoveTracker;

/**
 * Two fingers side by side dragged up or down together.
 */
public class ShoveGesture extends ShoveTracker implements TouchGesture {

    private final MultiGestureDetector owner;
    private final float touchSlop;
    ShoveListener listener = new ShoveListenerAdapter();
    private boolean inProgress = false;
    /**
     * Used only to decide the start; reset at the second finger's down unless a shove is running.
     */
    private float sumPixels;
    private float deltaPixels;

    public ShoveGesture(Context context, MultiGestureDetector owner) {
        super(context, null);
        this.owner = owner;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (!twoDown) {
            if (inProgress) {
                inProgress = false;
                listener.onShoveEnd(this, (cur0.x + cur1.x) / 2f, (cur0.y + cur1.y) / 2f);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!inProgress) {
                sumPixels = 0f;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The tracker's step for this move, kept for getDeltaPixels.
            deltaPixels = shoveStep();
            sumPixels += deltaPixels;
            if (!inProgress) {
                // A refused or declined start keeps the sum, so the start is tried again on later
                // moves.
                if (Math.abs(sumPixels) <= touchSlop || !owner.canStart(this, SHOVE)) {
                    return true;
                }
                inProgress = listener.onShoveBegin(this);
            }
            if (inProgress) {
                // The x delta is always 0, because only vertical motion is reported.
                listener.onShove(this, 0f, deltaPixels);
            }
        }
        return true;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Pixels moved by the last move, positive when the fingers move up.
     */
    public float getDeltaPixels() {
        return deltaPixels;
    }

    public interface ShoveListener {
        boolean onShoveBegin(ShoveGesture detector);

        boolean onShove(ShoveGesture detector, float deltaX, float deltaY);

        void onShoveEnd(ShoveGesture detector, float focusX, float focusY);
    }

    public static class ShoveListenerAdapter implements ShoveListener {
        public ShoveListenerAdapter() {
        }

        @Override
        public boolean onShoveBegin(ShoveGesture detector) {
            return true;
        }

        @Override
        public boolean onShove(ShoveGesture detector, float deltaX, float deltaY) {
            return true;
        }

        @Override
        public void onShoveEnd(ShoveGesture detector, float focusX, float focusY) {
        }
    }
}
