package com.midaza.gl.gestures;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.midaza.gl.gestures.event.OnMoveListener;
import com.midaza.gl.gestures.event.OnRotateListener;
import com.midaza.gl.gestures.event.OnScaleListener;
import com.midaza.gl.gestures.event.OnShoveListener;
import com.midaza.gl.gestures.gesture.MoveGesture;
import com.midaza.gl.gestures.gesture.MultiGestureDetector;
import com.midaza.gl.gestures.gesture.RotateGesture;
import com.midaza.gl.gestures.gesture.ScaleGesture;
import com.midaza.gl.gestures.gesture.ShoveGesture;
import com.midaza.gl.gestures.gesture.TapGestureDetector;
import com.midaza.gl.gestures.gesture.TouchGesture;
import com.midaza.gl.util.ResourceUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class wraps A {@link MultiGestureDetector} instance and forwards gesture
 * information to instances of the user facing listener interfaces.
 *
 */
public final class GestureDispatcher {

    /**
     * Dispatch iterates a snapshot, so a listener may add listeners from inside a callback; ones
     * added during a dispatch are first called on the next event. Nothing rejects null or
     * duplicates, and a listener added twice is notified twice.
     */
    private final CopyOnWriteArrayList<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OnShoveListener> shoveListeners = new CopyOnWriteArrayList<>();

    /**
     * Stays null when the constructor got a null context. onTouchEvent then throws
     * NullPointerException for any non-null event.
     */
    private MultiGestureDetector detector;

    /**
     * Created with the no-argument constructor, so it binds to the constructing thread's Looper
     * and throws if that thread has none.
     */
    @NonNull
    private Handler handler = new Handler();

    /**
     * Create a new GestureDispatcher; with a non-null context the detector and
     * the default handlers are set up.
     */
    public GestureDispatcher(@Nullable Context context) {
        // Order matters: registerDefaultHandlers calls setters on detector, which attachDetector
        // must assign first. A null context leaves the dispatcher with no detector and no
        // handlers.
        if (context != null) {
            attachDetector(new MultiGestureDetector(context), true);
            registerDefaultHandlers(context, true);
        }
    }

    /**
     * Register all of the default handlers for gesture events processed by the MultiGestureDetector.
     */
    private void registerDefaultHandlers(@NonNull Context context, boolean requireGestureStart) {
        if (requireGestureStart) {
            final TapHandler tapHandler = new TapHandler();
            final MoveHandler moveHandler = new MoveHandler();

            // getDimension returns pixels scaled for the device density, not the raw resource
            // value.
            final float scaleVelocityThreshold =
                    context.getResources().getDimension
                            (ResourceUtils.getDimenId(context, "minimum_scale_velocity"));
            final ScaleHandler scaleHandler = new ScaleHandler(scaleVelocityThreshold);

            final float rotationMinimumSpanWhenRotating =
                    context.getResources().getDimension(
                            ResourceUtils.getDimenId(context, "minimum_scale_span_when_rotating"));
            final float rotationMinimumAngularVelocity =
                    context.getResources()
                            .getDimension(ResourceUtils.getDimenId(context, "minimum_angular_velocity"));
            final float scaleSpanThreshold =
                    context.getResources().getDimension(
                            ResourceUtils.getDimenId(context, "defaultScaleSpanSinceStartThreshold"));
            final RotateHandler rotateHandler = new RotateHandler(rotationMinimumSpanWhenRotating,
                    rotationMinimumAngularVelocity, scaleSpanThreshold);

            final ShoveHandler shoveHandler = new ShoveHandler();

            final AcceptAllListener acceptAllListener = new AcceptAllListener();

            detector.setTapListener(tapHandler);
            detector.setMoveListener(moveHandler);
            detector.setScaleListener(scaleHandler);
            detector.setRotateListener(rotateHandler);
            detector.setShoveListener(shoveHandler);
            detector.setStartFilter(acceptAllListener);
        }
    }


    /**
     * {@link TouchGesture.StartFilter} implementation which accepts all gestures.
     */
    private final class AcceptAllListener implements TouchGesture.StartFilter {

        /**
         * screenMode is ignored, so the result is the same in every mode.
         */
        @Override
        public boolean canStart(@NonNull TouchGesture gesture, int screenMode) {
            return true;
        }
    }


    /**
     * The values are passed exactly as given. Set order does not matter and repeated values
     * collapse. Changing any value changes which gestures exclude each other. With enable false
     * the detector is stored without these groups.
     */
    private void attachDetector(@NonNull MultiGestureDetector multiGestureDetector, boolean enable) {
        if (enable) {
            final Set<Integer> shoveOrScale = new HashSet<Integer>();
            shoveOrScale.add(TouchGesture.SHOVE);
            shoveOrScale.add(TouchGesture.SCALE);
            final Set<Integer> shoveOrRotate = new HashSet<Integer>();
            shoveOrRotate.add(TouchGesture.SHOVE);
            shoveOrRotate.add(TouchGesture.ROTATE);
            final Set<Integer> scaleOrLongPress = new HashSet<Integer>();
            scaleOrLongPress.add(TouchGesture.SCALE);
            scaleOrLongPress.add(TouchGesture.LONG_PRESS);
            multiGestureDetector.setMutuallyExclusiveGestures(shoveOrScale, shoveOrRotate, scaleOrLongPress);
        }
        this.detector = multiGestureDetector;
    }

    /**
     * Add listener for pan/translation movements of screen pair
     */
    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    /**
     * Add listener for rotation movements of screen pair
     */
    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    /**
     * Add listener for scaling movements of screen pair
     */
    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    /**
     * Add listener for shove movements of screen pair
     */
    public void addOnShoveListener(OnShoveListener listener) {
        shoveListeners.add(listener);
    }

    /**
     * Notify listeners of impending move gesture.
     */
    void dispatchMoveBegin(@NonNull MoveGesture g) {
        // Listeners are called in the order they were added. An exception from one stops the
        // remaining listeners from being notified.
        for (OnMoveListener ml : moveListeners) {
            ml.onMoveBegin(g);
        }
    }

    /**
     * Notify listeners of impending rotate gesture.
     */
    void dispatchRotateBegin(@NonNull RotateGesture g) {
        for (OnRotateListener rl : rotateListeners) {
            rl.onRotateBegin(g);
        }
    }

    /**
     * Notify listeners of impending shove gesture.
     */
    void dispatchShoveBegin(@NonNull ShoveGesture g) {
        for (OnShoveListener sl : shoveListeners) {
            sl.onShoveBegin(g);
        }
    }

    /**
     * Notify listeners of impending scale gesture.
     */
    void dispatchScaleBegin(@NonNull ScaleGesture g) {
        for (OnScaleListener sl : scaleListeners) {
            sl.onScaleBegin(g);
        }
    }

    /**
     * Feed motion event to detector and its handlers.
     */
    public boolean onTouchEvent(@Nullable MotionEvent event) {
        if (event == null) {
            return false;
        }
        // getButtonState is a bitmask: 0 is a plain touch and 1 is BUTTON_PRIMARY alone. Primary
        // pressed together with any other button is also rejected, and rejected events are
        // reported as not consumed.
        if (event.getButtonState() != 0 && event.getButtonState() != MotionEvent.BUTTON_PRIMARY) {
            return false; // ignore buttons other than the primary one
        }
        return detector.onTouchEvent(event);
    }

    /**
     * Receive detected move gesture event and delegate it to local listeners.
     * Should only be invoked from {@link MoveHandler}.
     */
    void dispatchMove(@NonNull MoveGesture g) {
        // Only the gesture object is forwarded. Handler arguments such as deltas and focus are not
        // passed on, so listeners read them from the gesture.
        for (OnMoveListener ml : moveListeners) {
            ml.onMove(g);
        }
    }

    /**
     * Receive detected rotation gesture event and delegate it to local listeners.
     * Should only be invoked from {@link RotateHandler}.
     */
    void dispatchRotate(@NonNull RotateGesture g) {
        for (OnRotateListener rl : rotateListeners) {
            rl.onRotate(g);
        }
    }

    /**
     * Receive detected shove gesture event and delegate it to local listeners.
     * Should only be invoked from {@link ShoveHandler}.
     */
    void dispatchShove(@NonNull ShoveGesture g) {
        for (OnShoveListener sl : shoveListeners) {
            sl.onShove(g);
        }
    }

    /**
     * Receive detected scale gesture event and delegate it to local listeners.
     * Should only be invoked from {@link ScaleHandler}.
     */
    void dispatchScale(@NonNull ScaleGesture g) {
        for (OnScaleListener sl : scaleListeners) {
            sl.onScale(g);
        }
    }

    /**
     * Notify listeners of culminating move gesture.
     */
    void dispatchMoveEnd(@NonNull MoveGesture g) {
        for (OnMoveListener ml : moveListeners) {
            ml.onMoveEnd(g);
        }
    }

    /**
     * Notify listeners of culminating rotate gesture.
     */
    void dispatchRotateEnd(@NonNull RotateGesture g) {
        for (OnRotateListener rl : rotateListeners) {
            rl.onRotateEnd(g);
        }
    }

    /**
     * Notify listeners of culminating shove gesture.
     */
    void dispatchShoveEnd(@NonNull ShoveGesture g) {
        for (OnShoveListener sl : shoveListeners) {
            sl.onShoveEnd(g);
        }
    }

    /**
     * Notify listeners of culminating scale gesture.
     */
    void dispatchScaleEnd(@NonNull ScaleGesture g) {
        for (OnScaleListener sl : scaleListeners) {
            sl.onScaleEnd(g);
        }
    }

    /**
     * MultiGestureDetector Handler which pulls apart multi-touch movement events
     * and prepares and delegates them to local listeners.
     */
    private final class MoveHandler extends MoveGesture.MoveListenerAdapter {

        // ----------------- MoveListener overrides

        @Override
        public boolean onMoveBegin(@NonNull MoveGesture g) {
            dispatchMoveBegin(g);
            return true;
        }

        /**
         * Events with zero movement on both axes are not forwarded, yet true is still returned for
         * them.
         */
        @Override
        public boolean onMove(@NonNull MoveGesture g, float dx, float dy) {
            if (dx != 0 || dy != 0) {
                dispatchMove(g);
            }
            return true;
        }

        @Override
        public void onMoveEnd(@NonNull MoveGesture g, float focusX, float focusY) {
            dispatchMoveEnd(g);
        }

    }

    /**
     * MultiGestureDetector Handler which pulls apart multi-touch scaling events
     * and prepares and delegates them to local listeners.
     */
    private final class ScaleHandler extends ScaleGesture.ScaleListenerAdapter {

        private final float minScaleVelocity;

        ScaleHandler(float minScaleVelocity) {
            this.minScaleVelocity = minScaleVelocity;
        }

        private void acknowledgeScaleStart(@NonNull final ScaleGesture g) {
        }

        @Override
        public boolean onScaleBegin(@NonNull ScaleGesture g) {
            acknowledgeScaleStart(g);
            dispatchScaleBegin(g);
            return true;
        }

        @Override
        public boolean onScale(@NonNull ScaleGesture g) {
            dispatchScale(g);
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGesture g, float focusX, float focusY) {
            dispatchScaleEnd(g);
        }
    }

    /**
     * MultiGestureDetector Handler which pulls apart multi-touch rotation events
     * and prepares and delegates them to local listeners.
     */
    private final class RotateHandler extends RotateGesture.RotateListenerAdapter {

        private final float minSpanWhenRotating;
        private final float minAngularVelocity;
        private final float scaleSpanThreshold;

        public RotateHandler(float minSpanWhenRotating, float minAngularVelocity, float scaleSpanThreshold) {
            this.minSpanWhenRotating = minSpanWhenRotating;
            this.minAngularVelocity = minAngularVelocity;
            this.scaleSpanThreshold = scaleSpanThreshold;
        }

        /**
         * focusX, focusY and degrees are not forwarded; end listeners get only the gesture.
         */
        @Override
        public void onRotateEnd(@NonNull RotateGesture g, float focusX, float focusY, float degrees) {
            dispatchRotateEnd(g);
        }

        @Override
        public boolean onRotateBegin(@NonNull RotateGesture g) {
            dispatchRotateBegin(g);
            return true;
        }

        @Override
        public boolean onRotate(@NonNull RotateGesture g, float focusX, float focusY) {
            dispatchRotate(g);
            return true;
        }
    }

    /**
     * MultiGestureDetector Handler which pulls apart multi-touch shove events
     * and prepares and delegates them to local listeners.
     */
    private final class ShoveHandler extends ShoveGesture.ShoveListenerAdapter {

        // ----------------- ShoveListener overrides

        @Override
        public boolean onShoveBegin(@NonNull ShoveGesture g) {
            dispatchShoveBegin(g);
            return true;
        }

        /**
         * Unlike MoveHandler, this forwards every shove event, including those where dx and dy are
         * both zero.
         */
        @Override
        public boolean onShove(@NonNull ShoveGesture g, float dx, float dy) {
            dispatchShove(g);
            return true;
        }

        @Override
        public void onShoveEnd(@NonNull ShoveGesture g, float focusX, float focusY) {
            dispatchShoveEnd(g);
        }

    }

    /**
     * MultiGestureDetector Handler which pulls apart user gestures
     * and prepares and delegates them to local listeners.
     */
    private final class TapHandler extends TapGestureDetector.TapListenerAdapter {

        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every down event. All other events should be preceded by this.
         *
         * @param e The down motion event.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }


        /**
         * Notified when a long press occurs with the initial on down {@link MotionEvent}
         * that trigged it.
         */
        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * Notified to determine if the user made a single tap up event.
         *
         * @param e The motion event that occurred.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        /**
         * Notified to determine if the user made a fling event.  It will pass the two on down and up
         * {@link MotionEvent}s that triggered it.  It will also pass the X and Y velocity of the
         * tap (calculated per pixels/second).
         *
         * @param e1        The first down motion event that started the fling.
         * @param e2        The move motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second.
         * @param velocityY The velocity of this fling measured in pixels per second.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        /**
         * Notified when a single tap occurs. It will be called after onSingleTapUp and the
         * {@link MotionEvent}s that triggered it.
         *
         * @param e The tap motion event that occurred.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        /**
         * Notified of events within a double tap; the up event is consumed here.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only the up event within a double tap is claimed here. Down and move events fall
            // through to the adapter's default.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                return true;
            }
            return super.onDoubleTapEvent(e);
        }
    }
}
