/*
 * Base for shader programs. It compiles and links vertex and fragment source through ShaderUtils,
 * then caches the attribute and opacity uniform locations its subclasses share. Opacity uploads
 * are skipped when the value is unchanged.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.util.ShaderUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ShaderProgram {
    public final int programId;
    public final int positionAttribute;  // position
    public final int normalAttribute;  // normal
    public final int colorAttribute;  // color
    public final int opacityLocation;
    private AtomicBoolean opacityInitialized = new AtomicBoolean(false);
    private float opacity = 1.0f;

    /**
     * Each location is -1 when the source lacks that name or the compiler removed it.
     */
    public ShaderProgram(String vs, String fs) {
        programId = ShaderUtils.createProgramFromSource(vs, fs);
        //属性
        positionAttribute = GLES20.glGetAttribLocation(programId, "a_Position");
        colorAttribute = GLES20.glGetAttribLocation(programId, "a_Color");
        normalAttribute = GLES20.glGetAttribLocation(programId, "a_Normal");
        //uniform
        opacityLocation = GLES20.glGetUniformLocation(programId, "u_Opacity");
    }

    public void useProgram() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Skips id 0, which names no program in GL.
     */
    public void deleteProgram() {
        if (programId != 0)
            GLES20.glDeleteProgram(programId);
    }

    /**
     * compareAndSet makes the first call always upload, even for 1.0. The cached field starts at
     * 1.0 while GL initialises the uniform to 0, so skipping that first 1.0 would leave the
     * uniform at 0.
     */
    public void setOpacity(float value) {
        if (opacityInitialized.compareAndSet(false, true) || opacity != value) {
            GLES20.glUniform1f(opacityLocation, value);
            opacity = value;
        }
    }
}
