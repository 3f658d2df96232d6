package com.midaza.gl.view.event;

/**
 * Floor change events: begin on the first frame of a drawn floor, end once its "area" layer has
 * loaded.
 */
public interface OnFloorChangeListener {
    void onFloorChangedBegin(String floorId);

    void onFloorChangedEnd(String floorId);
}
