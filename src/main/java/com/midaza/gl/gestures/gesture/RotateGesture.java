/*
 * Sums the per-move angle step from the inherited two-pointer tracker and begins a rotation once
 * the absolute total passes START_DEGREES and the owner allows it. Every event that leaves fewer
 * than two tracked pointers ends a running rotation. The end callback gets the midpoint of the
 * last tracked pointers and the total degrees turned.
 */
package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.view.MotionEvent;

import com.midaza.gl.gestures.RotateTracker;

/**
 * Two-finger twist. It begins once the turn since the second finger went down passes 10 degrees.
 */
public class RotateGesture extends RotateTracker implements TouchGesture {

    /**
     * The total must exceed this value, so a turn of exactly 10 degrees does not start a rotation.
     */
    private static final float START_DEGREES = 10f;

    private final MultiGestureDetector owner;
    RotateListener listener = new RotateListenerAdapter();
    private boolean inProgress = false;
    /**
     * Keeps growing for the whole rotation and is passed to onRotateEnd as the total turn.
     */
    private float sumDegrees;
    private float rotationDelta;

    public RotateGesture(Context context, MultiGestureDetector owner) {
        super(context, null);
        this.owner = owner;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getActionMasked();
        // The end check runs before the action is examined, so it covers pointer up, up and cancel
        // alike.
        if (!twoDown) {
            if (inProgress) {
                inProgress = false;
                listener.onRotateEnd(this, focusX(), focusY(), sumDegrees);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!inProgress) {
                // The total is reset only when no rotation is running, so a pointer going down
                // mid-rotation keeps it.
                sumDegrees = 0f;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            rotationDelta = angleStep();
            // For example, steps of 4, 4 and 3 degrees give 11, which passes the threshold on the
            // third move.
            sumDegrees += rotationDelta;
            if (!inProgress) {
                // A refused start keeps the sum, so the start is retried on each later move.
                if (Math.abs(sumDegrees) <= START_DEGREES || !owner.canStart(this, ROTATE)) {
                    return true;
                }
                inProgress = listener.onRotateBegin(this);
            }
            if (inProgress) {
                listener.onRotate(this, focusX(), focusY());
            }
        }
        return true;
    }

    private float focusX() {
        // The midpoint of the two tracked pointers.
        return (cur0.x + cur1.x) / 2f;
    }

    private float focusY() {
        return (cur0.y + cur1.y) / 2f;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Degrees turned by the last move, positive counter-clockwise on screen.
     */
    public float getRotationDelta() {
        return rotationDelta;
    }

    public interface RotateListener {
        boolean onRotateBegin(RotateGesture detector);

        boolean onRotate(RotateGesture detector, float focusX, float focusY);

        void onRotateEnd(RotateGesture detector, float focusX, float focusY, float degrees);
    }

    public static class RotateListenerAdapter implements RotateListener {
        public RotateListenerAdapter() {
        }

        @Override
        public boolean onRotateBegin(RotateGesture detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGesture detector, float focusX, float focusY) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGesture detector, float focusX, float focusY, float degrees) {
        }
    }
}
