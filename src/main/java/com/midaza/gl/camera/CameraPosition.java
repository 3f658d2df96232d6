/*
 * An immutable camera state in one of two forms. The absolute form carries a target coordinate
 * with zoom, skew angle and bearing. The gesture form carries screen offsets x and y with a null
 * target. The nested Builder copies every value out of a CameraUpdateFactory.CameraUpdateImpl, and
 * its two build methods choose which constructor, and so which form, is produced. Equality and
 * hashing ignore x and y.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

/**
 * 镜头
 */
public class CameraPosition {

    public final Coordinate target;
    public final double bearing;
    public final double zoom;
    public final double skewAngle;
    public final float x;
    public final float y;

    /**
     * Gesture form: target stays null, so equals compares two gesture positions only by zoom, skew
     * angle and bearing.
     */
    CameraPosition(float x, float y, double zoom, double skewAngle, double bearing) {
        this.x = x;
        this.y = y;
        this.bearing = bearing;
        this.skewAngle = skewAngle;
        this.zoom = zoom;
        target = null;
    }

    /**
     * Target form: x and y are fixed at zero.
     */
    CameraPosition(Coordinate target, double zoom, double skewAngle, double bearing) {
        this.x = 0f;
        this.y = 0f;
        this.target = target;
        this.bearing = bearing;
        this.skewAngle = skewAngle;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraPosition that = (CameraPosition) o;

        //noinspection SimplifiableIfStatement
        if (target != null ? !target.equals(that.target) : that.target != null) return false;
        if (zoom != that.zoom) return false;
        if (skewAngle != that.skewAngle) return false;

        return bearing == that.bearing;

    }

    @Override
    public int hashCode() {
        // Only the target feeds the hash, which stays consistent with equals because equal
        // positions have equal targets; every null-target position hashes to 31 (0 + 31).
        int result = target != null ? target.hashCode() : 0;
        return 31 + result;
    }

    /**
     * Builder for createing {@link CameraPosition} objects.
     */
    public static final class Builder {

        private Coordinate target = null;
        /**
         * -1 is what the factory passes for an unset bearing, zoom or skew angle, so a builder
         * given no update yields the same unset values.
         */
        private double bearing = -1;
        private double zoom = -1;
        private double skewAngle = -1;
        private float x = 0;
        private float y = 0;

        /**
         * Creates a builder from the given camera update; without one the defaults stay.
         */
        public Builder(CameraUpdateFactory.CameraUpdateImpl cameraUpdate) {
            if (cameraUpdate != null) {
                x = cameraUpdate.getX();
                y = cameraUpdate.getY();
                bearing = cameraUpdate.getBearing();
                target = cameraUpdate.getTarget();
                skewAngle = cameraUpdate.getSkewAngle();
                zoom = cameraUpdate.getZoom();
            }
        }

        /**
         * Drops the builder's x and y, so the result always has zero offsets.
         */
        public CameraPosition buildTargetPosition() {
            return new CameraPosition(target, zoom, skewAngle, bearing);
        }

        /**
         * Drops the target, so the result's target is always null even if the update had one.
         */
        public CameraPosition buildGesturePosition() {
            return new CameraPosition(x, y, zoom, skewAngle, bearing);
        }

    }
}
