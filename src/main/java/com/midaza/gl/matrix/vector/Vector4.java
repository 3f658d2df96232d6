/*
 * Holds x, y, z and w in a fixed four-float array that can be read one value at a time or as the
 * whole array.
 */
package com.midaza.gl.matrix.vector;

/**
 * 四维向量
 */
public class Vector4 {

    /**
     * Always of length 4, and shared with callers through getValues.
     */
    private final float[] values = new float[4];

    public Vector4() {
        // The no-argument constructor makes the zero vector.
        this(0, 0, 0, 0);
    }

    public Vector4(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public float getX() {
        return values[0];
    }

    public float getY() {
        return values[1];
    }

    public float getZ() {
        return values[2];
    }

    public float getW() {
        return values[3];
    }

    /**
     * Returns the backing array, so writes to it change this vector.
     */
    public float[] getValues() {
        return values;
    }
}
