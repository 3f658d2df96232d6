/*
 * Immutable 2D float vector with static helpers for dot product, normalization, angles and a
 * perpendicular, plus a compass-style heading.
 */
package com.midaza.gl.matrix.vector;

public class Vector2 {
    private float x;
    private float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static float dot(Vector2 v1, Vector2 v2) {
        return v1.x * v2.x + v1.y * v2.y;
    }

    /**
     * A zero-length vector gives an infinite reciprocal and NaN components.
     */
    public static Vector2 normalized(Vector2 v) {
        float reciprocalLength = (float) (1.0 / v.length());
        return new Vector2(v.x * reciprocalLength, v.y * reciprocalLength);
    }

    public static double angleBetween(Vector2 lhs, Vector2 rhs) {
        return Math.acos(Vector2.dot(lhs, rhs) / (lhs.length() * rhs.length()));
    }

    public static Vector2 perpendicular(Vector2 vector) {
        // Rotates 90 degrees clockwise: (0,1) becomes (1,0).
        return new Vector2(vector.y, -vector.x);
    }

    public static double angleBetweenDegrees(Vector2 lhs, Vector2 rhs) {
        return Math.toDegrees(angleBetween(lhs, rhs));
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public double getHeading() {
        double heading = Math.toDegrees(Math.atan2(y, x));
        // Turns the counterclockwise angle from +x into a clockwise angle from +y in [0, 360):
        // (1,0) gives 90, (0,1) gives 0, and (-1,0) gives -90, then 270.
        heading = 90 - (heading < 0 ? heading + 360 : heading);
        return heading < 0 ? heading + 360 : heading;
    }
}
