/*
 * Extends BaseShader with one more uniform location and a setter that splits a color int into red,
 * green, blue and alpha through ColorUtils.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.util.ColorUtils;

/**
 * Shader with one u_Color uniform for the whole draw.
 */
public class ColorShader extends BaseShader {
    private final int colorUniformLocation;

    public ColorShader(String vs, String fs) {
        super(vs, fs);
        colorUniformLocation = GLES20.glGetUniformLocation(programId, "u_Color");
    }

    /**
     * Call after useProgram.
     */
    public void setColor(@ColorInt int color) {
        // The parts are passed in red, green, blue, alpha order, the order a vec4 u_Color reads
        // them.
        GLES20.glUniform4f(colorUniformLocation, ColorUtils.getRed(color), ColorUtils.getGreen(color),
                ColorUtils.getBlue(color), ColorUtils.getAlpha(color));
    }
}
