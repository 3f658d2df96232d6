/*
 * Renders an indoor map on a GlMapView's GL thread and gives the view camera, layer, geometry,
 * model and background calls. drawPlanarGraph merges a floor with its base graph, cancels pending
 * work, fits the scale, rebuilds the shared layer list and requests a frame. onDrawFrame then
 * draws the background, the sorted layers and the overlay, and the first frame after each rebuild
 * notifies the RenderListener. The GLMapContext is only created in onSurfaceCreated, so most calls
 * need the surface to exist first. Surface callbacks set a detached flag, and while it is set,
 * queuing GL work waits until the surface returns or destroy runs.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.view.SurfaceHolder;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.MapCamera.CameraListener;
import com.midaza.gl.label.callback.LoadCallback;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.layer.BackgroundLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.GeometryLayer;
import com.midaza.gl.layer.ImageOverlay;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.layer.NavigationLineRenderer;
import com.midaza.gl.layer.RoadNetLayer;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.geometry.RectD;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.plugin.obj.ObjModelLoader;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.IoUtils;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.view.event.OnInitEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Layers that load asynchronously report back through LayerCallback. Listeners are always invoked
 * on the UI thread through the view's post methods.
 */
abstract class MapRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback, CameraListener {
    GLMapContext map=null;//地图上下文对象
    private BackgroundLayer backgroundLayer=null;//背景图层对象
    private StyleProvider style=null;//地图样式对象
    RenderListener renderListener=null;//渲染回调对象
    private GlMapView glView=null;//当前View对象
    private Context context=null;//上下文对象
    private IModelLoader modelLoader =null;//模型加载器	
    private IBitmapLoader bitmapLoader=null;//位图加载器
    /**
     * Monitor for threads blocked in queueEvent or setContinuousRendering while the surface is
     * detached; surfaceCreated and destroy wake them with notifyAll.
     */
    private final Object surfaceLock = new Object();
    private final AtomicBoolean surfaceDetached = new AtomicBoolean(false);//是否拆离了surface

    OnInitEvent initListener =null;

    PlanarGraph currentGraph=null;
    /**
     * Set only when an init listener was registered before onSurfaceCreated ran.
     */
    AtomicBoolean initCompleted =new AtomicBoolean(false);//是否初始化完成
    LayerList layers=new LayerList();//绘制图层列表
    /**
     * Filled by loadPlanarGraph with one list per floor id. onDrawFrame draws only the layers
     * field, not these lists.
     */
    Map<String, LayerList> floorLayers=new HashMap<>();//楼层图层列表

    private AtomicBoolean renderPending=new AtomicBoolean(true); // true while the next drawn frame should notify the render listener
    /**
     * Counts frames from 0 to 49 for resolveCollisionsPeriodically.
     */
    private int frameCount=0;
    /**
     * Held by loadPlanarGraph while it builds a floor's layer list.
     */
    final ReentrantLock drawLock=new ReentrantLock();//绘制线程同步锁

    /**
     * Created on first use by getRoadNetLayer and reset to null on each drawPlanarGraph.
     */
    RoadNetLayer roadNetLayer=null;//路网图层
    private ImageOverlay overlayLayer;//覆盖图层
    private FpsEvent fpsEvent = FpsEvent.DEFAULT;//帧率监听

    private ModelLayer modelLayer=null;//模型图层


    //构造方法，初始化上述的相关变量
    MapRenderer(GlMapView glView, StyleProvider style, Context context) {
        this.glView = glView;
        this.context = context;
        // The bitmap loader follows the view lifecycle through resume, pause, handleLowMemory and
        // destroy.
        this.bitmapLoader = MapEngine.createBitmapLoader(context);
        this.style = style;

        modelLoader =new ObjModelLoader(context);
    }

    /**
     * map stays null until onSurfaceCreated, so projection and camera calls made before then throw
     * NullPointerException.
     */
    Coordinate projectCoordinate(Coordinate source) {
        return map.worldToScreen(source);
    }

    void resume() {
        this.bitmapLoader.onResume();
    }

    void zoomBy(float delta) {
        this.map.getCamera().zoomByDelta(delta);
    }

    void panBy(float dx, float dy) {
        this.map.getCamera().panBy(dx, dy);
    }

    /**
     * modelLayer is first created by drawPlanarGraph; until then, model calls do nothing or
     * return false.
     */
    void removeModel(int modelId) {
        if (this.modelLayer == null) {
            return;
        }
        this.modelLayer.removeById(modelId);
    }

    void addPoint(int id, Coordinate position, double radius, @ColorInt int color, float width) {
        // getGeometryLayer creates the geometry layer on first use, so adding shapes never fails
        // for lack of a layer.
        getGeometryLayer().addCircle(id, position, radius, width, color);
    }

    void addBorderedPoint(int id, Coordinate position, double radius, @ColorInt int fillColor, @ColorInt int borderColor, float borderSize) {
        getGeometryLayer().addOutlinedCircle(id, position, radius, borderSize, fillColor, borderColor);
    }

    void addModel(int modelId, IModelLoader.FileType type, String folder, String file, boolean compact, ModelRenderOption option) {
        if (this.modelLayer == null) {
            return;
        }
        this.modelLayer.loadModelAsync(modelId, type, folder, file, compact, option);
    }

    void addPolyline(int id, Coordinate[] points, @ColorInt int color, float thick) {
        getGeometryLayer().addLine(id, points, thick, color);
    }

    void addPolygon(int id, Coordinate[] vertices, @ColorInt int fillColor, @ColorInt int borderColor, float thick) {
        getGeometryLayer().addOutlinedLine(id, vertices, thick, fillColor, borderColor);
    }

    /**
     * 加载指定的图元信息
     * @param floor
     * @param base
     */
    void loadPlanarGraph(PlanarGraph floor, PlanarGraph base) {
        // The lock is taken before the checks, so the early return for a null floor still unlocks
        // in finally.
        this.drawLock.lock();
        try {
            //检查Map和样式是否准备好
            if (this.map == null) {
                LogUtils.logError("Could not renderer map.OpenGL is null Ready.");
            } else if (this.style == null) {
                LogUtils.logError("Could not renderer map.Style error,check MapEngine##loadStyle.");
            } else if (floor == null) {
                return;
            } else {
                LogUtils.logError("loadPlanarGraph :" + floor.getFloorId());

                // Builds a separate layer list for this floor only. The camera, currentGraph and
                // the drawn layers are left unchanged.
                PlanarGraph merged = PlanarGraphUtils.mergePlanarGraphs(base, floor);
                LayerList layerList = new LayerList();
                layerList.releaseLayers();
                NavigationLineRenderer navLayer = null;
                try {
                    navLayer = (NavigationLineRenderer) layerList.findLayer("navigationLayer");
                } catch (Exception e) {
                }
                //如果存在"frame"类型数据，则添加FeatureLayer，AreaLineLayer图层
                if (merged.getFeatureCollectionByName("frame") != null && this.style.getPolygonStyle("frame", null) != null) {
                    FeatureLayer frameLayer = new FeatureLayer(map, "frame", new FeatureCollection[]{PlanarGraphUtils.getFeatureCollection(merged, "frame")});
                    frameLayer.setLoadCallback(new LayerCallback(MapRenderer.this, "frame"));
                    layerList.addLayer(frameLayer);

                    AreaLineLayer lineLayer = new AreaLineLayer(map, "frameLine", new FeatureCollection[]{PlanarGraphUtils.getFeatureCollection(merged, "frame")});
                    layerList.addLayer(lineLayer);
                }
                //如果存在"Area"类型和"shop"类型数据，则添加FeatureLayer，AreaLineLayer，以及LabelLayer图层
                if (merged.getFeatureCollectionByName("area") != null || merged.getFeatureCollectionByName("shop") != null) {
                    FeatureCollection areas = PlanarGraphUtils.getFeatureCollection(merged, "area");
                    FeatureCollection shops = PlanarGraphUtils.getFeatureCollection(merged, "shop");
                    // Area and shop features share one fill layer, one outline layer and one label
                    // layer.
                    FeatureLayer areaLayer = new FeatureLayer(map, "area", new FeatureCollection[]{areas, shops});
                    areaLayer.setLoadCallback(new LayerCallback(MapRenderer.this, "area"));
                    layerList.addLayer(areaLayer);

                    AreaLineLayer areaLineLayer = new AreaLineLayer(map, "areaLine", new FeatureCollection[]{areas, shops});
                    layerList.addLayer(areaLineLayer);

                    LabelLayer areaNameLayer = new LabelLayer(map, bitmapLoader, "areaText", areas, shops);
                    layerList.addLayer(areaNameLayer);
                }
                //如果存在"Facility"类型数据，则添加LabelLayer图层
                if (merged.getFeatureCollectionByName("facility") != null) {
                    LabelLayer pointNameLayer = new LabelLayer(map, bitmapLoader, "facility", PlanarGraphUtils.getFeatureCollection(merged, "facility"));
                    layerList.addLayer(pointNameLayer);
                }

                //NavigationLineRenderer
                if (navLayer != null) {
                    layerList.addLayer(navLayer);
                } else {
                    NavigationLineRenderer navLayer2 = new NavigationLineRenderer(this.map, "navigationLayer");
                    layerList.addLayer(navLayer2);
                }

                //modelLayer
                ModelLayer modelLayer = new ModelLayer(this.map, this.modelLoader);
                modelLayer.setVisible(true);
                layerList.addLayer(modelLayer);


                // The list is sorted by elevation before it is stored. put replaces any list
                // already kept for the same floor id.
                layerList.sortLayers();
                floorLayers.put(floor.getFloorId(), layerList);
            }
        } finally {
            drawLock.unlock();
        }


    }
    void animateCamera(Coordinate from, Coordinate to, int duration, double minZoom, CameraAnimCallback cameraAnimCallback) {
        // Does nothing until the map exists and a graph has been drawn.
        if (this.map == null || this.map.getCamera() == null) {
            return;
        }
        if (this.currentGraph == null) {
            return;
        }

        this.map.getCamera().animateToBounds(from, to, duration, minZoom, cameraAnimCallback);
    }

    void addFeatures(FeatureCollection collection, int color, float strokeWidth) {
        // Features without geometry are skipped. The first feature that has geometry creates the
        // road net layer and sorts it into the layer list.
        for (Feature feature : collection.getFeatures()) {
            if (feature.getGeometry() == null) {
                continue;
            }
            RoadNetLayer segmentLayer = getRoadNetLayer();
            segmentLayer.addFeature(feature, color, strokeWidth);
        }
    }

    void setFpsEvent(FpsEvent fpsEvent) {
        this.fpsEvent = fpsEvent;
    }

    void resolveLabelCollisions(boolean fading) {
        this.map.getLabelManager().resolveCollisions(fading);
    }

    boolean updateModel(int modelId, ModelRenderOption option) {
        if (this.modelLayer == null) {
            return false;
        }
        return this.modelLayer.setRenderOption(modelId, option);
    }

    /**
     * Returns false without changing anything when the map, style or floor is missing; otherwise
     * it rebuilds the view and returns true.
     */
    boolean drawPlanarGraph(PlanarGraph floor, PlanarGraph base, boolean reload, float initMapScale, float skewAngle) {
        if (this.map == null) {
            LogUtils.logError("Could not renderer map.OpenGL is null Ready.");
            return false;
        } else if (this.style == null) {
            LogUtils.logError("Could not renderer map.Style error,check MapEngine##loadStyle.");
            return false;
        } else if (floor == null) {
            return false;
        } else {
            LogUtils.logError("drawPlanarGraph :" + floor.getFloorId());
            // The first draw always counts as a reload, so the scale fit and the tilt below apply
            // to it.
            if (this.currentGraph == null) {
                reload = true;
            }
            this.currentGraph = PlanarGraphUtils.mergePlanarGraphs(base, floor);
            // Pending bitmap loads, queued map work and placed labels belong to the previous
            // graph, so they are dropped before rebuilding.
            this.bitmapLoader.cancelAll();
            this.map.getDispatcher().cancelAll();
            this.map.getLabelManager().clear();

            this.map.getCamera().stopAnimation();
            double centerX = currentGraph.getMapCenterX();
            double centerY = currentGraph.getMapCenterY();
            this.map.setOffset(reload, centerX, centerY);
            float scale = this.map.getMapScale();
            // The scale is refitted on a reload or while it still equals 60. The envelope's
            // left-top corner is projected, and the larger of its absolute x/w and y/w is divided
            // by the requested scale. For example, x = 120, y = 80, w = 1 and initMapScale = 2
            // give 120 / 2 = 60.
            if (scale == 60F || reload) {
                RectD bounds = currentGraph.getEnvelopeRect();
                Coordinate minCorner = new Coordinate(bounds.left, bounds.top);
                Vector4 topClone = this.map.projectCoordinate(minCorner, 1F);
                float sx = Math.abs(topClone.getX() / topClone.getW());
                float sy = Math.abs(topClone.getY() / topClone.getW());
                if (sx > sy) {
                    initMapScale = sx / initMapScale;
                } else {
                    initMapScale = sy / initMapScale;
                }
                this.map.setMapScale(initMapScale);
            }
            // Tilt is applied only on a reload with a nonzero skew angle.
            if (reload && skewAngle != 0) {
                this.map.getCamera().tiltBy(skewAngle);
            }
            // Navigation line data is cleared and the other layers are released. The list is then
            // rebuilt with the same layer kinds that loadPlanarGraph uses.
            this.layers.releaseLayers();

            roadNetLayer=null;
            NavigationLineRenderer navigationLineRenderer=null;
            try{
                // A layer under this name that is not a NavigationLineRenderer fails the cast and
                // is treated as absent.
                navigationLineRenderer= (NavigationLineRenderer) this.layers.findLayer("navigationLayer");
            }catch (Exception e){
                navigationLineRenderer=null;
            }
            if (currentGraph.getFeatureCollectionByName("frame") != null && this.style.getPolygonStyle("frame", null) != null) {
                FeatureLayer featureLayer = new FeatureLayer(this.map, "frame",
                        new FeatureCollection[]{PlanarGraphUtils.getFeatureCollection(currentGraph, "frame")});
                featureLayer.setLoadCallback(new LayerCallback(MapRenderer.this, "frame"));
                this.layers.addLayer(featureLayer);
                AreaLineLayer lineLayer = new AreaLineLayer(this.map, "frameLine",
                        new FeatureCollection[]{PlanarGraphUtils.getFeatureCollection(currentGraph, "frame")});
                this.layers.addLayer(lineLayer);
            }
            //如果存在"Area"类型和"shop"类型数据，则添加FeatureLayer，AreaLineLayer，以及LabelLayer图层
            if (currentGraph.getFeatureCollectionByName("area") != null || currentGraph.getFeatureCollectionByName("shop") != null) {
                FeatureCollection areas = PlanarGraphUtils.getFeatureCollection(currentGraph, "area");
                FeatureCollection shops = PlanarGraphUtils.getFeatureCollection(currentGraph, "shop");
                FeatureLayer areaLayer = new FeatureLayer(this.map, "area", new FeatureCollection[]{areas, shops});
                areaLayer.setLoadCallback(new LayerCallback(MapRenderer.this, "area"));
                this.layers.addLayer(areaLayer);
                AreaLineLayer areaLineLayer = new AreaLineLayer(this.map, "areaLine", new FeatureCollection[]{areas, shops});
                this.layers.addLayer(areaLineLayer);
                LabelLayer areaNameLayer = new LabelLayer(this.map, this.bitmapLoader, "areaText", areas, shops);
                this.layers.addLayer(areaNameLayer);
            }
            if (currentGraph.getFeatureCollectionByName("facility") != null) {
                LabelLayer pointNameLayer = new LabelLayer(this.map, this.bitmapLoader, "facility",
                        PlanarGraphUtils.getFeatureCollection(currentGraph, "facility"));
                this.layers.addLayer(pointNameLayer);
            }
            //NavigationLineRenderer
            if (navigationLineRenderer != null) {
                this.layers.addLayer(navigationLineRenderer);
            } else {
                NavigationLineRenderer navLayer2 = new NavigationLineRenderer(this.map, "navigationLayer");
                this.layers.addLayer(navLayer2);
            }
            // Only the first draw creates the model layer. Later draws reuse the same object and
            // re-add it to the rebuilt list.
            if (modelLayer == null){
                this.modelLayer = new ModelLayer(this.map, this.modelLoader);
            }
            this.modelLayer.setVisible(true);
            this.layers.addLayer(modelLayer);


            this.layers.sortLayers();

            RectD bounds = currentGraph.getEnvelopeRect();
            CameraBounds cameraBounds = null;
            if (bounds != null) {
                // Camera limits span from the left-bottom corner to the right-top corner. A graph
                // without an envelope sets null limits.
                cameraBounds = new CameraBounds(new Coordinate(bounds.left, bounds.bottom),
                        new Coordinate(bounds.right, bounds.top));
            }
            this.map.setCameraLimits(cameraBounds);
            // Re-arms the first-frame notification in onDrawFrame.
            this.renderPending.compareAndSet(false, true);
            System.gc();
            this.map.requestRender();
            return true;
        }
    }

    boolean setRoadNetColor(String name, Object value, int color) {
        if (this.roadNetLayer != null) {
            return this.roadNetLayer.setColorByProperty(name, value, color);
        }
        return false;
    }

    boolean setLayerVisible(String layerId, boolean visible) {
        return this.layers.setLayerVisible(layerId, visible);
    }

    Coordinate unprojectCoordinate(float x, float y) {
        return this.map.screenToWorld(x, y);
    }

    void pause() {
        this.bitmapLoader.onPause();
    }

    void rotateBy(float delta) {
        this.map.getCamera().rotateBy(delta);
    }

    boolean setBackgroundColor(@ColorInt int color) {
        // A solid color can be set only while the background is not textured. setBackgroundImage
        // needs the opposite state, which showBackground and hideBackground switch.
        if (this.backgroundLayer.isTextured()) {
            return false;
        }
        this.backgroundLayer.setColor(color);
        this.backgroundLayer.applyClearColor();
        return true;
    }

    void destroy() {
        // Clears the detached flag and wakes every thread waiting in the map context before
        // resources are released, so no caller stays blocked.
        synchronized (this.surfaceLock) {
            try {
                this.surfaceDetached.compareAndSet(true, false);
                this.surfaceLock.notifyAll();
            } catch (Exception e) {
            }
        }

        this.bitmapLoader.onDestroy();
        this.layers.destroyLayers();
        this.floorLayers.clear();

        // The model layer is released separately and nulled, so later model calls become no-ops.
        if (this.modelLayer != null) {
            this.modelLayer.release();
            this.modelLayer = null;
        }
        if (this.map != null) {
            this.map.release();
        }
    }

    void tiltBy(float delta) {
        this.map.getCamera().tiltBy(delta);
    }

    /**
     * Ignored until the first onSurfaceChanged creates the overlay.
     */
    void updateOverlayOffset(float x, float y) {
        if (this.overlayLayer != null) {
            this.overlayLayer.setPosition(this.map, x, y);
        }
    }

    boolean setBackgroundImage(@DrawableRes int backgroundRes) {
        if (!this.backgroundLayer.isTextured()) {
            return false;
        }
        return this.backgroundLayer.setDrawableResource(backgroundRes);
    }
    void handleLowMemory() {
        this.bitmapLoader.onLowMemory();
    }

    /**
     * Uses findGeometryLayer, so removing shapes never creates a geometry layer.
     */
    boolean removeGeometry(int geometryId) {
        GeometryLayer geometryLayer = findGeometryLayer();
        if (geometryLayer == null) {
            return false;
        }
        return geometryLayer.removeById(geometryId);
    }

    void removeAllModels() {
        if (this.modelLayer == null) {
            return;
        }
        this.modelLayer.removeAll();
    }

    /**
     * Only switches the mode; setBackgroundImage and setBackgroundColor check it.
     */
    void showBackground() {
        this.backgroundLayer.setTextured(true);
    }

    void hideBackground() {
        this.backgroundLayer.setTextured(false);
    }

    void showOverlay() {
        if (this.overlayLayer != null) {
            this.overlayLayer.setVisible(true);
        }
    }

    void hideOverlay() {
        if (this.overlayLayer != null) {
            this.overlayLayer.setVisible(false);
        }
    }


    /**
     * A layer named GeometryLayer that is not a GeometryLayer fails the cast and is treated as
     * absent. A new layer is appended without sorting, so it draws after every other layer until
     * the next sortLayers.
     */
    GeometryLayer getGeometryLayer() {
        GeometryLayer geometryLayer = null;
        try {
            geometryLayer = (GeometryLayer) this.layers.findLayer("GeometryLayer");
        } catch (Exception e) {
        }
        if (geometryLayer == null) {
            geometryLayer = new GeometryLayer(this.map);
            this.layers.addLayer(geometryLayer);
        }
        return geometryLayer;
    }

    GeometryLayer findGeometryLayer() {
        GeometryLayer geometryLayer = null;
        try {
            geometryLayer = (GeometryLayer) this.layers.findLayer("GeometryLayer");
        } catch (Exception e) {
        }
        return geometryLayer;
    }

    /**
     * Removes every geometry item. False when there is no geometry layer or it held nothing.
     */
    boolean removeAllGeometry() {
        GeometryLayer geometryLayer = findGeometryLayer();
        boolean removed=false;
        if (geometryLayer == null) {
            removed=false;
        }else{
            removed=geometryLayer.removeAll();
        }
        return removed;
    }

    RoadNetLayer getRoadNetLayer() {
        // Sorted in right away, because the road net can be added after the graph's layers are
        // built.
        if (this.roadNetLayer == null) {
            this.roadNetLayer = new RoadNetLayer(this.map);
            this.layers.addLayer(this.roadNetLayer);
            this.layers.sortLayers();
        }
        return this.roadNetLayer;
    }

    boolean clearRoadNet() {
        // Returns true whenever the layer exists, even if it was already empty.
        if (this.roadNetLayer != null) {
            this.roadNetLayer.removeAll();
            return true;
        }
        return false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Draw order: the background first, then depth testing with LEQUAL so that later layers
        // still pass at equal depth, then labels, the layers in elevation order and the overlay on
        // top.
        this.backgroundLayer.update(this.map);
        this.map.enableDepthTest();
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        resolveCollisionsPeriodically();
        this.layers.updateLayers(this.map);
        drawOverlay();
        GLES20.glFlush();
        // Only the first frame after renderPending is set does this. It tells the listener on the
        // UI thread, then after 500 ms resolves label collisions without fading and asks for
        // another frame.
        if (this.renderPending.compareAndSet(true, false)) {
            final MapRenderer self = MapRenderer.this;
            this.glView.postIfAlive(new Runnable() {
                @Override
                public void run() {
                    if (self.renderListener != null) {
                        self.renderListener.onRenderStarted();
                    }
                }
            });
            this.glView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapRenderer.this.resolveLabelCollisions(false);
                    MapRenderer.this.glView.requestRender();
                }
            }, 500);
        }
    }

    // 每50帧重新处理一次标注碰撞
    private void resolveCollisionsPeriodically() {
        // Runs on frames 0, 50, 100 and so on: labels fade in placement only when no first-frame
        // notification is pending.
        if (this.frameCount == 50) {
            this.frameCount = 0;
        }
        if (this.frameCount % 50 == 0) {
            if (this.renderPending.get()) {
                resolveLabelCollisions(false);
            } else {
                resolveLabelCollisions(true);
            }
        }
        // Incremented after the check, so between resets the counter runs from 1 up to 50.
        this.frameCount++;
    }

    private void drawOverlay() {
        if (this.overlayLayer != null) {
            this.overlayLayer.draw(this.map);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.map.onSurfaceChanged(width, height);
        // The overlay is created on the first size change, and its vertices are recomputed for
        // every new surface size.
        if (this.overlayLayer == null) {
            this.overlayLayer = new ImageOverlay(this.map);
        }
        this.overlayLayer.updateVertices(this.map);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        final MapRenderer self = MapRenderer.this;
        // A new map context is built each time the surface is created. Its two overrides hold the
        // calling thread while the surface is detached, then forward the work to the view.
        this.map = new GLMapContext(this.context, this.style) {
            @Override
            public void queueEvent(final Runnable r) {
                // Waits only while detached. An interrupt during the wait drops the runnable
                // without queuing it.
                if (self.surfaceDetached.get()) {
                    synchronized (self.surfaceLock) {
                        try {
                            // Checked again under the lock: a surface back in between has already
                            // notified.
                            if (self.surfaceDetached.get()) {
                                self.surfaceLock.wait();
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                self.glView.queueEvent(r);
            }

            @Override
            public void setContinuousRendering(final boolean continuous) {
                if (self.surfaceDetached.get()) {
                    synchronized (self.surfaceLock) {
                        try {
                            if (self.surfaceDetached.get()) {
                                self.surfaceLock.wait();
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                // When continuous rendering is turned on, label collisions are first resolved
                // without fading, then a frame is requested.
                Runnable requestRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (continuous) {
                            self.resolveLabelCollisions(false);
                        }
                        self.glView.requestRender();
                    }
                };
                // On the GL thread the request goes through queueEvent; on any other thread it
                // runs directly.
                if (IoUtils.isGlThread()) {
                    queueEvent(requestRunnable);
                } else {
                    requestRunnable.run();
                }
            }
        };
        this.map.setCameraListener(this);
        // The background is built once and survives surface recreation. Without a style it is
        // built from three fixed float values.
        if (this.backgroundLayer == null) {
            if (this.style == null) {
                this.backgroundLayer = new BackgroundLayer(this.map, 0.1F, 0.4F, 0.5F);
            } else {
                this.backgroundLayer = new BackgroundLayer(this.map, this.style.getBackgroundImage(), this.style.getBackgroundColor());
            }
        }
        this.backgroundLayer.applyClearColor();
        // The GL_ONE / GL_ONE_MINUS_SRC_ALPHA blend expects premultiplied alpha. An unpack
        // alignment of 1 lets texture rows of any byte width upload without padding.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The init event fires only if a listener was set before the surface was created, and it
        // runs on the UI thread.
        if (this.initListener !=null) {
            this.initCompleted.compareAndSet(false, true);
            this.glView.postIfAlive(new Runnable() {
                @Override
                public void run() {
                    self.initListener.onInitializeCompleted();
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this.surfaceLock) {
            try {
                // A returned surface releases the threads held in the map context's queueEvent and
                // setContinuousRendering.
                this.surfaceDetached.compareAndSet(true, false);
                this.surfaceLock.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // From here until surfaceCreated or destroy, map calls that queue GL work block their
        // thread.
        this.surfaceDetached.compareAndSet(false, true);
    }

    /**
     * onLayerLoaded receives the layer name given to LayerCallback, either frame or area.
     * onRenderStarted comes from the first frame drawn after each rebuild.
     */
    interface RenderListener {
        void onLayerLoaded(String layerName);

        void onRenderStarted();
    }

    /**
     * Holds the renderer weakly so that a layer keeping this callback does not keep the renderer
     * alive. After the renderer is collected, onLoaded does nothing.
     */
    private static class LayerCallback implements LoadCallback {
        private final String layerName;
        private final WeakReference<MapRenderer> owner;

        public LayerCallback(MapRenderer renderer, String layerName) {
            this.owner = new WeakReference<>(renderer);
            this.layerName = layerName;
        }

        @Override
        public void onLoaded() {
            if (this.owner.get() != null) {
                this.owner.get().notifyLayerLoaded(this.layerName);
            }
        }
    }

    /**
     * Posts the notice to the UI thread. The listener is read when the runnable runs, so a
     * listener set in between still receives the notice.
     */
    private void notifyLayerLoaded(final String layerName) {
        LogUtils.logError("onLayerAsyncLoadCompleted :" + layerName);
        final MapRenderer self = MapRenderer.this;
        this.glView.postIfAlive(new Runnable() {
            @Override
            public void run() {
                if (self.renderListener != null) {
                    self.renderListener.onLayerLoaded(layerName);
                }
            }
        });
    }
}
