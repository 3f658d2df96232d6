/*
 * Holds optional references to a map view and four widgets, and forwards each map update to
 * whichever widget is present; an absent widget is skipped without error. The setters only store
 * references, except setZoomView, which also wires the buttons. The button handlers read the
 * mapView field when clicked, so binding the map later still works. updateScale derives metres per
 * pixel by projecting two screen points through the bound map view.
 */
package com.midaza.gl.widget.impl;

import android.graphics.Bitmap;
import android.view.View;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;

/**
 * Default controller. Each widget may be null, and the map view may be bound before or after the
 * widgets are set.
 */
public class MapUIController implements IMapUIController {
    private MapView mapView;
    private ICompassView compassView;
    private IFloorView floorView;
    private IScaleView scaleView;
    private IZoomView zoomView;

    public MapUIController() {
    }

    @Override
    public void bindMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void updateRotate(double rotate) {
        if (compassView != null) {
            compassView.updateRotate(rotate);
        }
    }

    /**
     * World units count as metres: the scale is the world distance covered by 100 px across the
     * middle of the map.
     */
    @Override
    public void updateScale(double zoomLevel) {
        // Needs both a scale view and a bound map; if either is missing, the scale bar keeps its
        // old value.
        if (scaleView == null || mapView == null) return;
        // Samples along the horizontal middle line. Example: a height of 800 gives y = 400, so the
        // screen points are (0, 400) and (100, 400).
        float y = mapView.getHeight() / 2f;
        Coordinate a = mapView.screenCoordinate2WorldCoordinate(0, y);
        Coordinate b = mapView.screenCoordinate2WorldCoordinate(100, y);
        // A null projection leaves the scale bar showing its previous value.
        if (a == null || b == null) return;
        // Example: world points 30 apart in x and 40 apart in y give a hypot of 50, so 50 / 100 =
        // 0.5 metres per pixel.
        scaleView.setMetersPerPixel(Math.hypot(b.x - a.x, b.y - a.y) / 100d);
    }

    @Override
    public void updateCurrentFloor(String floorId) {
        if (floorView != null) {
            floorView.refresh(floorId);
        }
    }

    @Override
    public void enableCompass(boolean enable) {
        show(compassView, enable);
    }

    @Override
    public void enableFloorView(boolean enable) {
        show(floorView, enable);
    }

    @Override
    public void enableScaleView(boolean enable) {
        show(scaleView, enable);
    }

    @Override
    public void enableZoomView(boolean enable) {
        show(zoomView, enable);
    }

    /**
     * Takes Object because the four widget interfaces share no supertype. The cast throws
     * ClassCastException for a widget that is not a View. GONE also releases the widget's layout
     * space.
     */
    private static void show(Object widget, boolean enable) {
        if (widget != null) {
            ((View) widget).setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCompassImage(Bitmap image) {
        if (compassView != null) {
            compassView.setCompassImage(image);
        }
    }

    @Override
    public void setCompassView(ICompassView compassView) {
        this.compassView = compassView;
    }

    @Override
    public void setFloorView(IFloorView floorView) {
        this.floorView = floorView;
    }

    public IFloorView getFloorView() {
        return floorView;
    }

    @Override
    public void setScaleView(IScaleView scaleView) {
        this.scaleView = scaleView;
    }

    /**
     * "+" zooms in and "-" zooms out on the map view bound at click time.
     */
    @Override
    public void setZoomView(IZoomView zoomView) {
        this.zoomView = zoomView;
        // A null argument only clears the field; a zoom view set earlier keeps the listeners it
        // was given.
        if (zoomView == null) return;
        zoomView.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.zoomIn();
                }
            }
        });
        zoomView.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.zoomOut();
                }
            }
        });
    }
}
