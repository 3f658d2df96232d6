package com.midaza.gl.overlay;

import com.midaza.gl.geometry.Coordinate;

/**
 * A view placed over the map at a world point on one floor. Implementers are Views.
 */
public interface OverlayCell {
    String getFloorId();

    Coordinate getGeoCoordinate();

    /**
     * Places the view at the point's screen position {x, y}; called on the UI thread.
     */
    void position(double[] screenXY);
}
