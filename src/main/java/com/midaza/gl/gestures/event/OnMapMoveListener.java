package com.midaza.gl.gestures.event;

/**
 * Start and end of a map drag.
 */
public interface OnMapMoveListener {
    OnMapMoveListener DEFAULT = new OnMapMoveListener() {
        @Override
        public void onMoveBegin() {
        }

        @Override
        public void onMoveEnd() {
        }
    };

    void onMoveBegin();

    void onMoveEnd();
}
