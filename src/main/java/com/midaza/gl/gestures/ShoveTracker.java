package com.midaza.gl.gestures;

import android.content.Context;
import android.view.MotionEvent;

public class ShoveTracker extends EdgeAwareGesture {

    /**
     * Fixed at construction; ShoveCallback declares no methods to implement.
     */
    private final ShoveCallback callback;

    public ShoveTracker(Context context, ShoveCallback callback) {
        super(context);
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    /**
     * Mean y before minus mean y now, positive when the fingers move up. It is 0 unless both
     * pointers move the same way vertically, each more vertically than horizontally, and the
     * line between them is within 30 degrees of horizontal.
     */
    protected float shoveStep() {
        float dy0 = cur0.y - prev0.y;
        float dy1 = cur1.y - prev1.y;
        if (dy0 == 0f || dy1 == 0f || (dy0 > 0f) != (dy1 > 0f)) return 0f;
        if (Math.abs(cur0.x - prev0.x) >= Math.abs(dy0) || Math.abs(cur1.x - prev1.x) >= Math.abs(dy1)) return 0f;
        double line = Math.toDegrees(Math.atan2(Math.abs(cur1.y - cur0.y), Math.abs(cur1.x - cur0.x)));
        if (line > 30d) return 0f;
        return ((prev0.y + prev1.y) - (cur0.y + cur1.y)) / 2f;
    }

    public interface ShoveCallback {
    }
}
