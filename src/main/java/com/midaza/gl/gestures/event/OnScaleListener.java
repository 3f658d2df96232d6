package com.midaza.gl.gestures.event;

import com.midaza.gl.gestures.gesture.ScaleGesture;

/**
 * Scale gesture callbacks, each with the detecting gesture.
 */
public interface OnScaleListener {
    void onScaleBegin(ScaleGesture detector);

    void onScale(ScaleGesture detector);

    void onScaleEnd(ScaleGesture detector);
}
