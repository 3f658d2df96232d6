package com.midaza.gl.gestures;

import android.content.Context;
import android.view.ViewConfiguration;

public abstract class EdgeAwareGesture extends BaseGesture {

    private final float edgeSlop;

    public EdgeAwareGesture(Context context) {
        super(context);
        // Scaled for the display density, so the value is in pixels.
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }
}
