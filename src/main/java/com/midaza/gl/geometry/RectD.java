/*
 * Holds a rectangle as four public, mutable double edges with value semantics: two instances are
 * equal when all four edges compare equal with ==, and the hash is built from the bit patterns of
 * those same four fields.
 */
package com.midaza.gl.geometry;

/**
 * Encapsulate a rectangle defined by four double coordinates
 */

public class RectD {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // getClass is compared instead of using instanceof, so an instance of a subclass never
        // equals a plain RectD.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final RectD other = (RectD) obj;
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
    }

    @Override
    public int hashCode() {
        // Each double's 64 bits are folded to 32 by XORing the high half into the low half, then
        // mixed into the running result times 31, in the order left, top, right, bottom.
        long l = Double.doubleToLongBits(left);
        int result = (int) (l ^ (l >>> 32));

        l = Double.doubleToLongBits(top);
        result = 31 * result + (int) (l ^ (l >>> 32));

        l = Double.doubleToLongBits(right);
        result = 31 * result + (int) (l ^ (l >>> 32));

        l = Double.doubleToLongBits(bottom);
        result = 31 * result + (int) (l ^ (l >>> 32));

        return result;
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
