package com.midaza.gl.gestures;

import android.content.Context;
import android.graphics.PointF;

public class MoveTracker extends BaseGesture {

    /**
     * Static, so one PointF is shared by every MoveTracker instance rather than one per tracker.
     */
    private static final PointF scratchPoint = new PointF();
    private PointF previousFocus = new PointF();
    private PointF currentFocus = new PointF();

    private final MoveCallback callback;

    public MoveTracker(Context context, MoveCallback callback) {
        super(context);
        this.callback = callback;
    }

    public interface MoveCallback {
    }
}
