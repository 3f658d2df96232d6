package com.midaza.gl.overlay;

/**
 * Keeps overlay cells positioned over the map, inside a container of type T.
 */
public interface OverlayManager<T> {
    int add(OverlayCell cell);

    int remove(OverlayCell cell);

    int clear();

    void refresh();

    void setContainer(T container);

    void destroy();
}
