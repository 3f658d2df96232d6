/*
 * Checks that MultiGestureDetector's set of mutually exclusive gestures stops scale from beginning
 * while shove is in progress. shoveThenSpread builds a new detector and registers listeners that
 * append gesture names to the shared begun list. It then feeds one synthetic two-finger sequence
 * and returns that same list. The test runs it twice, once with SHOVE and SCALE made exclusive and
 * once without, and clears begun in between.
 */
package com.midaza.gl.gestures.gesture;

import static com.midaza.gl.MapTestSupport.touchEvent;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The exclusion rule the map's gestures rest on: a gesture does not begin while a partner from one
 * of its sets is in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiGestureDetectorTest {
    /**
     * Gesture names in the order their begin callbacks fired. Both runs append to this one list,
     * and shoveThenSpread returns it itself rather than a copy.
     */
    private final List<String> begun = new ArrayList<>();

    @Test
    public void spreadDuringShoveDoesNotBeginScaleUnlessAllowed() {
        assertEquals(Arrays.asList("shove"), shoveThenSpread(true));
        // Without this, the second run's result would still start with the first run's "shove", so
        // the expected two-element list could never match.
        begun.clear();
        assertEquals(Arrays.asList("shove", "scale"), shoveThenSpread(false));
    }

    /**
     * Two fingers side by side move up 30 px, then keep moving up while spreading.
     */
    private List<String> shoveThenSpread(boolean exclusive) {
        MultiGestureDetector detector = new MultiGestureDetector(RuntimeEnvironment.getApplication());
        if (exclusive) {
            // Putting SHOVE and SCALE in one set is the only difference between the two runs. It
            // is what keeps onScaleBegin from firing once shove has begun.
            detector.setMutuallyExclusiveGestures(new HashSet<>(Arrays.asList(TouchGesture.SHOVE, TouchGesture.SCALE)));
        }
        detector.setScaleListener(new ScaleGesture.ScaleListenerAdapter() {
            @Override
            public boolean onScaleBegin(ScaleGesture g) {
                begun.add("scale");
                return true;
            }
        });
        detector.setShoveListener(new ShoveGesture.ShoveListenerAdapter() {
            @Override
            public boolean onShoveBegin(ShoveGesture g) {
                begun.add("shove");
                return true;
            }
        });
        // The two fingers start 120 px apart on the same row, so the opening moves change only
        // their height and not their distance.
        float left = 100, right = 220, y = 400;
        feed(detector, MotionEvent.ACTION_DOWN, left, y);
        // Pointer index 1, shifted into the action's index bits, marks the second finger going
        // down; the event carries both fingers' x,y pairs.
        feed(detector, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, y, right, y);
        // Steps 1 to 3 lift both fingers 10 px each, 30 px in all, with the gap fixed, so only
        // shove can start. From step 4 each step also widens the gap by 10 px, from 120 to 210 px
        // at step 12, which is where scale could begin.
        for (int i = 1; i <= 12; i++) {
            y -= 10;
            if (i > 3) {
                left -= 5;
                right += 5;
            }
            feed(detector, MotionEvent.ACTION_MOVE, left, y, right, y);
        }
        return begun;
    }

    private static void feed(MultiGestureDetector detector, int action, float... xy) {
        // Every event is stamped with the current uptime.
        detector.onTouchEvent(touchEvent(SystemClock.uptimeMillis(), action, xy));
    }
}
