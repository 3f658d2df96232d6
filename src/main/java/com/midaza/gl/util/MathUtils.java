/*
 * Bounds numbers to a range, either by clamping to the nearer limit or by falling back to a
 * default.
 */
package com.midaza.gl.util;

public class MathUtils {

    public static double clamp(double x, double min, double max){
        // max is applied last, so when min exceeds max the result is max.
        return Math.min(Math.max(min, x), max);
    }

    public static double rangeOrDefault(double value, double defaultValue, double min, double max) {
        return (value >= min && value <= max) ? value : defaultValue;
    }

    /**
     * 将value，限定在范围内；如果超出，则为边界值的最大值或最小值
     */
    public static float clampFloat(float value, float min, float max) {
        return Math.min(Math.max(min, value), max);
    }
}
