package com.midaza.gl.gestures;

import android.content.Context;

public class ShoveTracker extends EdgeAwareGesture {

    /**
     * Fixed at construction; ShoveCallback declares no methods to implement.
     */
    private final ShoveCallback callback;

    public ShoveTracker(Context context, ShoveCallback callback) {
        super(context);
        this.callback = callback;
    }

    public interface ShoveCallback {
    }
}
