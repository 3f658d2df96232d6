/*
 * Wraps Android's GestureDetector and registers one listener as both its gesture listener and its
 * double-tap listener. A single TapListener therefore gets taps, double taps, scrolls, flings and
 * long presses. MultiGestureDetector creates this detector when a tap listener is set, and after
 * every event it turns long press on or off here.
 */
package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.midaza.gl.gestures.BaseGesture;

/**
 * Taps, double taps and long presses, detected by Android's own {@link GestureDetector}.
 */
public class TapGestureDetector extends BaseGesture implements TouchGesture {

    private final GestureDetector detector;

    public TapGestureDetector(Context context, TapListener listener) {
        super(context);
        detector = new GestureDetector(context, listener);
        detector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns whether GestureDetector consumed the event; MultiGestureDetector ignores this
        // value.
        return detector.onTouchEvent(event);
    }

    /**
     * Taps have no duration, so none is ever in progress.
     */
    @Override
    public boolean isInProgress() {
        return false;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        detector.setIsLongpressEnabled(enabled);
    }

    /**
     * Joins both GestureDetector listener interfaces, so one object can be passed to both
     * registrations in the constructor.
     */
    public interface TapListener extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    }

    /**
     * SimpleOnGestureListener supplies do-nothing defaults, so subclasses override only the
     * callbacks they need.
     */
    public static class TapListenerAdapter extends GestureDetector.SimpleOnGestureListener implements TapListener {
        public TapListenerAdapter() {
        }
    }
}
