package com.midaza.gl.widget;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;

/**
 * Keeps the map's widgets in step with the map. All calls come on the UI thread.
 */
public interface IMapUIController {
    void bindMapView(MapView mapView);

    void updateRotate(double rotate);

    void updateScale(double zoomLevel);

    void updateCurrentFloor(String floorId);

    void enableCompass(boolean enable);

    void enableFloorView(boolean enable);

    void enableScaleView(boolean enable);

    void enableZoomView(boolean enable);

    void setCompassImage(Bitmap image);

    void setCompassView(ICompassView compassView);

    void setFloorView(IFloorView floorView);

    void setScaleView(IScaleView scaleView);

    void setZoomView(IZoomView zoomView);
}
