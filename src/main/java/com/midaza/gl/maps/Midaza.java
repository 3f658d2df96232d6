/*
 * Builds an indoor map widget as a FrameLayout that stacks three children: a MapView, a
 * RelativeLayout for overlays, and a RelativeLayout holding compass, floor, scale and zoom
 * widgets. Most public methods forward to the MapView after a null check. Loading a building runs
 * loadMap, then switchToFloor, then loadFloorPlanarGraph, which can fetch an F00 origin graph,
 * then requestAndLoadGraph. After the first floor is drawn, the other floors are loaded in the
 * background. A lazily created navigation manager and location marker share the position and
 * azimuth fields, and the manager's listeners move the camera and the marker. loadMap only works
 * once the map has finished initializing, which OnMapReadyListener reports.
 */
package com.midaza.gl.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.util.BitmapDecoder;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnReloadStyleListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.INavigateManager;
import com.midaza.gl.navigation.NavigateFactory;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.option.SymbolRenderRule;
import com.midaza.gl.option.SymbolRenderRuleII;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.view.FpsEvent;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.MapViewOption;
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
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.MapUIController;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PalMap封装类
 */
public class Midaza extends FrameLayout {
    /**
     * Floors of the building from the last successful loadMap response. It starts as an immutable
     * empty list, so reloadOtherFloors can iterate before any building is loaded.
     */
    private List<FloorDataModel> floorDataModels = Collections.emptyList();
    /**
     * Only initMapView assigns this, in the constructor, before the child containers and the UI
     * controller are handed to it.
     */
    private MapView mapView;
    /**
     * Holds the four default widgets; setupFloorView reads the floor view back from it to fill in
     * the floor list.
     */
    private MapUIController uiController;
    /**
     * FrameLayout draws children in the order they are added: the map first, then this overlay
     * container, then uiContainer, so the widgets sit above the overlays.
     */
    private RelativeLayout overlayContainer;
    private RelativeLayout uiContainer;

    /**
     * Default widgets built in createControlViews. They are cast to View when added to
     * uiContainer, so each implementation must be a View.
     */
    private ICompassView compassView;
    private IFloorView floorView;
    private IScaleView scaleView;
    private IZoomView zoomView;

    /**
     * Created on first use by getLocationMarker. removeLocationMarker sets it back to null, and
     * the next call then builds a fresh marker.
     */
    private SimpleLocationMarker locationMarker;
    /**
     * Created on first use by getNavigateManager, which registers the two cached listeners below.
     * onDestroy destroys it only if it was created.
     */
    private INavigateManager navigateManager;

    /**
     * Each of these is built once by its getter, so the same instance is registered everywhere it
     * is used.
     */
    private OnFloorChangeListener floorChangeListener;
    private OnNavigateRequestListener navigateRequestListener;
    private OnNavigateUpdateListener navigateUpdateListener;
    /**
     * Caller-supplied route callback. It may be null, and getNavigateRequestListener checks it
     * before forwarding.
     */
    private OnRouteRequestListener routeRequestListener;

    private IDataSource dataSource;
    private OnMapReadyListener mapReadyListener;
    private OnMidazaErrorListener errorListener;

    /**
     * Set to MapEngine.DEFAULT_STYLE_NAME in the constructor whatever styleKey was passed. The
     * three-argument reloadStyle uses it as the base style.
     */
    private String styleName;

    /**
     * Last known location as a floor id plus world x and y. It is null until updateLocation or
     * setLocation runs, and resetLocation clears it. Marker animation frames and floor changes
     * read it to place the marker.
     */
    private Position position = null;
    /**
     * Heading from updatemAzimuth. It is passed to the navigation manager with every position
     * update.
     */
    private float azimuth = 0.0f;
    /**
     * When false, getLocationMarker still creates the marker but does not add it to the map, and
     * updateLocation skips the animated move.
     */
    private boolean markerEnabled = true;
    /**
     * Time of the last camera recenter in non-dynamic navigation. It starts at 0, so the first
     * update always moves the camera.
     */
    private long lastCameraTimeMillis = 0;

    /**
     * Zoom used by the camera follow in dynamic navigation; setNavigateZoomLevel sets it.
     */
    private double zoomLevel = 2d;
    /**
     * True: each navigation update animates camera position, zoom and rotation. False: only the
     * marker rotates, and the camera recenters at most once per 2000 ms.
     */
    private boolean dynamicNavigate = true;
    /**
     * When true, each floor load first requests the F00 graph of the same building and passes it
     * to the map view as the origin graph.
     */
    private boolean f0GraphEnabled = true;

    public Midaza(@NonNull Context context) {
        this(context, null);
    }

    /**
     * This is the constructor used for XML inflation; the style key falls back to
     * MapEngine.DEFAULT_STYLE_NAME.
     */
    public Midaza(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(MapEngine.DEFAULT_STYLE_NAME, context, attrs);
    }

    public Midaza(@NonNull String styleKey, @NonNull Context context) {
        this(styleKey, context, null);
    }

    public Midaza(@NonNull String styleKey, @NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mapReadyListener = null;
        // errorListener is never null. The constructor and setOnMidazaErrorListener both fall back
        // to DEFAULT, so the callbacks call it without checks.
        this.errorListener = OnMidazaErrorListener.DEFAULT;
        dataSource = MapEngine.createDataSource(getContext());
        styleName = MapEngine.DEFAULT_STYLE_NAME;
        // initMapView must run before initChildViews, because createOverlayContainer and
        // bindUiController hand their objects to mapView. It also makes mapView the first child,
        // so the map is drawn beneath everything else.
        initMapView(styleKey);
        initChildViews();
    }

    /**
     * Order matters here. The overlay container goes in before uiContainer so the widgets draw on
     * top, and bindUiController needs the widget fields that createControlViews sets.
     */
    private void initChildViews() {
        createOverlayContainer();
        createControlViews();
        bindUiController();
    }

    /**
     * Adds the map's current rotation to the route angle, so the marker keeps pointing along the
     * route on screen as the map turns. Example: a route angle of 30 with the map rotated 45 gives
     * a marker rotation of 75. getLocationMarker may create the marker and add it to the map.
     */
    private void updateMarkerRotation(float navigateRotate) {
        if (mapView == null) return;
        float markerRotation = (float) (navigateRotate + mapView.getRotate());
        getLocationMarker().setRotation(markerRotation);
    }

    /**
     * Fetches the target floor's graph and hands it to the map view, with origin being the F00
     * graph or null. With keepRender false the graph is loaded and drawn. If isAnim is also false,
     * which only loadMap's initial switch uses, the other floors are then preloaded. With
     * keepRender true it is only loaded, without drawing. Request failures go to errorListener.
     */
    private void requestAndLoadGraph(final PlanarGraph origin, final String toMapFloorId, final boolean keepRender,
                                     final boolean isAnim) {
        dataSource.requestPlanarGraph(toMapFloorId, new CallBack<PlanarGraph>() {
            @Override
            public void onFailure(Exception e) {
                errorListener.onRequestMapDataFailure(e);
            }

            @Override
            public void onResponse(final PlanarGraph toGraph) {
                if (!keepRender) {
                    mapView.loadPlanarGraph(toGraph, origin);
                    mapView.drawPlanarGraph(toGraph, origin);
                    if (!isAnim) {
                        // wait until the map view has taken the current floor's graph for drawing
                        // before loading the others
                        while (true) {
                            if (mapView.isGraphUpdating()) {
                                break;
                            }
                        }
                        // reloadOtherFloors passes keepRender true, so those requests take the
                        // else branch below and never start another round of preloading.
                        reloadOtherFloors(toMapFloorId);
                    }
                } else {
                    mapView.loadPlanarGraph(toGraph, origin);
                }
            }
        });
    }

    /**
     * Configures the view and registers the shared floor-change listener. The init callback places
     * the logo 80 dp in from the right edge and 25 dp up from the bottom, then notifies
     * mapReadyListener.
     */
    private void initMapView(String styleKey) {
        mapView = new MapView(styleKey, getContext());
        mapView.setLimitRatio(0.8f);
        mapView.addOnFloorChangeListener(getOnFloorChangeListener());
        mapView.setInitEvent(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                mapView.setLogoPosition(
                        mapView.getWidth() - BitmapDecoder.dp2px(getContext(), 80.0f),
                        mapView.getHeight() - BitmapDecoder.dp2px(getContext(), 25.0f)
                );
                // The field is read only when initialization completes, so setOnMapReadyListener
                // must be called before then to receive onMapReady. loadMap is meant to be called
                // from that callback.
                if (mapReadyListener != null) {
                    mapReadyListener.onMapReady();
                }
            }
        });
        addView(mapView);
    }

    /**
     * Always a visible switch, with keepRender false. isAnim is false only for loadMap's first
     * floor, and that switch also triggers preloading of the remaining floors.
     */
    private void switchToFloor(final String toMapFloorId, final boolean isAnim) {
        loadFloorPlanarGraph(toMapFloorId, false, isAnim);
    }


    /**
     * A failed F00 request falls through to requestAndLoadGraph with a null origin, so a missing
     * F00 graph never blocks the floor itself. With f0GraphEnabled false the F00 step is skipped
     * entirely.
     */
    private void loadFloorPlanarGraph(final String floorId, final boolean keepRender, final boolean isAnim) {
        if (f0GraphEnabled) {
            // floorId must have at least six characters, or substring throws
            // StringIndexOutOfBoundsException. Example: for "ABCDEF02" the request is for
            // "ABCDEFF00".
            String f0 = floorId.substring(0, 6) + "F00";
            dataSource.requestPlanarGraph(f0, new CallBack<PlanarGraph>() {
                @Override
                public void onFailure(Exception e) {
                    requestAndLoadGraph(null, floorId, keepRender, isAnim);
                }

                @Override
                public void onResponse(final PlanarGraph origin) {
                    requestAndLoadGraph(origin, floorId, keepRender, isAnim);
                }
            });
        } else {
            requestAndLoadGraph(null, floorId, keepRender, isAnim);
        }
    }


    /**
     * Does nothing for a null or empty list or when the controller has no floor view. On a click
     * it ignores the floor already shown, pauses navigation, refreshes the floor view to the
     * picked floor, and then switches with animation. getNavigateManager creates the manager if it
     * does not exist yet.
     */
    private void setupFloorView(List<FloorDataModel> floorDataModels) {
        if (floorDataModels == null || floorDataModels.size() == 0) return;
        if (uiController.getFloorView() == null) return;
        uiController.getFloorView().setFloorModels(floorDataModels);//Add FloorModel
        uiController.getFloorView().setOnItemClickListener(new IFloorView.OnItemClickListener() {
            @Override
            public void onItemClick(final String currentFloorId, final String floorId) {
                if (StringUtils.isEqual(currentFloorId, floorId)) return;
                getNavigateManager().pause(true, 0L);
                if (uiController.getFloorView() != null) {
                    uiController.getFloorView().refresh(floorId);
                }
                switchToFloor(floorId, true);
            }
        });
    }

    /**
     * The map view receives the container it places overlay views in, and the container is added
     * as the second child, above the map.
     */
    private void createOverlayContainer() {
        overlayContainer = new RelativeLayout(getContext());
        mapView.setOverlayContainer(overlayContainer);
        addView(overlayContainer);
    }


    /**
     * Loads every floor except currentMapFloorId in the background, each through
     * loadFloorPlanarGraph. With f0GraphEnabled, each floor therefore issues its own F00 request.
     * It returns early before map initialization completes, and an empty floor list loads nothing.
     */
    private void reloadOtherFloors(String currentMapFloorId) {
        if (mapView == null) return;
        if (!mapView.checkInitCompleted()) return;
        for (FloorDataModel floorDataModel : floorDataModels) {
            if (TextUtils.equals(currentMapFloorId, floorDataModel.getFloorId())) {
                continue;
            }
            loadFloorPlanarGraph(floorDataModel.getFloorId(), true, false);
        }
    }

    /**
     * Layout: the compass is 36 by 36 dp at top-left with 12 dp margins, and the floor view is at
     * bottom-left. The scale view is 80 by 30 dp along the bottom with a 56 dp left margin,
     * further in than the floor view's 12 dp. The zoom view is at bottom-right.
     */
    private void createControlViews() {
        int margin = BitmapDecoder.dp2px(getContext(), 12.0f);
        int floorLeftMargin = BitmapDecoder.dp2px(getContext(), 56.0f);


        compassView = new CompassView(getContext());
        floorView = new FloorView(getContext());
        scaleView = new ScaleView(getContext());
        zoomView = new ZoomView(getContext());


        RelativeLayout.LayoutParams compassViewLayoutParams = new RelativeLayout.LayoutParams(BitmapDecoder.dp2px(getContext(), 36.0f),
                BitmapDecoder.dp2px(getContext(), 36.0f));
        compassViewLayoutParams.setMargins(margin, margin, 0, 0);

        RelativeLayout.LayoutParams floorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        floorViewLayoutParams.setMargins(margin, 0, 0, margin);
        floorViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floorViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        RelativeLayout.LayoutParams scaleViewLayoutParams = new RelativeLayout.LayoutParams(BitmapDecoder.dp2px(getContext(), 80.0f),
                BitmapDecoder.dp2px(getContext(), 30.0f));
        scaleViewLayoutParams.setMargins(floorLeftMargin, 0, 0, margin);
        scaleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams bottomRightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomRightParams.setMargins(0, 0, margin, margin);
        bottomRightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        uiContainer = new RelativeLayout(getContext());
        uiContainer.addView((View) compassView, compassViewLayoutParams);
        uiContainer.addView((View) floorView, floorViewLayoutParams);
        uiContainer.addView((View) scaleView, scaleViewLayoutParams);
        uiContainer.addView((View) zoomView, bottomRightParams);
        addView(uiContainer);
    }

    /**
     * The controller is handed to mapView before the widgets are set on it. The public setMap*View
     * methods later go straight to mapView, not to this controller.
     */
    private void bindUiController() {
        uiController = new MapUIController();
        mapView.setMapUIController(uiController);
        uiController.setCompassView(compassView);
        uiController.setFloorView(floorView);
        uiController.setScaleView(scaleView);
        uiController.setZoomView(zoomView);
    }

    /**
     * Every call made while markerEnabled is true passes the marker to mapView.addOverlay, not
     * only the first one. onFloorChangedBegin and updateLocation rely on this to put the marker
     * back. The animation listener sends each interpolated frame to the navigation manager while
     * navigating, with the floor from position and the current azimuth, then refreshes the
     * overlays.
     */
    private SimpleLocationMarker getLocationMarker() {
        if (locationMarker == null) {
            locationMarker = new SimpleLocationMarker(getContext());
            locationMarker.setOnLocationMarkAnimListener(new SimpleLocationMarker.OnLocationMarkAnimListener() {
                @Override
                public void onAnimFrame(Coordinate framePosition) {
                    if (position != null) {
                        if (getNavigateManager().isNavigating()) {
                            getNavigateManager().updatePosition(position.floorId, framePosition.x,
                                    framePosition.y, azimuth);
                        }
                    }
                    mapView.refreshOverlay();
                }
            });
        }
        if (markerEnabled)
            mapView.addOverlay(locationMarker);
        return locationMarker;
    }

    private MapView getMapView() {
        return mapView;
    }

    /**
     * On success only the current floor's part of the route is drawn; onFloorChangedBegin draws
     * the other floors' parts as the user moves between floors. Both outcomes are then forwarded
     * to routeRequestListener when it is set.
     */
    private OnNavigateRequestListener getNavigateRequestListener() {
        if (navigateRequestListener == null) {
            navigateRequestListener = new OnNavigateRequestListener() {
                @Override
                public void onRequestFailed(NavigateException e) {
                    if (routeRequestListener != null) {
                        routeRequestListener.onRequestFailed(e);
                    }
                }

                @Override
                public void onRequestSucceed() {
                    if (mapView != null) {
                        FeatureCollection featureCollection = getNavigateManager()
                                .getRouteByFloorId(mapView.getCurrentFloorId());
                        if (featureCollection != null) {
                            mapView.addNavigationLineFeature(featureCollection);
                        }
                    }
                    if (routeRequestListener != null) {
                        routeRequestListener.onRequestSucceed();
                    }
                }
            };
        }
        return navigateRequestListener;
    }

    /**
     * Updates are ignored unless navigation is running, is not paused, and is on the floor shown.
     * Non-dynamic example: updates arrive at 0, 1500 and 2500 ms after a recenter. The camera
     * moves at 0 and again at 2500, because only a gap of more than 2000 ms passes the check.
     */
    private OnNavigateUpdateListener getNavigateUpdateListener() {
        if (navigateUpdateListener == null) {
            navigateUpdateListener = new OnNavigateUpdateListener() {

                @Override
                public void onNavigateUpdate(NaviInfo info) {
                    if (mapView == null || info == null) return;
                    if (getNavigateManager().isNavigating() && !getNavigateManager().isPause()) {
                        if (info.getFloorId().equals(mapView.getCurrentFloorId())) {
                            if (dynamicNavigate) {
                                // The camera animates over 1000 ms to the navigation position at
                                // zoomLevel. Its rotation is the negated angle of the adsorbed
                                // route part, or 0 when there is none.
                                mapView.animateCamera(
                                        CameraUpdateFactory.newTargetZoom(
                                                new Coordinate(info.getOriginalX(), info.getOriginalY()),
                                                zoomLevel, 0,
                                                (info.getAdsorbPart() != null) ? -info.getAdsorbPart().getAngle() : 0),
                                        1000,
                                        null);
                            } else {
                                updateMarkerRotation(info.getAdsorbPart() != null ? info.getAdsorbPart().getAngle() : 0);
                                long time = System.currentTimeMillis();
                                if (time - lastCameraTimeMillis > 2000) {
                                    mapView.animateCamera(
                                            CameraUpdateFactory.newTarget(
                                                    new Coordinate(info.getOriginalX(), info
                                                            .getOriginalY())),
                                            1000, null);
                                    lastCameraTimeMillis = time;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onMockPosition(NodeInfo info) {
                    // Simulated positions go through updateLocation with animMove true, so they
                    // animate the marker and switch floors just like real location fixes.
                    updateLocation(info.getFloorId(), true, info.getX(), info.getY());
                }

                @Override
                public void onPauseNavi() {

                }

                @Override
                public void onResumeNavi() {

                }
            };
        }
        return navigateUpdateListener;
    }

    /**
     * This listener is registered once, in initMapView. When a floor change begins it draws that
     * floor's route segment, creating the navigation manager if needed. It then re-places the
     * marker at the last known position.
     */
    private OnFloorChangeListener getOnFloorChangeListener() {
        if (floorChangeListener == null) {
            floorChangeListener = new OnFloorChangeListener() {
                @Override
                public void onFloorChangedBegin(String s) {
                    if (mapView == null) return;
                    FeatureCollection featureCollection = getNavigateManager()
                            .getRouteByFloorId(s);
                    if (featureCollection != null) {
                        mapView.addNavigationLineFeature(featureCollection);
                    }
                    if (position != null) {
                        // The marker takes position.floorId, which is the last reported floor, and
                        // that need not equal the floor id s being switched to.
                        getLocationMarker().update(position.floorId, new Coordinate(position.x, position.y));
                        // Added again now that it has a coordinate: a refresh that ran while it had
                        // none dropped it from the overlay list.
                        getLocationMarker();
                        mapView.refreshOverlay();
                    }
                }

                @Override
                public void onFloorChangedEnd(String s) {
                    // No Implements
                }
            };
        }
        return floorChangeListener;
    }

    public void addMapModelRenderer(int key, IModelLoader.FileType fileType, String folder, String file,
                                    boolean compact, ModelRenderOption modelRenderOption) {
        if (mapView != null) {
            mapView.addModelRenderer(key, fileType, folder, file, compact, modelRenderOption);
        }
    }

    /**
     * Returns what mapView.addOverlay returns, typed as the caller's overlay class; it returns
     * null only when there is no map view.
     */
    public <T extends OverlayCell> T addMapOverlay(T overlayCell) {
        if (mapView != null) {
            return mapView.addOverlay(overlayCell);
        }
        return null;
    }

    public void addNavigationRoute(FeatureCollection navigationLineSet) {
        // A null lineId is passed on, which leaves the line without an explicit id.
        addNavigationRoute(navigationLineSet, null);
    }

    public void addNavigationRoute(FeatureCollection navigationLineSet, String lineId) {
        if (mapView != null) {
            mapView.addNavigationLineFeature(navigationLineSet, lineId);
        }
    }

    /**
     * Added next to the internal floor-change listener, which stays registered.
     */
    public void addOnMapFloorChangeListener(OnFloorChangeListener floorChangeListener) {
        if (mapView != null) {
            mapView.addOnFloorChangeListener(floorChangeListener);
        }
    }

    public final void animateCameraFrame(CameraUpdate update) {
        // Uses MapEngine.ANIMATION_DURATION and no callback.
        this.animateCameraFrame(update, MapEngine.ANIMATION_DURATION, null);
    }

    public final void animateCameraFrame(CameraUpdate update, int duration, CameraAnimCallback callback) {
        if (mapView != null) {
            mapView.animateCamera(update, duration, callback);
        }
    }

    public final void animateCameraFrame(CameraUpdate update, CameraAnimCallback callback) {
        this.animateCameraFrame(update, MapEngine.ANIMATION_DURATION, callback);
    }

    /**
     * 更改地图背景颜色
     *
     * @param colorResId 颜色值
     */
    public void changeMapBackgroundColor(@ColorInt int colorResId) {
        if (mapView != null) {
            mapView.changeBackgroundColor(colorResId);
        }
    }

    /**
     * 更改地图背景图片
     *
     * @param drawableResId 图片资源
     */
    public void changeMapBackgroundImage(@DrawableRes int drawableResId) {
        if (mapView != null) {
            mapView.changeBackgroundImage(drawableResId);
        }
    }

    /**
     * loadMap and reloadOtherFloors both require this to be true before they do anything.
     */
    public boolean checkMapInitCompleted() {
        if (mapView != null) {
            return mapView.checkInitCompleted();
        }
        return false;
    }

    /**
     * Clears the data source's cache, so later graph and floor requests do not reuse earlier
     * responses from it.
     */
    public void clearCache() {
        if (dataSource != null) {
            dataSource.clearCache();
        }
    }

    public void clearMapGeometryRenderer() {
        if (mapView != null) {
            mapView.removeAllGeometryRenderer();
        }
    }

    public void clearMapModelRenderer() {
        if (mapView != null) {
            mapView.removeAllModelRenderer();
        }
    }

    public void clearMapOverlay() {
        if (mapView != null) {
            mapView.removeAllOverlay();
        }
    }

    public void clearMapRoadNetRenderer() {
        if (mapView != null) {
            mapView.removeAllRoadNetRenderer();
        }
    }

    /**
     * Removes only the drawn lines. The navigation manager keeps its route, and a later floor
     * change draws that floor's segment again.
     */
    public void clearNavigateRoute() {
        if (mapView != null) {
            mapView.clearAllNavigationLineFeature();
        }
    }

    /**
     * Read at the start of each floor load, so only later loads are affected.
     */
    public void disableF0PlanarGraph() {
        this.f0GraphEnabled = false;
    }

    public void disableMapBackgroundImage() {
        if (mapView != null) {
            mapView.disableBackgroundImage();
        }
    }

    public void disableMapLogo() {
        if (mapView != null) {
            mapView.disableLogo();
        }
    }


    public void drawMapPlanarGraph(PlanarGraph graph) {
        this.drawMapPlanarGraph(graph, null, false);
    }

    public void drawMapPlanarGraph(PlanarGraph graph, PlanarGraph orgPlanarGraph) {
        this.drawMapPlanarGraph(graph, orgPlanarGraph, false);
    }

    public void drawMapPlanarGraph(PlanarGraph graph, PlanarGraph orgPlanarGraph, boolean reload) {
        if (mapView != null) {
            mapView.drawPlanarGraph(graph, orgPlanarGraph, reload);
        }
    }

    public void enableDynamicNavigate(boolean enabled) {
        // Read on every navigation update, so the change applies from the next update.
        dynamicNavigate = enabled;
    }

    public void enableF0PlanarGraph() {
        this.f0GraphEnabled = true;
    }

    public void enableLocationMarker(boolean enabled) {
        // Passing false removes the marker overlay and keeps getLocationMarker from adding it again.
        // Passing true lets the next getLocationMarker call add the marker back.
        markerEnabled = enabled;
        if (locationMarker != null && !enabled) {
            mapView.removeOverlay(locationMarker);
        }
    }

    public void enableMapBackgroundImage() {
        if (mapView != null) {
            mapView.enableBackgroundImage();
        }
    }

    public void enableMapCompass(boolean enabled) {
        if (mapView != null) {
            mapView.enableCompass(enabled);
        }
    }

    public void enableMapFloorView(boolean enabled) {
        if (mapView != null) {
            mapView.enableFloorView(enabled);
        }
    }

    public void enableMapLogo() {
        if (mapView != null) {
            mapView.enableLogo();
        }
    }

    public void enableMapScaleView(boolean enabled) {
        if (mapView != null) {
            mapView.enableScaleView(enabled);
        }
    }

    public void enableMapZoomView(boolean enabled) {
        if (mapView != null) {
            mapView.enableZoomView(enabled);
        }
    }

    /**
     * Returns an empty string when there is no map view, which never matches a real floor id in
     * updateLocation.
     */
    public String getCurrentFloorId() {
        if (mapView != null) {
            return mapView.getCurrentFloorId();
        }
        return "";
    }

    /**
     * Returns the field itself: the empty list before any load, and afterwards the list from the
     * last loadMap response.
     */
    public List<FloorDataModel> getFloorDataModels() {
        return floorDataModels;
    }

    public Coordinate getMapCenter() {
        if (mapView != null) {
            return mapView.getMapCenter();
        }
        return null;
    }

    public Coordinate getMapCenterPoint() {
        if (mapView != null) {
            return mapView.getMapCenterPoint();
        }
        return null;
    }

    public double getMapRotate() {
        if (mapView != null) {
            return mapView.getRotate();
        }
        return 0;
    }

    public float getMapSkewAngle() {
        if (mapView != null) {
            return mapView.getSkewAngle();
        }
        return 0;
    }

    /**
     * 获取地图UI控制器
     *
     * @return 地图UI控制器
     */
    public IMapUIController getMapUIController() {
        return uiController;
    }

    public double getMapZoomLevel() {
        if (mapView != null) {
            return mapView.getZoomLevel();
        }
        return 0;
    }

    /**
     * 获取导航管理器
     *
     * @return 导航管理器
     */
    public INavigateManager getNavigateManager() {
        // Built with the context and MapEngine.appKey. The request and update listeners are
        // attached only at creation, so a manager obtained here always reports back into this
        // view.
        if (navigateManager == null) {
            navigateManager = NavigateFactory.createNavigateManager(
                    getContext(), MapEngine.appKey());
            navigateManager.setNavigateRequestListener(getNavigateRequestListener());
            navigateManager.addNavigateUpdateListener(getNavigateUpdateListener());
        }
        return navigateManager;
    }

    public Feature getNavigationRoute(int index) {
        if (mapView != null) {
            return mapView.getNavigationLineFeature(index);
        }
        return null;
    }

    public int getNavigationRouteSize() {
        if (mapView != null) {
            return mapView.getNavigationLineSize();
        }
        return 0;
    }

    public void loadMap(String buildingId) {
        // A null floorId lets loadMap choose the floor from the response.
        this.loadMap(buildingId, null);
    }

    public void loadMap(final String buildingId, final String floorId) {
        // Before initialization completes the call only logs and returns; errorListener is not
        // told.
        if (mapView == null || !mapView.checkInitCompleted()) {
            Log.e("Midaza", "loadMap: MapView initialize Renderer Context is no Completed."
                    + "Place Try Call setOnMapReadyListener.");
            return;
        }
        dataSource.requestFloorWithBuilding(buildingId, new CallBack<List<FloorDataModel>>() {
            @Override
            public void onFailure(Exception e) {
                errorListener.onRequestMapDataFailure(e);
            }

            @Override
            public void onResponse(List<FloorDataModel> floorDataModels) {
                // The list is replaced before the floor view is updated, so switchFloor validates
                // ids against the new building.
                Midaza.this.floorDataModels = floorDataModels;
                setupFloorView(floorDataModels);
                // The floor is chosen in this order: the explicit floorId, then the first model
                // flagged as default, then the first model in the list. An empty list without a
                // floorId is reported to errorListener.
                String fid = floorId;
                // Example: for the floors [A, B] with only B flagged as default, B is chosen; with
                // neither flagged, A is chosen.
                if (StringUtils.isEmpty(fid)) {
                    for (FloorDataModel model : floorDataModels) {
                        if (model.isDefaultFloor()) {
                            fid = model.getFloorId();
                            break;
                        }
                    }
                    // This check comes after the loop because the loop does nothing on an empty
                    // list.
                    if (floorDataModels.isEmpty()) {
                        errorListener.onRequestMapDataFailure(new IllegalArgumentException("FloorData is null."));
                        return;
                    }
                    if (StringUtils.isEmpty(fid)) {
                        fid = floorDataModels.get(0).getFloorId();
                    }
                }
                switchToFloor(fid, false);
            }
        });
    }

    public void moveMapToRect(Coordinate northWest, Coordinate southEast) {
        // Defaults: duration 0, a minimum zoom of -1, and no callback.
        moveMapToRect(northWest, southEast, 0, -1, null);
    }


    public void moveMapToRect(Coordinate northWest, Coordinate southEast, int duration) {
        moveMapToRect(northWest, southEast, duration, -1, null);
    }


    public void moveMapToRect(Coordinate northWest, Coordinate southEast, int duration, double minZoomLevel,
                              CameraAnimCallback callback) {
        if (mapView != null) {
            mapView.moveToRect(northWest, southEast, duration, minZoomLevel, callback);
        }
    }

    /**
     * The host must call this from its own teardown. It cancels outstanding data-source requests
     * and destroys the navigation manager only if one was created.
     */
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        dataSource.cancelAll();
        if (navigateManager != null) {
            navigateManager.destroy();
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void refreshMapOverlay() {
        if (mapView != null) {
            mapView.refreshOverlay();
        }
    }

    public void reloadStyle(Context context, String overStyle, OnReloadStyleListener listener) {
        // Uses the stored styleName as the base style.
        reloadStyle(context, styleName, overStyle, listener);
    }

    public void reloadStyle(Context context, String style, String overStyle, OnReloadStyleListener listener) {
        // Without a listener MapEngine.reloadStyle is not called at all. Otherwise its result is
        // handed to the listener within this call.
        if (listener == null) {
            return;
        }

        listener.onReloadStyleReady(MapEngine.reloadStyle(context, style, overStyle));
    }

    public void removeLocationMarker() {
        // This only acts while the marker is enabled. Afterwards getLocationMarker builds a fresh
        // marker, without any image or layout set on the old one.
        if (markerEnabled && locationMarker != null) {
            mapView.removeOverlay(locationMarker);
            locationMarker = null;
        }
    }

    public void removeMapGeometryRenderer(int key) {
        if (mapView != null) {
            mapView.removeGeometryRenderer(key);
        }
    }

    public void removeMapModelRenderer(int key) {
        if (mapView != null) {
            mapView.removeModelRenderer(key);
        }
    }

    public void removeMapOverlay(OverlayCell overlayCell) {
        if (mapView != null) {
            mapView.removeOverlay(overlayCell);
        }
    }

    public void removeNavigationRouteById(String lineId) {
        if (mapView != null) {
            mapView.removeNavigationLineById(lineId);
        }
    }

    public void removeOnMapFloorChangeListener(OnFloorChangeListener floorChangeListener) {
        if (mapView != null) {
            mapView.removeOnFloorChangeListener(floorChangeListener);
        }
    }

    public void requestRoute(double startX, double startY, String startId, double endX, double endY, String endId) {
        // The result arrives through getNavigateRequestListener, which draws the current floor's
        // route and then notifies routeRequestListener.
        getNavigateManager().requestRoute(startX, startY, startId, endX, endY, endId);
    }

    public void resetLocation() {
        // Clears position only. The marker stays where it is, floor changes stop re-placing it,
        // and animation frames stop reaching the navigation manager.
        setLocation(null);
    }

    public void resetMapAllRendererColor() {
        if (mapView != null) {
            mapView.resetAllRendererColor();
        }
    }

    public void resetMapRendererColor(@NonNull String... nodes) {
        if (mapView != null) {
            mapView.resetRendererColor(nodes);
        }
    }

    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        if (mapView != null) {
            return mapView.screenCoordinate2WorldCoordinate(x, y);
        }
        return null;
    }

    public List<Feature> searchMapFeature(@NonNull String fieldName, @NonNull String fieldValue) {
        if (mapView != null) {
            return mapView.searchFeature(fieldName, fieldValue);
        }
        return null;
    }

    /**
     * 根据名称搜索Feature
     *
     * @param displayName 展示名称
     * @return Feature结果
     */
    public List<Feature> searchMapFeatureByDisplay(@NonNull String displayName) {
        if (mapView != null) {
            return mapView.searchFeatureByDisplay(displayName);
        }
        return null;
    }

    /**
     * 根据名称搜索Feature
     *
     * @param displayName 展示名称
     * @return Feature结果
     */
    public List<Feature> searchMapFeatureByDisplayWithAllFloors(@NonNull String displayName) {
        if (mapView != null) {
            return mapView.searchFeatureByDisplayWithAllFloors(displayName);
        }
        return null;
    }

    /**
     * 根据Id搜索Feature
     *
     * @param featureId id
     * @return Feature结果
     */
    public Feature searchMapFeatureById(@NonNull String featureId) {
        if (mapView != null) {
            return mapView.searchFeatureById(featureId);
        }
        return null;
    }

    /**
     * 根据Id搜索所有楼层的Feature
     *
     * @param featureId id
     * @return Feature结果
     */
    public List<Feature> searchMapFeatureByIdWithAllFloors(@NonNull String featureId) {
        if (mapView != null) {
            return mapView.searchFeatureByIdWithAllFloors(featureId);
        }
        return null;
    }

    /**
     * 获取Feature indexOf搜索
     *
     * @param fieldName  属性名称
     * @param fieldValue 属性值
     * @return Feature集合
     */
    public List<Feature> searchMapFeatureContainsVal(@NonNull String fieldName, @NonNull String fieldValue) {
        if (mapView != null) {
            return mapView.searchFeatureContainsVal(fieldName, fieldValue);
        }
        return null;
    }

    /**
     * 获取所有Feature indexOf搜索
     *
     * @param fieldName  属性名称
     * @param fieldValue 属性值
     * @return Feature集合
     */
    public List<Feature> searchMapFeatureContainsValWithAllFloors(@NonNull String fieldName, @NonNull String fieldValue) {
        if (mapView != null) {
            return mapView.searchFeatureContainsValWithAllFloors(fieldName, fieldValue);
        }
        return null;
    }

    /**
     * 根据所有楼层属性值获取Feature集合
     *
     * @param fieldName  属性名称
     * @param fieldValue 属性值
     * @return Feature
     */
    public List<Feature> searchMapFeatureWithAllFloors(@NonNull String fieldName, @NonNull String fieldValue) {
        if (mapView != null) {
            return mapView.searchFeatureWithAllFloors(fieldName, fieldValue);
        }
        return null;
    }

    /**
     * 根据WorldCoordinate搜索Feature
     *
     * @param coordinate WorldCoordinate
     * @return Feature
     */
    public List<Feature> searchMapFeaturesByWorldCoordinate(Coordinate coordinate) {
        if (mapView != null) {
            return mapView.searchFeaturesByWorldCoordinate(coordinate);
        }
        return null;
    }


    public Feature searchMapRoadNetLineByWorldCoordinate(Coordinate coordinate, double screenDis) {
        if (mapView != null) {
            return mapView.searchRoadNetLineFeatureByWorldCoordinate(coordinate, screenDis);
        }
        return null;
    }

    public Feature searchMapRoadNetPointByWorldCoordinate(Coordinate coordinate, double screenDis) {
        if (mapView != null) {
            return mapView.searchRoadNetPointFeatureByWorldCoordinate(coordinate, screenDis);
        }
        return null;
    }

    public void setAreaTextLayerVisible(boolean visible) {
        if (mapView != null) {
            // "areaText", "facility" and "navigationLayer" are the layer names that the three
            // convenience setters pass to setLayerVisibility.
            mapView.setLayerVisibility("areaText", visible);
        }
    }

    public void setEnableMapMove(boolean enable) {
        if (mapView != null) {
            mapView.setEnableMove(enable);
        }
    }

    public void setEnableMapRotate(boolean enable) {
        if (mapView != null) {
            mapView.setEnableRotate(enable);
        }
    }

    public void setEnableMapScale(boolean enable) {
        if (mapView != null) {
            mapView.setEnableScale(enable);
        }
    }

    public void setEnableMapSkew(boolean enable) {
        if (mapView != null) {
            mapView.setEnableSkew(enable);
        }
    }

    public void setFacilityLayerVisible(boolean visible) {
        if (mapView != null) {
            mapView.setLayerVisibility("facility", visible);
        }
    }

    public void setLocation(Position position) {
        // Stores the location only. The marker does not move until a floor change or
        // updateLocation.
        this.position = position;
    }

    public void setLocationMarker(SimpleLocationMarker locationMarker) {
        // The old marker leaves the map. The new marker is not added to the map here. It is added
        // the next time getLocationMarker runs. locationMarker must not be null.
        if (this.locationMarker != null) {
            mapView.removeOverlay(this.locationMarker);
        }
        this.locationMarker = locationMarker;
        // This installs the same frame handling that getLocationMarker gives a marker it builds
        // itself.
        this.locationMarker.setOnLocationMarkAnimListener(new SimpleLocationMarker.OnLocationMarkAnimListener() {
            @Override
            public void onAnimFrame(Coordinate framePosition) {
                if (position != null) {
                    if (getNavigateManager().isNavigating()) {
                        getNavigateManager().updatePosition(position.floorId, framePosition.x,
                                framePosition.y, azimuth);
                    }
                }
                mapView.refreshOverlay();
            }
        });
    }

    public void setLocationMarkerImage(int resId) {
        // May create the marker and add it to the map as a side effect.
        getLocationMarker().setImageResource(resId);
    }

    public void setLocationMarkerImage(Bitmap bitmap) {
        // Null and recycled bitmaps are ignored, and the marker keeps its current image.
        if (bitmap != null && !bitmap.isRecycled()) {
            getLocationMarker().setImageBitmap(bitmap);
        }
    }

    public void setLocationMarkerLayoutParams(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        getLocationMarker().setLayoutParams(params);
    }

    public void setMap2dMode() {
        if (mapView != null) {
            mapView.set2dMode();
        }
    }

    public void setMap3dMode(double angle) {
        if (mapView != null) {
            mapView.set3dMode(angle);
        }
    }

    public void setMapBounds(Coordinate northWest, Coordinate southEast) {
        if (mapView != null) {
            mapView.setMapBounds(northWest, southEast);
        }
    }

    public void setMapCompassImage(Bitmap bitmap) {
        if (mapView != null) {
            mapView.setCompassImage(bitmap);
        }
    }

    public void setMapCompassView(ICompassView iCompassView) {
        if (mapView != null) {
            mapView.setCompassView(iCompassView);
        }
    }

    public void setMapDefaultSkewAngle(float angle) {
        if (mapView != null) {
            mapView.setDefaultSkewAngle(angle);
        }
    }

    public void setMapFPSEvent(FpsEvent fpsEvent) {
        if (mapView != null) {
            mapView.setFPSEvent(fpsEvent);
        }
    }

    public void setMapFloorView(IFloorView iFloorView) {
        if (mapView != null) {
            mapView.setFloorView(iFloorView);
        }
    }

    public void setMapInitEvent(OnInitEvent onInitEvent) {
        if (mapView != null) {
            mapView.setInitEvent(onInitEvent);
        }
    }

    public void setMapLayerVisibility(@NonNull String name, @NonNull boolean visible) {
        if (mapView != null) {
            mapView.setLayerVisibility(name, visible);
        }
    }

    public void setMapLimitRatio(float ratio) {
        if (mapView != null) {
            mapView.setLimitRatio(ratio);
        }
    }

    public void setMapLogoPosition(float x, float y) {
        if (mapView != null) {
            mapView.setLogoPosition(x, y);
        }
    }

    public void setMapOverlayContainer(ViewGroup viewGroup) {
        if (mapView != null) {
            mapView.setOverlayContainer(viewGroup);
        }
    }

    public void setMapScaleView(IScaleView iScaleView) {
        if (mapView != null) {
            mapView.setScaleView(iScaleView);
        }
    }

    public void setMapUIController(IMapUIController iMapUIController) {
        if (mapView != null) {
            mapView.setMapUIController(iMapUIController);
        }
    }

    public void setMapViewGestureOption(@NonNull MapViewOption mapViewOption) {
        if (mapView != null) {
            mapView.setMapViewOption(mapViewOption);
        }
    }

    public void setMapZoomView(IZoomView iZoomView) {
        if (mapView != null) {
            mapView.setZoomView(iZoomView);
        }
    }

    public void setNavigateLayerVisible(boolean visible) {
        if (mapView != null) {
            mapView.setLayerVisibility("navigationLayer", visible);
        }
    }

    public void setNavigateZoomLevel(double zoomLevel) {
        // Only used when dynamicNavigate is true.
        this.zoomLevel = zoomLevel;
    }

    public void setOnMapDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        if (mapView != null) {
            mapView.setOnDoubleTapListener(onDoubleTapListener);
        }
    }

    public void setOnMapLongPressListener(OnLongPressListener onLongPressListener) {
        if (mapView != null) {
            mapView.setOnLongPressListener(onLongPressListener);
        }
    }

    public void setOnMapMoveListener(OnMapMoveListener onMapMoveListener) {
        if (mapView != null) {
            mapView.setOnMapMoveListener(onMapMoveListener);
        }
    }

    public void setOnMapReadyListener(OnMapReadyListener mapReadyListener) {
        this.mapReadyListener = mapReadyListener;
    }

    public void setOnMapRotateChangedListener(OnMapRotateChangedListener onMapRotateChangedListener) {
        if (mapView != null) {
            mapView.setOnMapRotateChangedListener(onMapRotateChangedListener);
        }
    }

    public void setOnMapScaleChangedListener(OnMapScaleChangedListener onMapScaleChangedListener) {
        if (mapView != null) {
            mapView.setOnMapScaleChangedListener(onMapScaleChangedListener);
        }
    }

    public void setOnMapSingleTapListener(OnSingleTapListener onSingleTapListener) {
        if (mapView != null) {
            mapView.setOnSingleTapListener(onSingleTapListener);
        }
    }

    public void setOnMapSkewChangedListener(OnMapSkewChangedListener onMapSkewChangedListener) {
        if (mapView != null) {
            mapView.setOnMapSkewChangedListener(onMapSkewChangedListener);
        }
    }

    public void setOnMidazaErrorListener(OnMidazaErrorListener errorListener) {
        // A null argument restores OnMidazaErrorListener.DEFAULT.
        this.errorListener = errorListener != null ? errorListener : OnMidazaErrorListener.DEFAULT;
    }

    public void setOnRouteRequestListener(OnRouteRequestListener requestListener) {
        this.routeRequestListener = requestListener;
    }

    public void submitMapCircleRenderer(int key, Coordinate location, double radius, @ColorInt int color, float width) {
        if (mapView != null) {
            mapView.submitCircleRenderer(key, location, radius, color, width);
        }
    }

    public void submitMapFillCircleRenderer(int key, Coordinate location, double radius,
                                            @ColorInt int colorFill, @ColorInt int colorStroke, float width) {
        if (mapView != null) {
            mapView.submitFillCircleRenderer(key, location, radius, colorFill, colorStroke, width);
        }
    }

    public void submitMapFillPolygonRenderer(int key, Coordinate[] coordinates,
                                             @ColorInt int colorFill, @ColorInt int colorStroke, float width) {
        if (mapView != null) {
            mapView.submitFillPolygonRenderer(key, coordinates, colorFill, colorStroke, width);
        }
    }

    public void submitMapPolygonRenderer(int key, Coordinate[] coordinates, @ColorInt int color, float width) {
        if (mapView != null) {
            mapView.submitPolygonRenderer(key, coordinates, color, width);
        }
    }

    public void submitMapRoadNetRenderer(FeatureCollection featureCollection, int color, float width) {
        if (mapView != null) {
            mapView.submitRoadNetRenderer(featureCollection, color, width);
        }
    }

    public void submitMapSymbolRenderRule(SymbolRenderRule symbolRenderRule) {
        if (mapView != null) {
            mapView.submitSymbolRenderRule(symbolRenderRule);
        }
    }

    public void submitMapSymbolRenderRule(SymbolRenderRuleII symbolRenderRuleII) {
        if (mapView != null) {
            mapView.submitSymbolRenderRule(symbolRenderRuleII);
        }
    }

    public void switchFloor(String floorId) {
        // An empty id is ignored without an error report. Example: with floors [F1, F2] loaded,
        // "F3" reports an IllegalArgumentException, while "F2" switches with animation.
        if (StringUtils.isEmpty(floorId)) return;
        if (floorDataModels != null && floorDataModels.size() != 0) {
            for (FloorDataModel model : floorDataModels) {
                if (StringUtils.isEqual(model.getFloorId(), floorId)) {
                    switchToFloor(floorId, true);
                    return;
                }
            }
            errorListener.onRequestMapDataFailure(
                    new IllegalArgumentException("Could't not switchFlor :"
                            + floorId + " ,current building No the floor"));
        } else {
            errorListener.onRequestMapDataFailure(new IllegalArgumentException("FloorData is null."));
        }
    }

    public void updateLocation(final String floor, boolean animMove, double x, double y) {
        // position is stored first, so that when a floor switch is needed, onFloorChangedBegin can
        // place the marker at this fix.
        position = new Position(floor, x, y);
        // There are four cases. Same floor with the marker already there: the marker animates.
        // Same floor with the marker elsewhere: the marker jumps. Another floor with animMove: the
        // map switches floors. Another floor without animMove: the fix is only stored.
        if (StringUtils.isEqual(mapView.getCurrentFloorId(), floor)) {
            if (StringUtils.isEqual(getLocationMarker().getFloorId(), floor)) {
                if (markerEnabled) {
                    // The animation lasts the navigation manager's time duration while navigating,
                    // otherwise 1000 ms.
                    getLocationMarker().animTo(new Coordinate(x, y),
                            getNavigateManager().isNavigating() ? getNavigateManager().getTimeDuration() : 1000L);
                }
            } else {
                getLocationMarker().update(floor, new Coordinate(x, y));
                if (getNavigateManager().isNavigating()) {
                    getNavigateManager().updatePosition(floor, x, y, azimuth);
                }
                // Added again now that it has a coordinate, as in onFloorChangedBegin.
                getLocationMarker();
                mapView.refreshOverlay();
            }
        } else if (animMove) {
            // The marker is placed later, by onFloorChangedBegin, using the position stored above.
            switchToFloor(floor, true);
        }
    }

    public void updateMapModelRendererOption(int key, ModelRenderOption modelRenderOption) {
        if (mapView != null) {
            mapView.updateModelRendererOption(key, modelRenderOption);
        }
    }

    public void updateMapRendererColor(@ColorInt int color, @NonNull String... nodes) {
        if (mapView != null) {
            mapView.updateRendererColor(color, nodes);
        }
    }

    public void updateMapRendererColor(@NonNull String nodeName, @ColorInt int value) {
        if (mapView != null) {
            mapView.updateRendererColor(nodeName, value);
        }
    }

    public void updateMapRendererColor(HashMap<String, Integer> stringIntegerHashMap) {
        if (mapView != null) {
            mapView.updateRendererColor(stringIntegerHashMap);
        }
    }

    public void updateMapRendererText(String layerName, String labelId, String text) {
        if (mapView != null) {
            mapView.updateRendererText(layerName, labelId, text);
        }
    }

    public void updateMapRendererText(String layerName, Map<String, String> texts) {
        if (mapView != null) {
            mapView.updateRendererText(layerName, texts);
        }
    }

    public void updateMapRenderersTextsize(String layerName, int textSize) {
        if (mapView != null) {
            mapView.updateRenderersTextsize(layerName, textSize);
        }
    }

    public void updateMapRoadNetRendererColor(String propertyName, Object fieldValue, int color) {
        if (mapView != null) {
            mapView.updateRoadNetRendererColor(propertyName, fieldValue, color);
        }
    }

    /**
     * Sets the marker rotation to the heading itself, without adding the map rotation. In
     * non-dynamic navigation, updateMarkerRotation overwrites this on the next update.
     * getLocationMarker may create the marker and add it to the map.
     */
    public void updatemAzimuth(float azimuth) {
        this.azimuth = azimuth;
        if (getLocationMarker().getVisibility() == View.VISIBLE)
            getLocationMarker().setRotation(azimuth);
    }

    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate coordinate) {
        if (mapView != null) {
            return mapView.worldCoordinate2ScreenCoordinate(coordinate);
        }
        return null;
    }

    public void zoomInLevel() {
        if (mapView != null) {
            mapView.zoomIn();
        }
    }

    public void zoomOutLevel() {
        if (mapView != null) {
            mapView.zoomOut();
        }
    }

    /**
     * Holder for the last location. updateLocation creates a new instance for each fix instead of
     * changing fields on the old one.
     */
    private class Position {
        String floorId;
        double x;
        double y;

        /**
         * Leaves floorId null and both coordinates at 0.
         */
        public Position() {
        }

        public Position(String floorId, double x, double y) {
            this.floorId = floorId;
            this.x = x;
            this.y = y;
        }
    }
}
