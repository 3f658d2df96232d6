package com.midaza.gl.view;

/**
 * Gesture switches of the map view; all gestures are on by default.
 */
public class MapViewOption {
    public boolean enableMove = true;
    public boolean enableRotate = true;
    public boolean enableScale = true;
    public boolean enableSkew = true;

    public MapViewOption() {
    }
}
