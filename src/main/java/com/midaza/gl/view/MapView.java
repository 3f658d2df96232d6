/*
 * Exposes the map as an Android view and turns touch input into camera animations. It wraps the
 * inherited rendering, search and drawing calls in a public API, and reports camera and floor
 * changes to listeners and an optional UI controller. Touch events pass through a platform tap
 * detector and a gesture dispatcher into handler classes. Those handlers share the shoving,
 * rotating and scaling flags to keep competing gestures apart. Most layer changes run through
 * queueEvent and request a render only when the layer reports a change. requestRender also
 * refreshes overlays and schedules the fade pass for area labels.
 */
package com.midaza.gl.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.animation.ValueAnimationHolder;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.gestures.GestureDispatcher;
import com.midaza.gl.gestures.MoveTracker;
import com.midaza.gl.gestures.RotateTracker;
import com.midaza.gl.gestures.ShoveTracker;
import com.midaza.gl.render.Layer;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.overlay.OverlayController;
import com.midaza.gl.overlay.OverlayManager;
import com.midaza.gl.render.feature.FeatureLabel;
import com.midaza.gl.render.feature.OpacityRenderer;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnMoveListener;
import com.midaza.gl.gestures.event.OnRotateListener;
import com.midaza.gl.gestures.event.OnScaleListener;
import com.midaza.gl.gestures.event.OnShoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.gestures.gesture.MoveGesture;
import com.midaza.gl.gestures.gesture.RotateGesture;
import com.midaza.gl.gestures.gesture.ShoveGesture;
import com.midaza.gl.gestures.gesture.ScaleGesture;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.option.SymbolRenderRule;
import com.midaza.gl.option.SymbolRenderRuleII;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;
import com.midaza.gl.view.event.OnMapSkewChangedListener;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapView extends GlMapView {
    private ShoveTracker shoveDetector;
    private RotateTracker rotateDetector;
    private ScaleGestureDetector scaleDetector;//缩放
    private MoveTracker moveDetector;
    private GestureDetector tapDetector;//点击
    /**
     * Receives every touch event after the tap detector and passes it to the four handler objects
     * registered in initGestureDetectors, which drive pan, zoom, tilt and rotation.
     */
    private GestureDispatcher gestureHub;
    /**
     * Every gesture handler reads the enable flags of this object on each callback, so replacing
     * it through setMapViewOption takes effect on the next touch event.
     */
    private MapViewOption viewOption = new MapViewOption();
    /**
     * The listeners start as their DEFAULT instances so callbacks can be invoked without null
     * checks. The setters for single tap, map move and the three camera-change listeners restore
     * DEFAULT when passed null.
     */
    private OnSingleTapListener singleTapListener = OnSingleTapListener.DEFAULT;
    private OnDoubleTapListener doubleTapListener = OnDoubleTapListener.DEFAULT;
    private OnLongPressListener longPressListener = OnLongPressListener.DEFAULT;
    private OnMapMoveListener mapMoveListener = OnMapMoveListener.DEFAULT;
    private OnMapScaleChangedListener scaleChangedListener = OnMapScaleChangedListener.DEFAULT;
    private OnMapRotateChangedListener rotateChangedListener = OnMapRotateChangedListener.DEFAULT;
    private OnMapSkewChangedListener skewChangedListener = OnMapSkewChangedListener.DEFAULT;
    /**
     * Notified with onFloorChangedBegin from onGraphUpdated and with onFloorChangedEnd when the
     * "area" layer finishes loading.
     */
    private List<OnFloorChangeListener> floorChangeListeners = new ArrayList<>();
    /**
     * These fields hold the values last reported by onViewRefresh. Each starts at 0, so the first
     * refresh notifies only for a value other than 0.
     */
    private double lastRotate = 0.0D;//最后赋值的旋转值
    private double lastZoomLevel = 0.0D;//最后赋值的缩放等级
    private float lastSkewAngle = 0.0f;
    /**
     * Created in the constructor as an OverlayController bound to this view. onDestroy,
     * refreshOverlay and the overlay add and remove methods all use it.
     */
    private OverlayManager overlayManager = null;//覆盖物管理器

    /******************anim*****************/
    private ValueAnimator disappearAnimator;//消失动画
    /**
     * animateAreaText rebuilds both animators for each fade pass. The disappearing and appearing
     * flags, not these fields, tell whether a pass is still running.
     */
    private ValueAnimator appearAnimator;//出现动画
    /******************anim end*****************/

    /*****************ui*******************/
    private IMapUIController uiController = null;
    /*****************ui end*******************/

    public MapView(Context context) {
        // Every shorter constructor chains to the four-argument one and uses
        // MapEngine.DEFAULT_STYLE_NAME when no style key is given.
        this(MapEngine.DEFAULT_STYLE_NAME, context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(MapEngine.DEFAULT_STYLE_NAME, context, attrs);
    }

    public MapView(String styleKey, Context context) {
        this(styleKey, context, null);
    }

    public MapView(String styleKey, Context context, AttributeSet attrs) {
        super(styleKey, context, attrs);
        // The detectors are created here, so onTouchEvent can use them as soon as the view exists.
        initGestureDetectors();
        overlayManager = new OverlayController(this);
    }

    /**
     * The base view calls this on refresh. Each camera value is compared with the last one
     * reported, and listeners are notified only on a change before the new value is stored.
     * getRotate and getSkewAngle round to 4 decimals, so smaller changes fire nothing: bearings
     * 10.00001 and 10.00002 both read as 10.0.
     */
    @Override
    protected void onViewRefresh() {
        double curRotate = getRotate();
        if (lastRotate != curRotate) {
            rotateChangedListener.onMapRotateChanged(curRotate);
            if (uiController != null) {
                uiController.updateRotate(curRotate);
            }
            lastRotate = curRotate;
        }

        // The zoom level is not rounded, so any change in camera zoom notifies the scale listener
        // and the UI controller.
        double curZoomLevel = getZoomLevel();
        if (lastZoomLevel != curZoomLevel) {
            scaleChangedListener.onMapScaleChanged(curZoomLevel);
            if (uiController != null) {
                uiController.updateScale(curZoomLevel);
            }
            lastZoomLevel = curZoomLevel;
        }

        // Skew changes go only to skewChangedListener. The UI controller receives rotation and
        // zoom but not tilt.
        float curSkewAngle = getSkewAngle();
        if (lastSkewAngle != curSkewAngle) {
            skewChangedListener.onMapSkewChanged(curSkewAngle);
            lastSkewAngle = curSkewAngle;
        }
    }


    /**
     * A zero delta returns before any camera update is built. A pinch frame with scale factor 1.0
     * gives log 1 = 0 and queues no animation.
     */
    @Override
    protected void scaleBy(float deltaFactor) {
        if (deltaFactor == 0f) return;
        animateCameraGesture(CameraUpdateFactory.zoomGesture(deltaFactor));

    }

    /**
     * A move is skipped only when both axes are zero, so a pan along a single axis still animates.
     */
    @Override
    protected void panBy(float deltaX, float deltaY) {
        if (deltaX == 0f && deltaY == 0f) return;
        animateCameraGesture(CameraUpdateFactory.moveGesture(deltaX, deltaY));

    }

    @Override
    protected void onLayerLoadCompleted(String layerName) {
        super.onLayerLoadCompleted(layerName);
        if (StringUtils.isEqual("area", layerName)) {
            // The "area" layer's load marks the end of a floor change. Listeners receive the
            // floor id current at that moment.
            for (OnFloorChangeListener listener : this.floorChangeListeners) {
                listener.onFloorChangedEnd(getCurrentFloorId());
            }
        }

    }

    /**
     * The checks run in order: fileType first, then folder and file, then option validity. The
     * first failing check throws on the caller's thread and nothing is loaded. Otherwise the
     * arguments go unchanged to loadModel.
     */
    public void addModelRenderer(int id, IModelLoader.FileType fileType, String folder, String file, boolean compact, ModelRenderOption modelRenderOption) {
        if (fileType == null) throw new NullPointerException("Could not load the model.FileType is not null.");
        if (StringUtils.isEmpty(folder) || StringUtils.isEmpty(file))
            throw new NullPointerException("Could not load the model.filePath(fileName) is not null.");
        if (modelRenderOption == null || !modelRenderOption.validate())
            throw new RuntimeException("Could not load the model.ModelRenderOption center is null ? or scaleFactor <= 0 ?");

        loadModel(id, fileType, folder, file, compact, modelRenderOption);
    }

    public void addNavigationLineFeature(FeatureCollection collection) {
        addNavigationLineFeature(collection, null);
    }

    /**
     * A null collection, a null feature list or an empty list is ignored. Each feature is passed
     * to startNavigation separately with the same tint, so a collection of three lines starts
     * three navigation features. The one-argument overload passes a null tint.
     */
    public void addNavigationLineFeature(FeatureCollection collection, String tint) {
        if (collection == null
                || collection.getFeatures() == null
                || collection.getFeatures().size() == 0) return;
        for (Feature feature : collection.getFeatures()) {
            startNavigation(feature, tint);
        }
    }

    /**
     * Null is ignored. A listener added twice is stored twice and notified twice per event. The
     * list is walked with for-each over this ArrayList, so adding or removing a listener inside a
     * callback throws ConcurrentModificationException.
     */
    public void addOnFloorChangeListener(OnFloorChangeListener listener) {
        if (listener != null) {
            this.floorChangeListeners.add(listener);
        }
    }

    /**
     * Returns its argument so callers keep the concrete cell type. Null returns null without
     * touching the overlay manager.
     */
    public <T extends OverlayCell> T addOverlay(T overlayCell) {
        if (overlayCell == null) return null;

        overlayManager.add(overlayCell);
        return overlayCell;
    }

    /**
     * Uses MapEngine.ANIMATION_DURATION and no callback.
     */
    @UiThread
    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, MapEngine.ANIMATION_DURATION, null);
    }

    /**
     * Rejects a null update before any animation starts, then hands it to animateCameraTo. The
     * gesture handlers use animateCameraGesture instead.
     */
    @UiThread
    public final void animateCamera(CameraUpdate update, int durationMs, CameraAnimCallback callback) {
        if (update == null) throw new NullPointerException("CameraUpdate is not null.");
        animateCameraTo(update, durationMs, callback);
    }

    @UiThread
    public final void animateCamera(CameraUpdate update, CameraAnimCallback callback) {
        animateCamera(update, MapEngine.ANIMATION_DURATION, callback);
    }

    /**
     * scaleBy, panBy, tiltBy and rotateBy all use this path with the default duration and no
     * callback.
     */
    @UiThread
    public final void animateCameraGesture(CameraUpdate update) {
        animateCameraGesture(update, MapEngine.ANIMATION_DURATION, null);
    }

    /**
     * Follows the same null rule as animateCamera, but applies the update through
     * animateCameraWithEasing rather than animateCameraTo.
     */
    @UiThread
    public final void animateCameraGesture(CameraUpdate update, int durationMs, CameraAnimCallback callback) {
        if (update == null) throw new NullPointerException("CameraUpdate is not null.");
        animateCameraWithEasing(update, durationMs, callback);
    }

    /**
     * Marks the start of a floor change. It runs only when the current floor id is non-empty,
     * notifies every listener with onFloorChangedBegin, then resyncs the UI controller's scale,
     * rotation and floor. The matching end event comes from onLayerLoadCompleted.
     */
    @Override
    protected void onGraphUpdated() {
        super.onGraphUpdated();
        if (!StringUtils.isEmpty(getCurrentFloorId())) {
            // The id is read once, so every listener and the UI controller receive the same value.
            String currentFloorId = getCurrentFloorId();
            for (OnFloorChangeListener listener : this.floorChangeListeners) {
                listener.onFloorChangedBegin(currentFloorId);
            }
            if (this.uiController != null) {
                this.uiController.updateScale(getZoomLevel());
                this.uiController.updateRotate(getRotate());
                this.uiController.updateCurrentFloor(currentFloorId);
            }
        }
    }

    /**
     * ShoveHandler drives this at 0.6 per shove pixel. A zero delta is dropped before a camera
     * update is built.
     */
    @Override
    protected void tiltBy(float v) {
        if (v == 0f) return;
        animateCameraGesture(CameraUpdateFactory.skewAngleGesture(v));
    }

    /**
     * RotateHandler drives this with its sign-adjusted delta. A zero delta produces no animation.
     */
    @Override
    protected void rotateBy(float v) {
        if (v == 0f) return;
        animateCameraGesture(CameraUpdateFactory.rotationGesture(v));
    }


    public void changeBackgroundColor(@ColorInt int color) {
        setMapBackgroundColor(color);
    }

    public void changeBackgroundImage(@DrawableRes final int bitmapId) {
        setMapBackgroundImage(bitmapId);
    }

    public boolean checkInitCompleted() {
        return isInitCompleted();
    }

    public void clearAllNavigationLineFeature() {
        clearNavigation();
    }

    public void disableBackgroundImage() {
        hideBackgroundImage();
    }

    public void disableLogo() {
        hideLogo();
    }

    public void drawPlanarGraph(PlanarGraph planarGraph) {
        drawPlanarGraph(planarGraph, null, false);
    }

    public void drawPlanarGraph(PlanarGraph primary, PlanarGraph secondary) {
        drawPlanarGraph(primary, secondary, false);
    }

    /**
     * The shorter overloads pass a null secondary graph and reload false. All of them go through
     * updatePlanarGraphs, while loadPlanarGraph uses setPlanarGraphs.
     */
    public void drawPlanarGraph(PlanarGraph primary, PlanarGraph secondary, boolean reload) {
        this.updatePlanarGraphs(primary, secondary, reload);
    }

    public void enableBackgroundImage() {
        showBackgroundImage();
    }

    public void enableCompass(boolean enable) {
        if (this.uiController != null) {
            this.uiController.enableCompass(enable);
        }
    }

    public void enableFloorView(boolean enable) {
        if (this.uiController != null) {
            this.uiController.enableFloorView(enable);
        }
    }

    public void enableLogo() {
        showLogo();
    }

    public void enableScaleView(boolean enable) {
        if (this.uiController != null) {
            this.uiController.enableScaleView(enable);
        }
    }

    public void enableZoomView(boolean enable) {
        if (this.uiController != null) {
            this.uiController.enableZoomView(enable);
        }
    }

    public String getCurrentFloorId() {
        return getCurrentGraphFloorId();
    }

    public Coordinate getMapCenter() {
        return getCenter();
    }

    public Coordinate getMapCenterPoint() {
        return getCameraCenter();
    }

    public MapViewOption getMapViewOption() {
        return this.viewOption;
    }

    public Feature getNavigationLineFeature(int index) {
        return getNavigationFeature(index);
    }

    public int getNavigationLineSize() {
        return getNavigationFeatureCount();
    }

    public double getRotate() {
        // Rounds half up at 4 decimal places. For example, 1.23456789 becomes 1.2346.
        return new BigDecimal(getDefaultCamera().getBearing()).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Uses the same 4-decimal half-up rounding as getRotate and returns a float, so a tilt of
     * 45.000049 reads as 45.0.
     */
    public float getSkewAngle() {
        return new BigDecimal(getDefaultCamera().getTilt()).setScale(4, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * The level is the square root of the camera zoom, so camera zoom 16 gives level 4. zoomIn,
     * zoomOut and the scale listener all work on this level.
     */
    public double getZoomLevel() {
        return Math.sqrt(getCameraZoom());
    }

    public void loadPlanarGraph(PlanarGraph primary, PlanarGraph secondary) {
        setPlanarGraphs(primary, secondary);
    }

    public boolean isGraphUpdating() {
        return this.graphUpdating.get();
    }

    /**
     * Duration 0 and minZoom -1 are the values passed on to animateToBounds. The three-argument
     * form also keeps minZoom -1 and no callback.
     */
    public void moveToRect(Coordinate northWest, Coordinate southEast) {
        moveToRect(northWest, southEast, 0, -1d, null);
    }

    public void moveToRect(Coordinate northWest, Coordinate southEast, int duration) {
        moveToRect(northWest, southEast, duration, -1d, null);
    }

    public void moveToRect(Coordinate northWest, Coordinate southEast, int duration, double minZoom, CameraAnimCallback callback) {
        animateToBounds(northWest, southEast, duration, minZoom, callback);
    }

    /**
     * The base view is destroyed first, then the overlay manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        overlayManager.destroy();
    }

    /**
     * Each event goes first to the platform GestureDetector for taps and long press, then to
     * gestureHub for pan, pinch, shove and rotate. Returning true claims the whole stream. Android
     * delivers later move and up events only to a view that returned true for the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        tapDetector.onTouchEvent(e);
        gestureHub.onTouchEvent(e);
        return true;
    }

    public void refreshOverlay() {
        overlayManager.refresh();
    }

    public void removeAllGeometryRenderer() {
        clearGeometry();
    }

    public void removeAllModelRenderer() {
        removeAllModels();
    }

    public void removeAllOverlay() {
        overlayManager.clear();
    }

    public void removeAllRoadNetRenderer() {
        clearRoadNet();
    }

    public void removeGeometryRenderer(int id) {
        removeGeometry(id);
    }

    public void removeModelRenderer(int id) {
        removeModel(id);
    }

    public void removeNavigationLineById(String id) {
        removeNavigationFeature(id);
    }

    public void removeOnFloorChangeListener(OnFloorChangeListener listener) {
        // ArrayList.remove drops only the first occurrence, so a listener added twice needs two
        // calls.
        this.floorChangeListeners.remove(listener);
    }

    public void removeOverlay(OverlayCell overlayCell) {
        this.overlayManager.remove(overlayCell);
    }

    /**
     * Besides the base render request, this queues an overlay refresh through queueEvent and
     * schedules an area-label fade check defaultDuration later. Fade frames call
     * requestRenderInternal instead, so they do not schedule a further check on every frame.
     */
    @Override
    public void requestRender() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                refreshOverlay();
            }
        });
        scheduleAreaTextAnimation();
        super.requestRender();
    }

    /**
     * Runs update() on the area layer in the queued event. A render is requested only when
     * update() reports a change. Nothing happens if no area layer exists yet.
     */
    public void resetAllRendererColor() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (areaLayer == null) {
                    return;
                }
                if (areaLayer.update()) {
                    requestRender();
                }
            }
        });
    }

    /**
     * An empty id list returns before queueing. resetItemColor sits on the left of the &&, so it
     * runs for every id even after an earlier one succeeded. One render afterwards covers them
     * all.
     */
    public void resetRendererColor(@NonNull final String... rendererIds) {
        if (rendererIds.length == 0) return;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (areaLayer == null) {
                    return;
                }

                boolean visible = false;
                for (String id : rendererIds) {
                    if (areaLayer.resetItemColor(id) && !visible) {
                        visible = true;
                    }
                }
                if (visible) {
                    requestRender();
                }
            }
        });
    }

    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        return screenToMap(x, y);
    }

    /**
     * Exact key and value lookup on the current area layer only. Without an area layer the result
     * is an empty immutable list.
     */
    public List<Feature> searchFeature(@NonNull String key, @NonNull String value) {
        FeatureLayer featureLayer = getAreaLayer();
        if (featureLayer == null) {
            return Collections.emptyList();
        }
        return featureLayer.queryFeatures(key, value);
    }

    /**
     * 根据key=display 值模糊查询
     */
    public List<Feature> searchFeatureByDisplay(@NonNull String value) {
        return searchFeatureContainsVal("display", value);
    }

    /**
     * 从所有楼层查询
     */
    public List<Feature> searchFeatureByDisplayWithAllFloors(@NonNull String value) {
        return searchFeatureContainsValWithAllFloors("display", value);
    }

    public Feature searchFeatureById(@NonNull String id) {
        FeatureLayer featureLayer = getAreaLayer();
        if (featureLayer == null) {
            return null;
        }
        return featureLayer.findFeatureById(id);
    }

    /**
     * 从所有楼层查询
     */
    public List<Feature> searchFeatureByIdWithAllFloors(@NonNull String id) {
        // Adds whatever findFeatureById returns for each area layer. The list therefore has one
        // entry per layer, in getAreaLayers order. With no layers it returns an empty immutable
        // list.
        List<Feature> result = new ArrayList<>();
        List<FeatureLayer> areaLayers = getAreaLayers();
        if (areaLayers == null || areaLayers.size() == 0) {
            return Collections.emptyList();
        }

        for (FeatureLayer areaLayer : areaLayers) {
            result.add(areaLayer.findFeatureById(id));
        }
        return result;
    }


    /**
     * Pattern lookup through queryFeaturesByPattern on the current area layer.
     * searchFeatureByDisplay calls this with the key "display".
     */
    public List<Feature> searchFeatureContainsVal(@NonNull String key, @NonNull String value) {
        FeatureLayer featureLayer = getAreaLayer();
        if (featureLayer == null) {
            return Collections.emptyList();
        }
        return featureLayer.queryFeaturesByPattern(key, value);
    }

    /**
     * 从所有楼层查询
     */
    public List<Feature> searchFeatureContainsValWithAllFloors(@NonNull String key, @NonNull String value) {
        // Concatenates the pattern matches of every area layer in getAreaLayers order. With no
        // layers it returns an empty immutable list rather than the mutable result.
        List<Feature> result = new ArrayList<>();
        List<FeatureLayer> areaLayers = getAreaLayers();
        if (areaLayers == null || areaLayers.size() == 0) {
            return Collections.emptyList();
        }
        for (FeatureLayer areaLayer : areaLayers) {
            result.addAll(areaLayer.queryFeaturesByPattern(key, value));
        }
        return result;
    }

    /**
     * 从所有楼层查询
     */
    public List<Feature> searchFeatureWithAllFloors(@NonNull String key, @NonNull String value) {
        // Same traversal as the pattern variant, but each layer is queried with exact matching
        // through queryFeatures.
        List<Feature> result = new ArrayList<>();
        List<FeatureLayer> areaLayers = getAreaLayers();
        if (areaLayers == null || areaLayers.size() == 0) {
            return Collections.emptyList();
        }
        for (FeatureLayer areaLayer : areaLayers) {
            result.addAll(areaLayer.queryFeatures(key, value));
        }
        return result;
    }

    /**
     * A null point returns an empty list. When no area layer exists the method returns null.
     */
    public List<Feature> searchFeaturesByWorldCoordinate(Coordinate point) {
        if (point == null) {
            return Collections.emptyList();
        }
        FeatureLayer featureLayer = getAreaLayer();
        if (featureLayer == null) {
            return null;
        }
        return featureLayer.featuresAtPoint(point);
    }

    /**
     * 通过坐标查找路网线
     */
    public Feature searchRoadNetLineFeatureByWorldCoordinate(Coordinate point, double distance) {
        // A null point returns null before any search. The distance goes unchanged to
        // findNearestLineFeature.
        if (point == null) return null;
        return findNearestLineFeature(point, distance);
    }

    /**
     * 通过坐标查找路网点
     */
    public Feature searchRoadNetPointFeatureByWorldCoordinate(Coordinate point, double distance) {
        // A null point returns null. Otherwise findNearestPointFeature does the search within the
        // given distance.
        if (point == null) return null;
        return findNearestPointFeature(point, distance);
    }

    /**
     * Turns off tilt gestures and animates tilt to 0. Then, in a queued event, it switches the
     * area and area-line layers into frame mode and requests a render. Each layer is handled only
     * if present, so a call before the layers load changes only the camera and the option.
     */
    public void set2dMode() {
        setEnableSkew(false);
        animateCamera(CameraUpdateFactory.skewAngle(0.0d));
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer featureLayer = getAreaLayer();
                AreaLineLayer areaLineLayer = getAreaLineLayer();
                if (featureLayer != null) {
                    featureLayer.enterFrameMode();
                }

                if (areaLineLayer != null) {
                    areaLineLayer.enterFrameMode();
                }

                requestRender();
            }
        });
    }

    /**
     * Mirrors set2dMode: it re-enables tilt gestures, animates to the given angle, and takes both
     * layers out of frame mode in a queued event.
     */
    public void set3dMode(final double skewAngle) {
        setEnableSkew(true);
        animateCamera(CameraUpdateFactory.skewAngle(skewAngle));
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer featureLayer = getAreaLayer();
                AreaLineLayer areaLineLayer = getAreaLineLayer();
                if (featureLayer != null) {
                    featureLayer.exitFrameMode();
                }

                if (areaLineLayer != null) {
                    areaLineLayer.exitFrameMode();
                }
                requestRender();
            }
        });
    }

    public void setCompassImage(Bitmap image) {
        if (this.uiController != null) {
            this.uiController.setCompassImage(image);
        }
    }

    public void setCompassView(ICompassView compassView) {
        if (this.uiController != null) {
            this.uiController.setCompassView(compassView);
        }
    }

    /**
     * Only stores the angle in the base field; the camera is not moved here.
     */
    public void setDefaultSkewAngle(float angle) {
        this.defaultSkewAngle = angle;
    }

    /**
     * MoveHandler reads this flag on every move callback. Disabling it stops panning and the begin
     * and end callbacks of mapMoveListener from the next event.
     */
    public void setEnableMove(boolean enable) {
        if (getMapViewOption() != null) {
            getMapViewOption().enableMove = enable;
        }
    }

    /**
     * RotateHandler reads this on each begin and update event. Rotations already under way stop at
     * the next update.
     */
    public void setEnableRotate(boolean enable) {
        if (getMapViewOption() != null) {
            getMapViewOption().enableRotate = enable;
        }
    }

    /**
     * Both scale handlers check this before changing zoom or setting the scaling flag.
     */
    public void setEnableScale(boolean enable) {
        if (getMapViewOption() != null) {
            getMapViewOption().enableScale = enable;
        }
    }

    /**
     * ShoveHandler checks this. set2dMode and set3dMode also write it.
     */
    public void setEnableSkew(boolean enable) {
        if (getMapViewOption() != null) {
            getMapViewOption().enableSkew = enable;
        }
    }

    public void setFPSEvent(FpsEvent event) {
        setFpsEvent(event);
    }

    public void setFloorView(IFloorView floorView) {
        if (this.uiController != null) {
            this.uiController.setFloorView(floorView);
        }
    }

    public void setInitEvent(OnInitEvent initEvent) {
        setOnInitListener(initEvent);
    }

    public void setLayerVisibility(@NonNull String layerName, @NonNull boolean isShow) {
        setLayerVisible(layerName, isShow);
    }

    /**
     * Zero or negative values fall back to MapEngine.DEFAULT_MAP_LIMIT_RATIO. For example, -1
     * stores the default and 2.5 is kept.
     */
    public void setLimitRatio(float limitRatio) {
        this.limitRatio = ((limitRatio <= 0.0f) ? MapEngine.DEFAULT_MAP_LIMIT_RATIO : limitRatio);
    }

    public void setLogoPosition(float x, float y) {
        this.setOverlayPosition(x, y);
    }

    public void setMapBounds(Coordinate topLeft, Coordinate bottomRight) {
        setCameraBounds(new CameraBounds(topLeft, bottomRight));
    }

    /**
     * Binds the controller to this view at once. From then on, onViewRefresh and onGraphUpdated
     * push rotation, zoom and floor to it, and the enable and set view methods forward to it.
     * Those forwarding methods do nothing while no controller is set.
     */
    public void setMapUIController(IMapUIController uiController) {
        this.uiController = uiController;
        this.uiController.bindMapView(this);
    }

    /**
     * Gesture handlers read their enable flags from the new object on their next callback.
     */
    public void setMapViewOption(@NonNull MapViewOption option) {
        this.viewOption = option;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    /**
     * Null restores DEFAULT, so MoveHandler can call the listener unconditionally.
     */
    public void setOnMapMoveListener(OnMapMoveListener mapMoveListener) {
        this.mapMoveListener = ((mapMoveListener == null) ? OnMapMoveListener.DEFAULT : mapMoveListener);
    }

    public void setOnMapRotateChangedListener(OnMapRotateChangedListener rotateChangedListener) {
        this.rotateChangedListener = ((rotateChangedListener == null) ? OnMapRotateChangedListener.DEFAULT : rotateChangedListener);
    }

    public void setOnMapScaleChangedListener(OnMapScaleChangedListener scaleChangedListener) {
        this.scaleChangedListener = ((scaleChangedListener == null) ? OnMapScaleChangedListener.DEFAULT : scaleChangedListener);
    }

    public void setOnMapSkewChangedListener(OnMapSkewChangedListener skewChangedListener) {
        this.skewChangedListener = ((skewChangedListener == null) ? OnMapSkewChangedListener.DEFAULT : skewChangedListener);
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = ((singleTapListener == null) ? OnSingleTapListener.DEFAULT : singleTapListener);
    }

    /**
     * Throws on null; otherwise hands the container to the overlay manager.
     */
    public void setOverlayContainer(ViewGroup container) {
        if (container == null) {
            throw new NullPointerException("container is null.");
        }
        overlayManager.setContainer(container);
    }

    public void setScaleView(IScaleView scaleView) {
        if (this.uiController != null) {
            this.uiController.setScaleView(scaleView);
        }
    }

    public void setZoomView(IZoomView zoomView) {
        if (this.uiController != null) {
            this.uiController.setZoomView(zoomView);
        }
    }

    public void submitCircleRenderer(int id, Coordinate center, double radius, @ColorInt int color, float width) {
        addCircleMarker(id, center, radius, color, width);
    }

    public void submitFillCircleRenderer(int id, Coordinate coordinate, double radius, @ColorInt int fillColor, @ColorInt int strokeColor, float width) {
        addCircleMarkerWithStroke(id, coordinate, radius, fillColor, strokeColor, width);
    }

    public void submitFillPolygonRenderer(int id, Coordinate[] coordinates, @ColorInt int fillColor, @ColorInt int strokeColor, float width) {
        addPolylineWithBorder(id, coordinates, fillColor, strokeColor, width);
    }

    public void submitPolygonRenderer(int id, Coordinate[] coordinates, @ColorInt int color, float width) {
        addPolyline(id, coordinates, color, width);
    }

    /**
     * A null collection, a null feature list or an empty list is ignored. The stroke color and
     * width go unchanged to addRoadNetFeatures.
     */
    public void submitRoadNetRenderer(FeatureCollection collection, int colorStroke, float width) {
        if (collection == null
                || collection.getFeatures() == null
                || collection.getFeatures().size() == 0) return;
        addRoadNetFeatures(collection, colorStroke, width);
    }

    /**
     * Validation runs on the caller's thread and throws before anything is queued. In the queued
     * event the rule applies only to a LabelLayer; a missing layer or another type is ignored.
     * Each label's feature values are gathered in property-name order, so names [a, b] give [value
     * of a, value of b]. The result of visibility enables or disables the label, and one render
     * follows all labels.
     */
    public void submitSymbolRenderRule(final SymbolRenderRule rule) {
        if (rule == null) throw new NullPointerException("SymbolRenderRule is NonNull");
        if (StringUtils.isEmpty(rule.getLayerName()))
            throw new NullPointerException("SymbolRenderRule.LayerName is NonNull");
        if (rule.getPropertyName() == null || rule.getPropertyName().length == 0)
            throw new NullPointerException("SymbolRenderRule.PropertyName is NonNull");

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer mapLayer = getLayer(rule.getLayerName());
                if (mapLayer != null && mapLayer instanceof LabelLayer) {
                    LabelLayer labelLayer = (LabelLayer) mapLayer;
                    List<FeatureLabel> labels = labelLayer.getLabels();
                    if (labels == null || labels.size() == 0) return;
                    String[] propertyNames = rule.getPropertyName();
                    int propertyCount = propertyNames.length;
                    for (FeatureLabel label : labels) {
                        Feature feature = label.getFeature();
                        String[] values = new String[propertyCount];
                        for (int valueIndex = 0; valueIndex < propertyCount; valueIndex++) {
                            values[valueIndex] = feature.getStringProperty(propertyNames[valueIndex]);
                        }
                        label.setEnabled(rule.visibility(values));
                    }
                    requestRender();
                }
            }
        });

    }

    /**
     * Same flow as the SymbolRenderRule overload, except that isAlwaysRender decides whether each
     * label is pinned. Label enablement is left unchanged.
     */
    public void submitSymbolRenderRule(final SymbolRenderRuleII rule) {
        if (rule == null) throw new NullPointerException("SymbolRenderRule is NonNull");
        if (StringUtils.isEmpty(rule.getLayerName()))
            throw new NullPointerException("SymbolRenderRule.LayerName is NonNull");
        if (rule.getPropertyName() == null || rule.getPropertyName().length == 0)
            throw new NullPointerException("SymbolRenderRule.PropertyName is NonNull");

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer mapLayer = getLayer(rule.getLayerName());
                if (mapLayer != null && mapLayer instanceof LabelLayer) {
                    LabelLayer labelLayer = (LabelLayer) mapLayer;
                    List<FeatureLabel> labels = labelLayer.getLabels();
                    if (labels == null || labels.size() == 0) return;
                    String[] propertyNames = rule.getPropertyName();
                    int propertyCount = propertyNames.length;
                    for (FeatureLabel label : labels) {
                        Feature feature = label.getFeature();
                        String[] values = new String[propertyCount];
                        for (int valueIndex = 0; valueIndex < propertyCount; valueIndex++) {
                            values[valueIndex] = feature.getStringProperty(propertyNames[valueIndex]);
                        }
                        boolean pending = rule.isAlwaysRender(values);
                        label.setPinned(pending);
                    }
                    requestRender();
                }
            }
        });
    }

    public void updateModelRendererOption(int id, ModelRenderOption option) {
        updateModelOption(id, option);
    }

    /**
     * Applies one color to all given ids in a single setColorByIds call. An empty id list returns
     * before queueing.
     */
    public void updateRendererColor(@ColorInt final int color, @NonNull final String... itemIds) {
        if (itemIds.length == 0) return;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (areaLayer == null) return;
                boolean changed = areaLayer.setColorByIds(color,itemIds);
                if (changed) {
                    requestRender();
                }
            }
        });
    }

    /**
     * Single-id overload with no empty check; the id goes straight to setColorById in the queued
     * event.
     */
    public void updateRendererColor(@NonNull final String itemId, @ColorInt final int color) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (areaLayer == null) return;
                boolean changed = areaLayer.setColorById(itemId, color);
                if (changed) {
                    requestRender();
                }
            }
        });

    }

    /**
     * Each map entry pairs an item id with its color. A null or empty map returns before queueing.
     */
    public void updateRendererColor(final HashMap<String, Integer> colors) {
        if (colors == null || colors.size() == 0) return;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (areaLayer == null) return;
                boolean changed = areaLayer.setColors(colors);
                if (changed) {
                    requestRender();
                }
            }
        });
    }

    public void updateRendererText(final String layerName, final String labelId, final String text) {
        // An empty label id is ignored. The text itself is passed through unchecked.
        if (StringUtils.isEmpty(labelId)) return;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer mapLayer = getLayer(layerName);
                if (mapLayer == null || !(mapLayer instanceof LabelLayer)) return;
                LabelLayer labelLayer = (LabelLayer) mapLayer;
                boolean changed = labelLayer.setLabelText(labelId, text);
                if (changed) {
                    requestRender();
                }
            }
        });
    }

    /**
     * setLabelText runs for every entry before changed is tested, so all texts are applied and one
     * render covers them. A null or empty map returns before queueing.
     */
    public void updateRendererText(final String layerName, final Map<String, String> texts) {
        if (texts == null || texts.size() == 0) return;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer mapLayer = getLayer(layerName);
                if (mapLayer == null || !(mapLayer instanceof LabelLayer)) return;
                LabelLayer labelLayer = (LabelLayer) mapLayer;
                Iterator iterator = texts.entrySet().iterator();
                boolean changed = false;
                while (iterator.hasNext()) {
                    Map.Entry item = (Map.Entry) iterator.next();
                    boolean labelChanged = labelLayer.setLabelText((String) item.getKey(), (String) item.getValue());
                    if (!changed && labelChanged) {
                        changed = true;
                    }
                }
                if (changed) {
                    requestRender();
                }
            }
        });

    }

    /**
     * Passes textSize to updateLevel on a LabelLayer and renders only when the layer reports a
     * change. Other layer types are ignored.
     */
    public void updateRenderersTextsize(final String layerName, final int textSize) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer mapLayer = getLayer(layerName);
                if (mapLayer == null || !(mapLayer instanceof LabelLayer)) return;
                LabelLayer labelLayer = (LabelLayer) mapLayer;
                boolean changed = labelLayer.updateLevel(textSize);
                if (changed) {
                    requestRender();
                }
            }
        });
    }

    public void updateRoadNetRendererColor(String propertyName, Object value, int color) {
        setRoadNetColor(propertyName, value, color);
    }

    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate coordinate) {
        return mapToScreen(coordinate);
    }

    /**
     * The step is 1.0 when MapEngine.isLargeSize() is true and 0.5 otherwise, and the result is
     * never below 0.3. For example, level 0.6 with the 0.5 step gives max(0.1, 0.3) = 0.3.
     */
    public void zoomIn() {
        animateCamera(
                CameraUpdateFactory.zoom(Math.max(MapEngine.isLargeSize() ? getZoomLevel() - 1.0d : getZoomLevel() - 0.5d, MapEngine.MINIMUM_ZOOM_LEVEL)));
    }

    /**
     * Raises the level by 1.0 on large-size engines or by 0.5 otherwise, capped at
     * MapEngine.MAXIMUM_ZOOM_LEVEL. For example, level 4.0 with the 0.5 step gives 4.5 when that
     * is within the cap.
     */
    public void zoomOut() {
        animateCamera(CameraUpdateFactory.zoom(Math.min(MapEngine.isLargeSize() ? getZoomLevel() + 1.0d : getZoomLevel() + 0.5d, MapEngine.MAXIMUM_ZOOM_LEVEL)));
    }


    /**
     * Registers handler objects on gestureHub for scale, shove, move and rotate, and builds the
     * platform tap detector. The tap callbacks read the listener fields at call time, so setters
     * called later take effect without registering again.
     */
    private void initGestureDetectors() {
        gestureHub = new GestureDispatcher(getContext());
        gestureHub.addOnScaleListener(new ScaleHandler());
        gestureHub.addOnShoveListener(new ShoveHandler());
        gestureHub.addOnMoveListener(new MoveHandler());
        gestureHub.addOnRotateListener(new RotateHandler());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureHandler());
        rotateDetector = new RotateTracker(getContext(), new RotateTrackerHandler());
        shoveDetector = new ShoveTracker(getContext(), new ShoveTrackerHandler());
        moveDetector = new MoveTracker(getContext(), new MoveTrackerHandler());
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Forwards the press position in view pixel coordinates, which
                // screenCoordinate2WorldCoordinate can turn into a map coordinate.
                longPressListener.onLongPress(e.getX(), e.getY());
            }
        });
        tapDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                singleTapListener.onSingleTap(e.getX(), e.getY());
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The double-tap listener returns true to claim the tap. Otherwise the view zooms
                // one step through zoomIn.
                if (!doubleTapListener.onDoubleTap(e.getX(), e.getY())) {
                    zoomIn();
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }


    /*************anim*****************/
    private void scheduleAreaTextAnimation() {
        // Runs on mainHandler after defaultDuration. It starts no new fade pass while either flag
        // from the previous pass is still set.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (disappearing || appearing)
                    return;
                animateAreaText();
            }
        }, defaultDuration);
    }

    /**
     * Finds labels on the "areaText" layer that need fading: placed labels still fully transparent
     * fade in, and unplaced labels still fully opaque fade out. Labels at other opacities, or not
     * implementing OpacityRenderer, are left alone. Returns false when the layer is missing, has
     * no labels or has nothing to fade; otherwise both animators start and it returns true.
     */
    private boolean animateAreaText() {

        if (disappearAnimator == null) {
            disappearAnimator = new ValueAnimator();
        }

        if (appearAnimator == null) {
            appearAnimator = new ValueAnimator();
        }

        LabelLayer areaTextLayer = (LabelLayer) getLayer("areaText");
        if (areaTextLayer == null)
            return false;

        final List<FeatureLabel> fadeOutChilds = new ArrayList<>();
        final List<FeatureLabel> fadeInChilds = new ArrayList<>();

        List<FeatureLabel> childs = areaTextLayer.getLabels();
        if (childs != null && !childs.isEmpty()) {

            for (FeatureLabel item : childs) {
                if (item instanceof OpacityRenderer) {
                    if (item.isPlaced() && item.getOpacity() == 0.0f) {
                        fadeInChilds.add(item);
                    } else if (!item.isPlaced() && item.getOpacity() == 1.0f) {
                        fadeOutChilds.add(item);
                    }
                }
            }

            if (fadeInChilds.size() == 0 && fadeOutChilds.size() == 0)
                return false;

            // Both flags are set even if one list is empty, because both animators always run.
            // Each animator clears only its own flag.
            appearing = true;
            disappearing = true;

            appearAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            appearAnimator.setDuration(defaultDuration);

            final ValueAnimationHolder appearHolder = new ValueAnimationHolder(null, appearAnimator, "AppearAnimator");
            appearHolder.getAnimator().addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // A fraction of 0 is skipped, so a pass does no work on its first frame.
                    // Fractions above 1 are ignored too.
                    if (animation.getAnimatedFraction() == 0.0 || animation.getAnimatedFraction() > 1.0) {
                        return;
                    }
                    // The holder applies the fraction to the fade-in labels, and a render is
                    // queued only when it reports a change. The render uses requestRenderInternal,
                    // so no extra fade check is scheduled per frame.
                    if (appearHolder.dispatchAnimatedValue(animation.getAnimatedFraction(), fadeInChilds)) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                requestRenderInternal();
                            }
                        });
                        // Clearing the flag on the final frame lets the next scheduled check start
                        // a new pass.
                        if (animation.getAnimatedFraction() == 1.0f) {
                            appearing = false;
                        }
                    }
                }
            });
            appearHolder.getAnimator().start();

            // The listener passes getAnimatedFraction, which rises from 0 to 1 whatever the float
            // range. The holder therefore decides how that fraction maps to opacity for the
            // fade-out labels.
            disappearAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            disappearAnimator.setDuration(defaultDuration);

            final ValueAnimationHolder disappearHolder = new ValueAnimationHolder(null, disappearAnimator, "DisappearAnimator");
            disappearHolder.getAnimator().addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() == 0.0 || animation.getAnimatedFraction() > 1.0) {
                        return;
                    }
                    if (disappearHolder.dispatchAnimatedValue(animation.getAnimatedFraction(), fadeOutChilds)) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                requestRenderInternal();
                            }
                        });
                        if (animation.getAnimatedFraction() == 1.0f) {
                            disappearing = false;
                        }
                    }
                }
            });
            disappearHolder.getAnimator().start();
            return true;
        }
        return false;
    }

    /**
     * Base render only, with no overlay refresh and no fade scheduling.
     */
    private void requestRenderInternal() {
        super.requestRender();
    }

    /*************anim end*****************/


    /***************touch listener***************/

    private class RotateTrackerHandler implements RotateTracker.RotateCallback {

    }

    /**
     * A shove tilts by 0.6 per pixel, so a 10 pixel shove tilts by 6. shoving stays true during
     * the gesture and for 300 ms after it ends. ScaleHandler, MoveHandler and RotateHandler ignore
     * events while it is set.
     */
    private class ShoveHandler implements OnShoveListener {

        @Override
        public void onShove(@NonNull ShoveGesture detector) {
            if (!viewOption.enableSkew)
                return;
            double angle = detector.getDeltaPixels() * 0.6f;
            tiltBy((float) angle);
            shoving = true;
        }

        @Override
        public void onShoveBegin(@NonNull ShoveGesture detector) {
            if (!viewOption.enableSkew)
                return;
            shoving = true;
        }

        @Override
        public void onShoveEnd(@NonNull ShoveGesture detector) {
            // The flag is cleared 300 ms after the end rather than at once, so move, scale and
            // rotate events in that window are still ignored.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    shoving = false;
                }
            }, 300);
        }
    }

    /**
     * Converts the multiplicative scale factor into an additive zoom delta with a logarithm, then
     * multiplies it by 1.3. A factor of 1 gives 0, which scaleBy drops, and a factor below 1 gives
     * a negative delta. Ignored while a shove or rotation is active.
     */
    private class ScaleHandler implements OnScaleListener {
        @Override
        public void onScale(@NonNull ScaleGesture detector) {
            if (!viewOption.enableScale || shoving || rotating)
                return;
            scaleBy((float) (Math.log(detector.getScaleFactor()) / Math.log(1.5707963267948966D)) * 1.3f);
        }

        @Override
        public void onScaleBegin(@NonNull ScaleGesture detector) {
            if (!viewOption.enableScale || shoving || rotating)
                return;
            scaling = true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGesture detector) {
            // scaling stays true for 300 ms after the pinch ends, and MoveHandler ignores moves
            // during that time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaling = false;
                }
            }, 300);
        }
    }

    /**
     * Gesture distances are negated before panBy. A frame whose delta exceeds 300 pixels on either
     * axis is dropped, so distances (20, -310) give deltas (-20, 310) and no pan, while (20, -15)
     * pans by (-20, 15).
     */
    private class MoveHandler implements OnMoveListener {
        @Override
        public void onMove(@NonNull MoveGesture detector) {
            if (!viewOption.enableMove || shoving || rotating || scaling)
                return;
            float deltaX = -1 * detector.getDistanceX();
            float deltaY = -1 * detector.getDistanceY();
            if (Math.abs(deltaX) > 300f || Math.abs(deltaY) > 300f)
                return;
            panBy(deltaX, deltaY);
        }

        @Override
        public void onMoveBegin(@NonNull MoveGesture detector) {
            if (!viewOption.enableMove || shoving || rotating || scaling)
                return;
            mapMoveListener.onMoveBegin();

        }

        @Override
        public void onMoveEnd(@NonNull MoveGesture detector) {
            // The end callback checks only enableMove. mapMoveListener can therefore get onMoveEnd
            // even when another gesture suppressed its onMoveBegin.
            if (!viewOption.enableMove)
                return;
            mapMoveListener.onMoveEnd();
        }
    }

    private class ShoveTrackerHandler implements ShoveTracker.ShoveCallback {

    }

    private class RotateHandler implements OnRotateListener {
        @Override
        public void onRotate(@NonNull RotateGesture detector) {
            if (!viewOption.enableRotate || shoving)
                return;
            float delta = detector.getRotationDelta();
            if (delta > 180f) delta = 360f - delta;
            if (delta < -180f) delta += 360f;
            // A positive delta is reversed and scaled by 0.8, while a negative one is only
            // reversed, so 10 becomes -8 and -10 becomes 10. Only shoving blocks rotation; scaling
            // does not.
            rotateBy(delta > 0 ? delta * -0.8f : -delta);
            rotating = true;
        }

        @Override
        public void onRotateBegin(@NonNull RotateGesture detector) {
            if (!viewOption.enableRotate || shoving)
                return;
            rotating = true;
        }

        @Override
        public void onRotateEnd(@NonNull RotateGesture detector) {
            // rotating stays true for 300 ms after the end, which keeps ScaleHandler and
            // MoveHandler idle during that time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotating = false;
                }
            }, 300);
        }
    }


    /**
     * Gesture lock flags shared by the handlers. Each is set on its gesture's begin or update and
     * cleared 300 ms after the end through View.postDelayed, which runs on the UI thread.
     */
    private boolean shoving = false;
    private boolean rotating = false;
    private boolean scaling = false;
    /**
     * animateAreaText sets both flags together and each animator clears its own.
     * scheduleAreaTextAnimation skips a pass while either is true.
     */
    private boolean disappearing = false;//文字标注消失中
    private boolean appearing = false;//文字标注出现中


    private class MoveTrackerHandler implements MoveTracker.MoveCallback {

    }

    /**
     * Platform ScaleGestureDetector variant: it uses the same logarithmic delta without the 1.3
     * factor, and only shoving blocks it. Returning false from onScaleBegin makes the detector
     * ignore the rest of that gesture. Returning true from onScale makes it measure the next
     * factor from the current span.
     */
    private class ScaleGestureHandler implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!viewOption.enableScale || shoving)
                return false;
            float r = (float) (Math.log(detector.getScaleFactor()) / Math.log(1.5707963267948966D));
            scaleBy(r);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!viewOption.enableScale || shoving)
                return false;
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaling = false;
                }
            }, 300);
        }
    }

    /************touch event**********************/


}
