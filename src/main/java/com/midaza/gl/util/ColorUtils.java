/*
 * Splits packed ARGB color ints into float channels from 0 to 1, and parses color strings with a
 * fallback.
 */
package com.midaza.gl.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import java.util.Random;

public final class ColorUtils {

    private static Random random = new Random();

    public static float getRed(@ColorInt int color) {
        // Dividing the 0-255 channel by 255 maps it into 0.0-1.0, so 128 becomes about 0.502.
        return Color.red(color) / 255.0f;
    }

    public static int parseColorOrDefault(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception ex) {
            return defaultColor;
        }
    }

    public static float getGreen(@ColorInt int color) {
        return Color.green(color) / 255.0f;
    }

    public static float getBlue(@ColorInt int color) {
        return Color.blue(color) / 255.0f;
    }

    public static float getAlpha(@ColorInt int color) {
        return Color.alpha(color) / 255.0f;
    }
}
