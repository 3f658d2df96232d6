package com.midaza.gl.gestures.event;

import com.midaza.gl.gestures.gesture.RotateGesture;

/**
 * Rotate gesture callbacks, each with the detecting gesture.
 */
public interface OnRotateListener {
    void onRotateBegin(RotateGesture detector);

    void onRotate(RotateGesture detector);

    void onRotateEnd(RotateGesture detector);
}
