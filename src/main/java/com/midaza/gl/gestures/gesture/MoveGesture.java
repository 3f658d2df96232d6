/*
 * Turns the focus of all pointers down into a drag. The superclass is fed each event first, and
 * this class then reads the focus fields it keeps. Before the drag starts, the focus travel is
 * summed from ACTION_DOWN and compared with the system touch slop. Past the slop, the owning
 * MultiGestureDetector may still refuse the start while an exclusive partner is running. If it
 * allows the start, the listener's begin callback decides whether the drag really starts. onMove
 * and onMoveEnd are called only while the drag is in progress.
 */
package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midaza.gl.gestures.MoveTracker;

/**
 * Drag with any number of fingers, following the focus of the pointers down.
 */
public class MoveGesture extends MoveTracker implements TouchGesture {

    private final MultiGestureDetector owner;
    private final float touchSlop;
    /**
     * Package-private so that MultiGestureDetector.setMoveListener can replace it; the default
     * adapter accepts every begin.
     */
    MoveListener listener = new MoveListenerAdapter();
    /**
     * Set only from the listener's begin return value, and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean inProgress = false;
    /**
     * Focus travel summed over the moves since ACTION_DOWN.
     */
    private float travelX;
    private float travelY;
    /**
     * Overwritten on every move, even before the drag has started, and passed to onMove.
     */
    private float distanceX;
    private float distanceY;

    public MoveGesture(Context context, MultiGestureDetector owner) {
        super(context, null);
        this.owner = owner;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass must see the event first, so that previousFocus and currentFocus hold
        // this event's positions.
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch sequence measures the slop from its own first finger.
                travelX = 0f;
                travelY = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                // Same sign as GestureDetector.onScroll: previous minus current focus.
                distanceX = previousFocus.x - currentFocus.x;
                distanceY = previousFocus.y - currentFocus.y;
                if (!inProgress) {
                    // Travel is summed only before the start. For example, two moves of 3 and 5
                    // pixels to the right give a travel of -8, whose length 8 is then compared
                    // with the slop.
                    travelX += distanceX;
                    travelY += distanceY;
                    // The test uses a strict greater-than, so travel equal to the slop does not
                    // start a drag. A refused start keeps the travel, so the start is asked again
                    // on the next move.
                    if (Math.hypot(travelX, travelY) <= touchSlop || !owner.canStart(this, MOVE)) {
                        break;
                    }
                    // If the listener returns false, the drag stays idle and begin is asked again
                    // on every later move.
                    inProgress = listener.onMoveBegin(this);
                }
                if (inProgress) {
                    // The first onMove comes in the same event as begin and carries only this
                    // event's distance, not the summed travel.
                    listener.onMove(this, distanceX, distanceY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only ACTION_UP or ACTION_CANCEL ends the drag, so lifting one of several fingers
                // does not.
                if (inProgress) {
                    inProgress = false;
                    listener.onMoveEnd(this, currentFocus.x, currentFocus.y);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Focus distance of the last move, previous minus current, in pixels.
     */
    public float getDistanceX() {
        return distanceX;
    }

    public float getDistanceY() {
        return distanceY;
    }

    public interface MoveListener {
        boolean onMoveBegin(MoveGesture detector);

        boolean onMove(MoveGesture detector, float distanceX, float distanceY);

        void onMoveEnd(MoveGesture detector, float focusX, float focusY);
    }

    public static class MoveListenerAdapter implements MoveListener {
        public MoveListenerAdapter() {
        }

        @Override
        public boolean onMoveBegin(MoveGesture detector) {
            return true;
        }

        @Override
        public boolean onMove(MoveGesture detector, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGesture detector, float focusX, float focusY) {
        }
    }
}
