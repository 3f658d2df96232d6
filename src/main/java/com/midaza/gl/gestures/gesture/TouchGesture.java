package com.midaza.gl.gestures.gesture;

import android.view.MotionEvent;

/**
 * A detector fed by {@link MultiGestureDetector}. The ids are the values used in the exclusion
 * sets given to {@link MultiGestureDetector#setMutuallyExclusiveGestures}.
 */
public interface TouchGesture {
    int MOVE = 0;
    int SCALE = 1;
    int ROTATE = 2;
    int SHOVE = 3;
    int LONG_PRESS = 6;

    boolean onTouchEvent(MotionEvent event);

    /**
     * True from the gesture's begin callback to its end callback.
     */
    boolean isInProgress();

    /**
     * Asked before any gesture begins.
     */
    interface StartFilter {
        boolean canStart(TouchGesture gesture, int gestureId);
    }
}
