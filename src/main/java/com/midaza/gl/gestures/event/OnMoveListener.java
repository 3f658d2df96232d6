package com.midaza.gl.gestures.event;

import com.midaza.gl.gestures.gesture.MoveGesture;

/**
 * Move gesture callbacks, each with the detecting gesture.
 */
public interface OnMoveListener {
    void onMoveBegin(MoveGesture detector);

    void onMove(MoveGesture detector);

    void onMoveEnd(MoveGesture detector);
}
