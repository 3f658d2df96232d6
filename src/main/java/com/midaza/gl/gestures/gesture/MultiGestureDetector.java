package com.midaza.gl.gestures.gesture;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Feeds every touch to one detector of each kind. A gesture may not begin while a partner from
 * one of its exclusion sets is in progress. Build it on the UI thread.
 */
public class MultiGestureDetector {

    private final Context context;
    private final MoveGesture moveGesture;
    private final ScaleGesture scaleGesture;
    private final RotateGesture rotateGesture;
    private final ShoveGesture shoveGesture;
    private TapGestureDetector tapDetector;
    private TouchGesture.StartFilter startFilter;
    /**
     * The gestures that can be in progress, by id. A long press is never in progress here; it is
     * kept apart from a scale by turning long press off while the scale runs.
     */
    private final SparseArray<TouchGesture> gestures = new SparseArray<>();
    private final List<Set<Integer>> exclusiveSets = new ArrayList<>();

    public MultiGestureDetector(Context context) {
        this.context = context;
        moveGesture = new MoveGesture(context, this);
        scaleGesture = new ScaleGesture(context, this);
        rotateGesture = new RotateGesture(context, this);
        shoveGesture = new ShoveGesture(context, this);
        gestures.put(TouchGesture.MOVE, moveGesture);
        gestures.put(TouchGesture.SCALE, scaleGesture);
        gestures.put(TouchGesture.ROTATE, rotateGesture);
        gestures.put(TouchGesture.SHOVE, shoveGesture);
    }

    @SafeVarargs
    public final void setMutuallyExclusiveGestures(Set<Integer>... sets) {
        exclusiveSets.clear();
        for (Set<Integer> set : sets) {
            exclusiveSets.add(set);
        }
    }

    public void setTapListener(TapGestureDetector.TapListener listener) {
        tapDetector = new TapGestureDetector(context, listener);
    }

    public void setMoveListener(MoveGesture.MoveListener listener) {
        moveGesture.listener = listener;
    }

    public void setScaleListener(ScaleGesture.ScaleListener listener) {
        scaleGesture.listener = listener;
    }

    public void setRotateListener(RotateGesture.RotateListener listener) {
        rotateGesture.listener = listener;
    }

    public void setShoveListener(ShoveGesture.ShoveListener listener) {
        shoveGesture.listener = listener;
    }

    public void setStartFilter(TouchGesture.StartFilter filter) {
        this.startFilter = filter;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (tapDetector != null) {
            tapDetector.onTouchEvent(event);
        }
        moveGesture.onTouchEvent(event);
        scaleGesture.onTouchEvent(event);
        rotateGesture.onTouchEvent(event);
        shoveGesture.onTouchEvent(event);
        if (tapDetector != null) {
            tapDetector.setIsLongpressEnabled(!scaleGesture.isInProgress());
        }
        return true;
    }

    public boolean canStart(TouchGesture gesture, int gestureId) {
        if (startFilter != null && !startFilter.canStart(gesture, gestureId)) {
            return false;
        }
        for (Set<Integer> set : exclusiveSets) {
            if (!set.contains(gestureId)) continue;
            for (Integer partner : set) {
                TouchGesture other = gestures.get(partner);
                if (partner != gestureId && other != null && other.isInProgress()) {
                    return false;
                }
            }
        }
        return true;
    }
}
