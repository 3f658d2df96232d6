/*
 * Three-component float vector backed by a fixed float[3]; getValues returns that array itself, so
 * callers and GL code read and write the live values. The static helpers return new vectors, while
 * set and normalize change this one.
 */
package com.midaza.gl.matrix.vector;

import android.annotation.SuppressLint;

/**
 * 三维向量
 */
public class Vector3 {

    private final float[] values = new float[3];

    public Vector3() {
        this(0, 0, 0);
    }

    public Vector3(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public static Vector3 fromAngle(double angle) {
        // The angle is in degrees, measured counterclockwise from +y: 0 gives (0,1,0) and 90 gives
        // (-1,0,0).
        return new Vector3((float) -Math.sin(Math.toRadians(angle)), (float) Math.cos(Math.toRadians(angle)), 0);
    }

    public static Vector3 normalized(Vector3 vector) {
        // A zero-length input gives NaN components, and normalize behaves the same way.
        float lengthReciprocal = (float) (1.0 / vector.length());
        return new Vector3(
                vector.values[0] * lengthReciprocal,
                vector.values[1] * lengthReciprocal,
                vector.values[2] * lengthReciprocal);
    }

    public static Vector3 subtract(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.getX() - rhs.getX(), lhs.getY() - rhs.getY(), lhs.getZ() - rhs.getZ());
    }

    public static float dot(Vector3 lhs, Vector3 rhs) {
        return lhs.values[0] * rhs.values[0] + lhs.values[1] * rhs.values[1] + lhs.values[2] * rhs.values[2];
    }

    //求叉积
    public static Vector3 cross(Vector3 lhs, Vector3 rhs) {
        // Right-handed: (1,0,0) × (0,1,0) gives (0,0,1), and swapping the arguments flips the
        // sign.
        return new Vector3(
                lhs.values[1] * rhs.values[2] - lhs.values[2] * rhs.values[1],
                lhs.values[2] * rhs.values[0] - lhs.values[0] * rhs.values[2],
                lhs.values[0] * rhs.values[1] - lhs.values[1] * rhs.values[0]);
    }

    public float getX() {
        return values[0];
    }

    public void set(float x, float y, float z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    public float getY() {
        return values[1];
    }

    public float getZ() {
        return values[2];
    }

    public void normalize() {
        float lengthReciprocal = (float) (1.0 / length());
        values[0] *= lengthReciprocal;
        values[1] *= lengthReciprocal;
        values[2] *= lengthReciprocal;
    }

    public float[] getValues() {
        return values;
    }

    //求长度
    public double length() {
        return Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }

    @SuppressLint("DefaultLocale")
    public String toString() {
        // Formats with the default locale, so the decimal separator may be a comma; each value
        // gets six decimals, e.g. (1.000000,0.000000,0.000000).
        return String.format("(%f,%f,%f)", values[0], values[1], values[2]);
    }
}
