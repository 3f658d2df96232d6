package com.midaza.gl.view;

/**
 * Frame rate listener of the map view.
 */
public interface FpsEvent {
    FpsEvent DEFAULT = new FpsEvent() {
    };
}
