/*
 * Interpolates a Coordinate linearly between start and end values for Android's animation
 * framework.
 */
package com.midaza.gl.animation;

import android.animation.TypeEvaluator;

import com.midaza.gl.geometry.Coordinate;

public class WGS84Evaluator implements TypeEvaluator<Coordinate> {
    private static final String TAG = "WGS84Evaluator";
    /**
     * Every evaluate call returns this one instance, so a result kept by the caller changes on the
     * next call.
     */
    private Coordinate coordinate = new Coordinate();

    @Override
    public Coordinate evaluate(float fraction, Coordinate startValue, Coordinate endValue) {
        // For example, fraction 0.25 from x 10 to x 30 gives 10 + 20 × 0.25 = 15.
        coordinate.x = startValue.x + (endValue.x - startValue.x) * fraction;
        coordinate.y = startValue.y + (endValue.y - startValue.y) * fraction;
        return coordinate;
    }
}
