/*
 * Adds point-size and point-mode uniforms to BaseShader and remembers the last value sent for
 * each, skipping glUniform calls when nothing changed. That cache is correct only if these
 * uniforms are changed solely through this object.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicBoolean;

public class PointShader extends BaseShader {
    protected final int pointSizeLocation;
    protected final int isPointLocation;
    private float pointSize = -1;
    private AtomicBoolean isPoint = new AtomicBoolean(false);

    public PointShader(String vs, String fs) {
        super(vs, fs);
        pointSizeLocation = GLES20.glGetUniformLocation(programId, "u_PointSize");
        isPointLocation = GLES20.glGetUniformLocation(programId, "u_IsPoint");
    }

    public void setPointSize(float size) {

        if (pointSize == -1 || pointSize != size){
            pointSize = size;
            GLES20.glUniform1f(pointSizeLocation, pointSize);
        }
    }

    /**
     * isPoint starts false, so a first setPoint(false) uploads nothing and relies on GL
     * initialising uniforms to 0 at link time.
     */
    public void setPoint(boolean point) {
        if (isPoint.get() == point){
            return;
        }
        GLES20.glUniform1f(isPointLocation, point ? 1.0f : 0.0f);
        isPoint.set(point);
    }
}
