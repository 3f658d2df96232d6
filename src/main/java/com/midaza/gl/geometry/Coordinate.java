/*
 * Mutable x, y, z point with value equality, convertible to a JTS coordinate.
 */
package com.midaza.gl.geometry;

/**
 * A world point of the map.
 */
public class Coordinate {

    public double x;
    public double y;
    /**
     * z stays 0 when only x and y are given.
     */
    public double z;

    public Coordinate() {
    }

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies all three values, so later changes to either point leave the other alone.
     */
    public Coordinate(Coordinate coordinate) {
        this(coordinate.x, coordinate.y, coordinate.z);
    }

    public com.vividsolutions.jts.geom.Coordinate toJTSCoordinate() {
        // The JTS coordinate gets z 0, not NaN, when z was never set.
        return new com.vividsolutions.jts.geom.Coordinate(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinate)) return false;
        Coordinate that = (Coordinate) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hashCode.
        return Double.compare(that.x, x) == 0
                && Double.compare(that.y, y) == 0
                && Double.compare(that.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(x);
        // Folds each 64-bit pattern to 32 bits by XOR of its halves, as Double.hashCode does, then
        // combines the three with 31.
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(y);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(z);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }
}
