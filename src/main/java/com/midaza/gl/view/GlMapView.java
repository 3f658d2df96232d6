/*
 * Drives a MapRenderer from a GLSurfaceView that redraws only on demand. Most mutating methods
 * check nothing or the destroyed flag on the calling thread, then wrap a renderer call in a
 * Runnable queued to the GL thread, and often end with requestRender, sometimes only when the
 * renderer reports a change. Camera changes come back to the UI thread through refreshTask and the
 * onViewRefresh hook. The graphUpdating flag blocks new updatePlanarGraphs calls from when a graph
 * is accepted until the renderer reports that rendering started. After onDestroy, queueEvent,
 * requestRender and postIfAlive do nothing. Getters read renderer state directly on the calling
 * thread.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.UiThread;
import android.util.AttributeSet;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.camera.MapCamera;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.NavigationLineRenderer;
import com.midaza.gl.render.Layer;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.util.GlUtils;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.view.event.OnInitEvent;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class GlMapView extends GLSurfaceView {
    /**
     * Holds the view only through a WeakReference, so a pending post does not keep the view
     * strongly reachable; run calls onViewRefresh only while the view is still referenced.
     */
    private static class ViewRefreshTask implements Runnable {
        private WeakReference<GlMapView> viewRef = null;

        private ViewRefreshTask(GlMapView v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void run() {
            if (viewRef != null && viewRef.get() != null) {
                GlMapView view = viewRef.get();
                view.onViewRefresh();
            }
        }
    }

    /**
     * Set on the GL thread when drawPlanarGraph accepts a graph, and cleared by onGraphUpdated
     * when the renderer reports that rendering started; while it is true, updatePlanarGraphs
     * returns without queuing anything.
     */
    protected final AtomicBoolean graphUpdating = new AtomicBoolean(false);
    /**
     * Set once by onDestroy and never cleared in this class; it guards queueEvent, requestRender,
     * postIfAlive, loadModel, addRoadNetFeatures and the marker and polyline adders.
     */
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * limitRatio and defaultSkewAngle are passed to renderer.drawPlanarGraph by
     * updatePlanarGraphs.
     */
    protected float limitRatio = MapEngine.DEFAULT_MAP_LIMIT_RATIO;
    protected int defaultDuration = MapEngine.ANIMATION_DURATION;
    protected float defaultSkewAngle = 0;
    private MapRenderer renderer;
    private final String styleKey;
    /**
     * A single instance is reused for every camera-change post.
     */
    private ViewRefreshTask refreshTask;


    /**
     * Bound to the main looper, so Runnables posted here from the GL thread, such as animation
     * callbacks and postIfAlive tasks, run on the UI thread; the callback declines every message.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });


    public GlMapView(String styleKey, Context context) {
        this(styleKey, context, null);
    }

    /**
     * Configures an OpenGL ES 2 context and EGL config, builds the renderer for the style manager
     * of styleKey, and wires its camera and render callbacks back to this view.
     */
    public GlMapView(String styleKey, Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, which throws IllegalStateException otherwise.
        setEGLContextClientVersion(2);
        if (GlUtils.useDefaultConfigChooser()) {
            // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            setEGLConfigChooser(new GlConfigChooser());
        }
        this.styleKey = styleKey;
        // refreshTask must be assigned before the renderer exists, because the onCameraChanged
        // override reads the field each time it posts.
        refreshTask = new ViewRefreshTask(this);
        renderer =
                new MapRenderer(this, MapEngine.getStyleManager(this.styleKey), context) {
                    @Override
                    public void onCameraChanged(MapCamera camera) {
                        // View.post runs refreshTask on the UI thread, so onViewRefresh always
                        // runs there whichever thread reports the change.
                        post(refreshTask);
                    }
                };
        // setRenderer starts the GL thread; queued events run on it from then on.
        setRenderer(renderer);
        // onRenderStarted clears graphUpdating through onGraphUpdated, and onLayerLoaded forwards
        // each layer name to the subclass hook.
        renderer.renderListener = new MapRenderer.RenderListener() {
            @Override
            public void onRenderStarted() {
                onGraphUpdated();
            }

            @Override
            public void onLayerLoaded(String layerName) {
                onLayerLoadCompleted(layerName);
            }
        };
        // In this mode a frame is drawn only after requestRender or a surface change, which is why
        // mutating methods end with requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Registers the renderer for the holder's surface lifecycle events as well.
        getHolder().addCallback(renderer);
    }


    /**
     * Hook for subclasses, called with the name of each layer that finished loading; does nothing
     * here.
     */
    protected void onLayerLoadCompleted(String layerName) {

    }

    /**
     * Hook run on the UI thread by refreshTask after each camera change; it does nothing here.
     */
    protected void onViewRefresh() {

    }

    /**
     * Runs after a camera animation ends. It resolves label collisions again, with fading, on the
     * GL thread and redraws.
     */
    protected void onAnimationEnded() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.resolveLabelCollisions(true);
                requestRender();
            }
        });
    }

    /**
     * Clears the flag only if it is set, which lets the next updatePlanarGraphs call through.
     */
    protected void onGraphUpdated() {
        graphUpdating.compareAndSet(true, false);
    }

    /**
     * Looks up the current layer list only and casts the result to FeatureLayer; returns null when
     * no "area" layer exists.
     */
    protected FeatureLayer getAreaLayer() {
        Layer areaLayer = getLayer("area");
        if (areaLayer == null) {
            return null;
        }
        return (FeatureLayer) areaLayer;
    }

    /**
     * Walks every floor's LayerList in renderer.floorLayers and collects each "area" layer; floors
     * without one are skipped, and the list is empty when none has one.
     */
    protected List<FeatureLayer> getAreaLayers() {
        List<FeatureLayer> areaLayers = new ArrayList<>();
        Collection<LayerList> layerLists = renderer.floorLayers.values();
        for (LayerList layerList : layerLists) {
            Layer areaLayer = layerList.findLayer("area");
            if (areaLayer != null) {
                areaLayers.add((FeatureLayer) areaLayer);
            }
        }
        return areaLayers;
    }

    protected AreaLineLayer getAreaLineLayer() {
        Layer areaLineLayer = getLayer("areaLine");
        if (areaLineLayer == null) {
            return null;
        }
        return (AreaLineLayer) areaLineLayer;
    }

    /**
     * A null or empty name returns null without a lookup; otherwise only renderer.layers is
     * searched, not the per-floor lists.
     */
    protected Layer getLayer(String layerName) {
        if (StringUtils.isEmpty(layerName)) {
            return null;
        }
        return renderer.layers.findLayer(layerName);
    }

    protected Feature findNearestPointFeature(Coordinate localCoordinate, double threshold) {
        // Any exception from the query is swallowed and reported as null, the same as having no
        // road net layer.
        try {
            // The local coordinate becomes a JTS point via MapEngine.GEOMETRY_FACTORY before
            // picking; the feature of the pick result is returned.
            if (renderer.roadNetLayer != null) {
                return renderer.roadNetLayer
                        .pickPoint(
                                MapEngine.GEOMETRY_FACTORY.createPoint(
                                        localCoordinate.toJTSCoordinate()), threshold)
                        .getFeature();
            } else return null;
        } catch (Exception ignored) {
        }
        return null;
    }

    protected Feature findNearestLineFeature(Coordinate localCoordinate, double threshold) {
        // Same as findNearestPointFeature, but uses pickLine instead of pickPoint.
        try {
            if (renderer.roadNetLayer != null) {
                return renderer.roadNetLayer
                        .pickLine(
                                MapEngine.GEOMETRY_FACTORY.createPoint(
                                        localCoordinate.toJTSCoordinate()), threshold)
                        .getFeature();
            } else return null;
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Built from the map offsets, unlike getCameraCenter, which asks the camera.
     */
    protected Coordinate getCenter() {
        return new Coordinate(renderer.map.getOffsetX(), renderer.map.getOffsetY());
    }

    protected double getCameraZoom() {
        return renderer.map.getCameraZoom();
    }


    /**
     * Returns the navigation feature at index, or null for a negative index, a missing or
     * non-navigation layer, no features, or an index past the end; with three features, index 2
     * gives the third and index 3 gives null.
     */
    protected Feature getNavigationFeature(int index) {
        if (index < 0) {
            return null;
        }
        Layer layer = getLayer("navigationLayer");
        if (layer == null || !(layer instanceof NavigationLineRenderer)) {
            return null;
        }
        NavigationLineRenderer navigationLineRenderer = (NavigationLineRenderer) layer;
        if (navigationLineRenderer.getFeatures() == null
                || navigationLineRenderer.getFeatures().getFeatures() == null
                || navigationLineRenderer.getFeatures().getFeatures().size() == 0) {
            return null;
        }
        ArrayList<Feature> features = navigationLineRenderer.getFeatures().getFeatures();
        if (index >= features.size()) {
            return null;
        }
        return features.get(index);
    }


    /**
     * Reads the renderer's atomic init flag, so it can be polled from any thread.
     */
    protected boolean isInitCompleted() {
        return renderer.initCompleted.get();
    }

    /**
     * Converts screen pixels to map coordinates through the renderer's unprojection; mapToScreen
     * does the reverse projection.
     */
    protected Coordinate screenToMap(float x, float y) {
        return renderer.unprojectCoordinate(x, y);
    }

    protected Coordinate mapToScreen(Coordinate coordinate) {
        return renderer.projectCoordinate(coordinate);
    }


    protected Coordinate getCameraCenter() {
        return renderer.map.getCamera().getCenterCoordinate();
    }


    /**
     * Null until the renderer holds a current graph.
     */
    protected String getCurrentGraphFloorId() {
        if (renderer.currentGraph == null) {
            return null;
        } else {
            return renderer.currentGraph.getFloorId();
        }
    }

    /**
     * Redraws after every removal, unlike removeGeometry, which redraws only on success.
     */
    protected void removeModel(final int id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.removeModel(id);
                requestRender();
            }
        });
    }

    protected void removeGeometry(final int id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Redraws only when the renderer removed geometry with that id.
                if (renderer.removeGeometry(id)) {
                    requestRender();
                }
            }
        });
    }


    /**
     * Runs collision resolution with fading directly on the calling thread, without queuing it to
     * the GL thread or requesting a redraw.
     */
    public void doCollisionDetectionWithAnimator() {
        renderer.resolveLabelCollisions(true);
    }

    /**
     * Sets the frame rate listener.
     *
     * @param listener the listener
     */
    protected void setFpsEvent(FpsEvent listener) {
        renderer.setFpsEvent(listener);
    }

    /**
     * Sets on init delegate.
     *
     * @param delegate the delegate
     */
    protected void setOnInitListener(OnInitEvent delegate) {
        // Assigns the renderer field directly from the calling thread.
        renderer.initListener = delegate;
    }


    /**
     * Applies the color on the GL thread and redraws only when the renderer reports a change;
     * setMapBackgroundImage works the same way with a drawable resource.
     */
    protected void setMapBackgroundColor(@ColorInt final int color) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.setBackgroundColor(color)) {
                    requestRender();
                }
            }
        });
    }


    protected void setMapBackgroundImage(@DrawableRes final int imageRes) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.setBackgroundImage(imageRes)) {
                    requestRender();
                }
            }
        });
    }


    /**
     * Loads the graph directly on the calling thread without queuing and without touching
     * graphUpdating; a null pgr is ignored.
     */
    protected void setPlanarGraphs(PlanarGraph pgr, PlanarGraph oldPgr) {
        if (pgr == null) {
            return;
        }
        renderer.loadPlanarGraph(pgr, oldPgr);
    }

    /**
     * Queues a redraw of the graph with limitRatio and defaultSkewAngle unless pgr is null or an
     * update is still in progress. The flag is read when the call is made, so calls made before
     * the GL thread sets it are all queued.
     */
    protected void updatePlanarGraphs(
            final PlanarGraph pgr,
            final PlanarGraph oldPgr,
            final boolean reload) {
        if (pgr == null) {
            return;
        }
        if (graphUpdating.get()) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.drawPlanarGraph(pgr, oldPgr, reload, limitRatio, defaultSkewAngle)) {
                    // No requestRender is issued here; graphUpdating stays set until the
                    // renderer's onRenderStarted clears it.
                    graphUpdating.compareAndSet(false, true);
                }
            }
        });
    }


    /**
     * Removes every geometry on the GL thread and redraws only if the renderer reports that
     * something was removed.
     */
    protected void clearGeometry() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.removeAllGeometry()) {
                    requestRender();
                }
            }
        });
    }


    /**
     * Validates on the calling thread and throws to the caller: the icon style must exist, and the
     * geometry must be a LineString with coordinates. Drawing happens later on the GL thread.
     */
    protected void startNavigation(final Feature feature, final String styleName) {
        if (renderer.map.getStyleManager().getIconStyle(styleName) == null) {
            throw new IllegalArgumentException("Could not load navigation style " + styleName);
        }
        if (feature == null
                || feature.getGeometry() == null
                || !(feature.getGeometry() instanceof LineString)) {
            throw new IllegalArgumentException("navigation geometry must lineString");
        }
        if (feature.getGeometry().getCoordinates() == null
                || feature.getGeometry().getCoordinates().length == 0) {
            throw new NullPointerException("geometry is null or geometry coordinates is null !");
        }
        // The merge result serves only the coordinate check below; the original feature is what
        // gets drawn.
        LineMerger lineMerger = new LineMerger();
        lineMerger.add(feature.getGeometry());
        List mergeLineString = (List) lineMerger.getMergedLineStrings();
        LineString lineString = (LineString) mergeLineString.get(0);
        if (lineString.getCoordinates().length == 0) {
            throw new IllegalArgumentException("the lineString must above 2 point!");
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A missing navigation layer makes the queued task return without drawing.
                Layer layer = getLayer("navigationLayer");
                if (layer == null) {
                    return;
                }
                NavigationLineRenderer navigationLineRenderer = (NavigationLineRenderer) layer;
                navigationLineRenderer.drawNavigationLine(feature, styleName);
                requestRender();
            }
        });
    }


    protected void clearNavigation() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer("navigationLayer");
                if (layer == null) {
                    return;
                }
                NavigationLineRenderer navigationLineRenderer = (NavigationLineRenderer) layer;
                navigationLineRenderer.clear();
                requestRender();
            }
        });
    }

    /**
     * Returns 0 when the navigation layer is missing or has another type; otherwise returns the
     * size of its feature list.
     */
    protected int getNavigationFeatureCount() {
        Layer layer = getLayer("navigationLayer");
        if (layer == null || !(layer instanceof NavigationLineRenderer)) {
            return 0;
        }
        NavigationLineRenderer navigationLineRenderer = (NavigationLineRenderer) layer;
        return navigationLineRenderer.getFeatures().getFeatures().size();
    }


    /**
     * A null key is ignored; the feature with that id is removed on the GL thread, with a redraw
     * only if one was removed.
     */
    protected void removeNavigationFeature(final String key) {
        if (key == null) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer("navigationLayer");
                if (layer == null) {
                    return;
                }
                NavigationLineRenderer navigationLineRenderer = (NavigationLineRenderer) layer;
                if (navigationLineRenderer.removeByFeatureId(key)) {
                    requestRender();
                }
            }
        });
    }


    protected void removeAllModels() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.removeAllModels();
                requestRender();
            }
        });
    }

    /**
     * Recolours the road net features whose property has the value.
     *
     * @param name  the name
     * @param value the value
     */
    protected void setRoadNetColor(final String name, final Object value, final int color) {
        // Runs on the GL thread and redraws only when the renderer reports that a road net color
        // changed.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.setRoadNetColor(name, value, color)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * Shows or hides the named layer and redraws only when the renderer reports a change.
     */
    protected void setLayerVisible(final String name, final boolean show) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.setLayerVisible(name, show)) {
                    requestRender();
                }
            }
        });
    }

    protected MapCamera getDefaultCamera() {
        return renderer.map.getCamera();
    }


    /**
     * Sets the camera limits on the GL thread without requesting a redraw.
     */
    protected void setCameraBounds(final CameraBounds bounds) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.map.setCameraLimits(bounds);
            }
        });
    }

    /**
     * Redraws only when the renderer reports that the model with this id was updated.
     */
    protected void updateModelOption(final int id, final ModelRenderOption option) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.updateModel(id, option)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * Load model.
     *
     * @param type    the type
     * @param folder  the folder
     * @param file    the file
     * @param compact the loader's compact flag
     * @param option  the render option
     */
    protected void loadModel(
            final int id,
            final IModelLoader.FileType type, final String folder, final String file,
            final boolean compact,
            final ModelRenderOption option) {
        // Dropped after destruction; the queued task adds the model but does not request a redraw
        // itself.
        if (destroyed.get()) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addModel(id, type, folder, file, compact, option);
            }
        });
    }

    /**
     * Wraps the caller's callback so the start and end events are posted to the UI thread through
     * mainHandler; on end it also runs onAnimationEnded, which queues label collision resolution.
     * The animation itself starts on the GL thread with animateGesture.
     */
    @UiThread
    protected final void animateCameraWithEasing(final CameraUpdate update, final int duration,
            final CameraAnimCallback centerCallback) {
        final CameraAnimCallback callback = new CameraAnimCallback() {

            @Override
            public void onAnimEnd() {
                GlMapView.this.onAnimationEnded();
                if (centerCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            centerCallback.onAnimEnd();
                        }
                    });
                }
            }

            @Override
            public void onAnimStart() {
                if (centerCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            centerCallback.onAnimStart();
                        }
                    });
                }
            }
        };
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.map.getCamera().animateGesture(update, duration, callback);
            }
        });
    }

    /**
     * Same wrapping as animateCameraWithEasing, but it starts the camera with animateTo instead of
     * animateGesture.
     */
    @UiThread
    protected final void animateCameraTo(final CameraUpdate update, final int duration,
            final CameraAnimCallback centerCallback) {
        final CameraAnimCallback callback = new CameraAnimCallback() {

            @Override
            public void onAnimEnd() {
                GlMapView.this.onAnimationEnded();
                if (centerCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            centerCallback.onAnimEnd();
                        }
                    });
                }
            }

            @Override
            public void onAnimStart() {
                if (centerCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            centerCallback.onAnimStart();
                        }
                    });
                }
            }
        };
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.map.getCamera().animateTo(update, duration, callback);
            }
        });
    }

    /**
     * Posts r to the UI thread unless the view has been destroyed.
     */
    protected void postIfAlive(Runnable r) {
        if (destroyed.get()) {
            return;
        }
        mainHandler.post(r);
    }

    /**
     * Add marker.
     *
     * @param point    the point
     * @param radius   the radius
     * @param color    the color
     * @param size     the size
     */
    protected void addCircleMarker(
            final int id,
            final Coordinate point, final double radius, @ColorInt final int color, final float size) {
        // Null points and negative size or radius are rejected; zero is accepted.
        if (destroyed.get() || point == null || size < 0 || radius < 0) {
            return;
        }
        // Adds the circle on the GL thread and always redraws afterwards.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addPoint(id, point, radius, color, size);
                requestRender();
            }
        });
    }

    /**
     * Add marker.
     *
     * @param point    the point
     * @param radius   the radius
     * @param color    the color
     * @param size     the size
     */
    protected void addCircleMarkerWithStroke(
            final int id,
            final Coordinate point, final double radius, @ColorInt final int color,
            @ColorInt final int strokeColor, final float size) {
        // Uses the same input checks as addCircleMarker, then draws the point with a stroke color.
        if (destroyed.get() || point == null || size < 0 || radius < 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addBorderedPoint(id, point, radius, color, strokeColor, size);
                requestRender();
            }
        });
    }


    /**
     * Add polyline.
     *
     * @param polyline the polyline
     * @param color    the color
     * @param size     the size
     */
    protected void addPolyline(
            final int id,
            final Coordinate[] polyline, @ColorInt final int color, final float size) {
        // A null or empty array is ignored; a single coordinate is still passed on to the
        // renderer.
        if (destroyed.get() || polyline == null || polyline.length == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addPolyline(id, polyline, color, size);
                requestRender();
            }
        });
    }

    /**
     * Add polyline.
     *
     * @param polyline    the polyline
     * @param color       the color
     * @param borderColor the border color
     * @param size        the size
     */
    protected void addPolylineWithBorder(
            final int id,
            final Coordinate[] polyline, @ColorInt final int color,
            @ColorInt final int borderColor, final float size) {
        // Uses the same input checks as addPolyline, but hands the points and both colors to
        // renderer.addPolygon.
        if (destroyed.get() || polyline == null || polyline.length == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addPolygon(id, polyline, color, borderColor, size);
                requestRender();
            }
        });
    }

    /**
     * Shows the background on the GL thread and always redraws; hideBackgroundImage, hideLogo and
     * showLogo follow the same pattern with the background and the overlay.
     */
    protected void showBackgroundImage() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.showBackground();
                requestRender();
            }
        });
    }

    protected void hideBackgroundImage() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.hideBackground();
                requestRender();
            }
        });
    }


    protected void hideLogo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.hideOverlay();
                requestRender();
            }
        });
    }


    protected void showLogo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.showOverlay();
                requestRender();
            }
        });
    }


    /**
     * Dropped after destruction; otherwise adds the collection to the road net with the given
     * color and size, then redraws.
     */
    protected void addRoadNetFeatures(final FeatureCollection collection, final int color,
            final float size) {
        if (destroyed.get()) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.addFeatures(collection, color, size);
                requestRender();
            }
        });
    }

    protected void tiltBy(final float h) {
        // Zero is skipped. Any other value goes to renderer.tiltBy.
        if (h == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.tiltBy(h);
                requestRender();
            }
        });
    }


    /**
     * A zero delta is skipped; any other value is passed to renderer.zoomBy.
     */
    protected void scaleBy(final float delta) {
        if (delta == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.zoomBy(delta);
                requestRender();
            }
        });
    }


    protected void rotateBy(final float h) {
        // Zero is skipped. Any other value goes to renderer.rotateBy.
        if (h == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.rotateBy(h);
                requestRender();
            }
        });
    }


    protected void panBy(final float dx, final float dy) {
        // Skipped only when both deltas are zero; a call of (0, 5) still pans.
        if (dx == 0 && dy == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.panBy(dx, dy);
                requestRender();
            }
        });
    }


    /**
     * Moves the overlay on the GL thread and redraws; no range check is made here.
     */
    protected void setOverlayPosition(final float x, final float y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateOverlayOffset(x, y);
                requestRender();
            }
        });
    }


    // Once destroyed, GL events and render requests are dropped.
    @Override
    public void queueEvent(Runnable runnable) {
        if (destroyed.get()) {
            return;
        }
        super.queueEvent(runnable);
    }

    /**
     * Queued tasks call this too, so a task that runs after onDestroy still draws nothing.
     */
    @Override
    public void requestRender() {
        if (destroyed.get()) {
            return;
        }
        super.requestRender();
    }


    /**
     * Null endpoints are ignored. The callback is handed straight to the renderer, so unlike
     * animateCameraTo it is neither posted to the UI thread nor followed by onAnimationEnded.
     */
    protected void animateToBounds(
            final Coordinate from,
            final Coordinate to,
            final int duration,
            final double minZoom,
            final CameraAnimCallback callback) {
        if (from == null || to == null) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.animateCamera(from, to, duration, minZoom, callback);
            }
        });
    }


    protected void clearRoadNet() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Redraws only if the road net layer actually changed.
                if (renderer.clearRoadNet()) {
                    requestRender();
                }
            }
        });
    }

    /**
     * The flag is set first so later queueEvent, requestRender and postIfAlive calls do nothing;
     * then the renderer is destroyed and all pending mainHandler posts, including wrapped
     * animation callbacks, are removed.
     */
    public void onDestroy() {
        destroyed.compareAndSet(false, true);
        renderer.destroy();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        LogUtils.logError("onLowMemory !!!!!");
        renderer.handleLowMemory();
    }

    /**
     * Pausing and resuming are delegated entirely to the renderer's pause and resume methods.
     */
    @Override
    public void onPause() {
        renderer.pause();
    }

    @Override
    public void onResume() {
        renderer.resume();
    }
}
