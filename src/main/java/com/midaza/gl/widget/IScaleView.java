package com.midaza.gl.widget;

/**
 * Scale bar. Implementers are Views.
 */
public interface IScaleView {
    void setMetersPerPixel(double metersPerPixel);
}
