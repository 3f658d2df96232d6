package com.midaza.gl.gestures;

import android.content.Context;

public class RotateTracker extends EdgeAwareGesture {

    /**
     * Fixed at construction; RotateCallback declares no methods to implement.
     */
    private final RotateCallback callback;

    public RotateTracker(Context context, RotateCallback callback) {
        super(context);
        this.callback = callback;
    }

    public interface RotateCallback {

    }
}
