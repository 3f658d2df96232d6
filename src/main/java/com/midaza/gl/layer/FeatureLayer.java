/*
 * Renders lit, filled polygon features of one named layer and answers queries about them. The
 * constructor merges the given collections and groups visible, non-point features by polygon style
 * into buffered shapes. These shapes are sorted by depth order. It also compiles a shader that
 * adds ambient and diffuse light taken from the map's lighting parameters. Each draw binds that
 * shader, uploads the matrices and lighting, and updates every shape. On the first draw it also
 * submits a task that waits for all shape builds before reporting the layer as loaded. Queries
 * read the merged feature collection and return copies, while the color setters and findItemById
 * work on the built shapes.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.label.callback.LoadCallback;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.render.feature.BufferedShape;
import com.midaza.gl.render.feature.FeaturePolygon;
import com.midaza.gl.render.feature.FeatureRenderer;
import com.midaza.gl.render.feature.ShapeFactory;
import com.midaza.gl.render.light.LightingParams;
import com.midaza.gl.render.mode.RenderMode;
import com.midaza.gl.shader.BaseShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.dispatch.Task;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FeatureLayer extends BaseLayer {

    private Matrix4 transform = null;
    private BaseShader program;

    private FeatureCollection features;
    /**
     * Sorted by BufferedShape.DEPTH_ORDER after building; draw, the color setters and the lookups
     * all walk it in that order.
     */
    private List<BufferedShape> elements;

    private RenderMode mode = RenderMode.DEFAULT;

    /**
     * One count per built shape, so a layer with no shapes gets a latch that is already open.
     */
    private CountDownLatch loadLatch;

    private Task<Object> loadTask;
    /**
     * Lets draw submit loadTask exactly once.
     */
    private final AtomicBoolean loadSubmitted = new AtomicBoolean(false);
    /**
     * volatile, so a callback set from another thread is seen when onResult runs.
     */
    private volatile LoadCallback loadCallback;

    // 1 = frame state, 0 = normal state
    private AtomicInteger state = new AtomicInteger(0);

    public FeatureLayer(GLMapContext map, String name, FeatureCollection... features) {
        this(map, name, 0f, features);
    }

    public FeatureLayer(GLMapContext map, String name, float elevation, FeatureCollection... features) {
        super(map, name, elevation);
        // Without a style manager the constructor stops here: program, features, elements,
        // transform, loadLatch and loadTask all stay null.
        if (map.getStyleManager() == null) {
            return;
        }
        // The vertex shader scales alpha by u_Opacity and turns normals with the upper 3x3 of
        // normalMatrix. The fragment shader adds the ambient term to a diffuse term weighted by
        // max(0, dot(L, n)), where L is the normalized light position. For example, a normal 60
        // degrees from L gets intensity 0.5, and a face turned away gets only the ambient term.
        program = new BaseShader(
                "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n"+
                        "uniform mat4 normalMatrix;\n"+
                        "uniform bool u_enableTexture;\n" +
                        "uniform float u_Opacity;\n" +
                        "attribute vec4 a_Color;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec3 a_Normal;\n"+
                        "attribute vec2 a_TextureCoordinates;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec3 v_Normal;\n"+
                        "varying vec2 v_TextureCoordinates;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n"+
                        "    v_Normal= mat3(normalMatrix)*a_Normal;\n"+
                        "    v_Color = vec4(a_Color.x,a_Color.y,a_Color.z,a_Color.w * u_Opacity);\n"+
                        "    if(u_enableTexture){\n" +
                        "        v_TextureCoordinates = a_TextureCoordinates;\n" +
                        "    }\n"+
                        "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                        "}",

                "precision mediump float;\n" +
                        "uniform vec3 u_lightPos;\n" +
                        "uniform vec4 u_ambientLightColor;\n" +
                        "uniform vec4 u_ambientMaterial;\n" +
                        "uniform vec4 u_diffuseLightColor;\n" +
                        "uniform vec4 u_diffuseMaterial;\n" +

                        "uniform bool u_enableTexture;\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec3 v_Normal;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 ambientColor=v_Color*u_ambientLightColor*u_ambientMaterial;\n"+
                        "    vec3 L=u_lightPos;\n"+
                        "    L=normalize(L);\n"+
                        "    vec3 n=normalize(v_Normal);\n"+
                        "    float diffuseIntensity=max(0.0,dot(L,n));\n"+
                        "    vec4 diffuseColor=v_Color*u_diffuseLightColor*u_diffuseMaterial*diffuseIntensity;\n"+
                        "    gl_FragColor=ambientColor+diffuseColor;\n"+
                        "}"
        );
        this.features = FeatureCollection.fromMultiFeatureCollection(features);
        elements = new ArrayList<>();
        buildElements(this.features);
        // Created after buildElements, because the count has to be the final number of shapes.
        loadLatch = new CountDownLatch(elements.size());
        // A nonzero elevation replaces the map's model-view matrix with translate(0, 0, elevation)
        // instead of combining the two, so elevation 5 gives a pure 5-unit shift along z.
        this.transform = elevation != 0f ? new Matrix4().translate(0, 0, elevation) : map.getModelViewMatrix();
        // call does nothing. onResult resets the render mode and reports the layer loaded. The
        // task is submitted on the first draw and waits on loadLatch for every shape build. The
        // report goes through the GL queue, so it follows the uploads the builds queued and the
        // first frame.
        loadTask = new Task<Object>() {
            @Override
            public Object call() {
                return null;
            }

            @Override
            public void onResult(Object o) {
                // The render mode is reset whether or not a callback has been set.
                mode.reset();
                if (loadCallback != null) {
                    // The runnable reads loadCallback again when it runs, so a callback replaced
                    // in the meantime is the one that gets called.
                    FeatureLayer.this.map.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            loadCallback.onLoaded();
                        }
                    });
                }
            }
        };
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    private void applyState(int state) {
        // Sets the state on every shape on each call, even when it is unchanged, and records it
        // afterwards for isFrameState.
        for (BufferedShape shape : elements) {
            shape.setState(state);
        }
        if (getState() == state) {
            return;
        }
        this.state.set(state);
    }

    private void buildElements(FeatureCollection collection) {
        // For the layer named area, logs the number of input features before any grouping or
        // filtering.
        if (StringUtils.isEqual("area", name)) {
            LogUtils.logError("poi数量 :" + collection.getFeatures().size());
        }

        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> groups = groupFeaturesByStyle(collection);
        for (Map.Entry<StyleData.PolygonStyleData, ArrayList<Feature>> entry : groups.entrySet()) {
            ArrayList<Feature> features = entry.getValue();
            StyleData.PolygonStyleData style = entry.getKey();
            // The null key collects all wall features. Each of them gets its own shape, and its
            // style is looked up again.
            if (style == null) {
                for (Feature feature : features) {
                    StyleData.PolygonStyleData data = map.getStyleManager().getPolygonStyle(name, feature);
                    if (data != null) {
                        elements.add(ShapeFactory.create(this, data, feature));
                    }
                }
                continue;
            }

            // A single feature goes to the one-feature factory overload; larger groups go to the
            // list overload.
            if (features.size() == 1) {
                elements.add(ShapeFactory.create(this, style, features.get(0)));
            } else {
                // split large groups into chunks of at most 3000 features
                if(features.size() > 3000) {
                    // The page count is rounded up: 7001 features give 7001 / 3000 = 2, plus 1 for
                    // the remainder 1001, so 3 pages covering [0, 3000), [3000, 6000) and [6000,
                    // 7001).
                    int pageCount = features.size() % 3000 == 0 ?
                            features.size() / 3000 :
                            features.size() / 3000 + 1;
                    for (int j = 0; j < pageCount; j++) {
                        int endIndex = (j+1) * 3000;
                        if(endIndex > features.size()) {
                            endIndex = features.size();
                        }
                        // Each page is a subList view over the group list rather than a copy.
                        elements.add(ShapeFactory.create(this, style, features.subList(j * 3000, endIndex)));
                    }
                } else {
                    elements.add(ShapeFactory.create(this, style, features));
                }
            }
        }

        if (this.elements.size() > 1) {
            // Sorting fixes the draw order of the shapes; with one shape or none there is nothing
            // to sort.
            Collections.sort(this.elements, BufferedShape.DEPTH_ORDER);
        }
    }

    /**
     * Non-wall features share a group only when their PolygonStyleData values are equal under that
     * class's equals and hashCode, as HashMap requires.
     */
    private HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> groupFeaturesByStyle(FeatureCollection collection) {
        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> groups = new HashMap<>();

        for (Feature feature : collection.getFeatures()) {
            StyleData.PolygonStyleData style = map.getStyleManager().getPolygonStyle(name, feature);
            // Hidden and unstyled features never reach a shape, yet the query methods still return
            // them, because those methods read the full merged collection.
            if (style == null || !style.visible) {
                continue;
            }

            Geometry geometry = feature.getGeometry();
            if (geometry == null || geometry instanceof Point) {
                continue;
            }
            boolean notWall = WallFeatureFilter.accepts(feature);
            // Only non-wall features are batched by their style. Every wall feature shares the
            // null key.
            ArrayList<Feature> groupFeatures = groups.get(notWall ? style : null);
            if (groupFeatures == null) {
                groupFeatures = new ArrayList<>();
                groupFeatures.add(feature);
                groups.put(notWall ? style : null, groupFeatures);
            } else {
                groupFeatures.add(feature);
            }
        }

        return groups;
    }

    private void uploadUniforms() {
        // Uniform calls write to the program in use, so this must run after useProgram; without
        // lighting it returns early and the light uniforms keep their earlier values.
        LightingParams params = map.getLighting();

        if (null == params) {
            return;
        }
        GLES20.glUniform3fv(program.lightPositionLocation, 1, params.getLightPosition().getValues(), 0);
        GLES20.glUniform4fv(program.ambientLightColorLocation, 1, params.getAmbientLightColor().getValues(), 0);
        GLES20.glUniform4fv(program.ambientMaterialLocation, 1, params.getAmbientMaterial().getValues(), 0);
        GLES20.glUniform4fv(program.diffuseLightColorLocation, 1, params.getDiffuseLightColor().getValues(), 0);
        GLES20.glUniform4fv(program.diffuseMaterialLocation, 1, params.getDiffuseMaterial().getValues(), 0);
    }

    private int getState() {
        return state.get();
    }

    private boolean isFrameState() {
        return getState() == 1;
    }

    public int getFillColor(Feature feature) {
        return map.getStyleManager().getPolygonStyle(name, feature).fillColor;
    }

    public Feature findFeatureById(String id) {
        // Matches on the property named id, not on Feature.getId(), and returns a copy of the
        // first match or null.
        List<Feature> features = queryFeatures("id", id);
        return features.isEmpty() ? null : features.get(0);
    }

    public List<Feature> featuresAtPoint(Coordinate pos) {
        List<Feature> features = new ArrayList<>();
        // Only x and y are used. Results are new Feature instances, sorted by
        // Feature.COMPARATOR_AREA. A feature without geometry never matches.
        final Point coordinate = MapEngine.GEOMETRY_FACTORY.createPoint(new com.vividsolutions.jts.geom.Coordinate(pos.x, pos.y));
        for (Feature feature : this.features.getFeatures()) {
            // JTS contains is used, so a point lying only on a polygon's boundary does not count
            // as inside.
            if (feature.getGeometry() != null && feature.getGeometry().contains(coordinate)) {
                features.add(new Feature(feature));
            }
        }
        Collections.sort(features, Feature.COMPARATOR_AREA);
        return features;
    }

    public List<Feature> queryFeatures(String property, String value) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : this.features.getFeatures()) {
            // value must not be null, because equals is called on it; a property stored as
            // something other than a String never equals it.
            if (value.equals(feature.getProperties().get(property))) {
                features.add(new Feature(feature));
            }
        }
        return features;
    }

    public void setMode(RenderMode mode) {
        // A null argument falls back to RenderMode.DEFAULT, so onResult always has a mode to
        // reset.
        this.mode = mode == null ? RenderMode.DEFAULT : mode;
    }

    /**
     * 根据传入id的颜色值修改多面体的颜色
     *
     */
    public boolean setColorByIds(int color, String[] featureIds) {
        // A FeaturePolygon matches at most one id and stops at its first hit, while a
        // FeatureRenderer receives the whole id array; the method returns true even when nothing
        // matched.
        for (BufferedShape element : elements) {
            if (element instanceof FeaturePolygon) {
                for (String featureId : featureIds) {
                    FeaturePolygon featurePolygon = (FeaturePolygon) element;
                    if (StringUtils.isEqual(featurePolygon.getFeature().getId(), featureId)) {
                        featurePolygon.setColor(color);
                        break;
                    }
                }
            }
            if (element instanceof FeatureRenderer) {
                ((FeatureRenderer) element).setColorForIds(color, featureIds);
            }
        }
        return true;
    }

    /**
     * 根据id修改模型颜色
     */
    public boolean setColorById(@NonNull String featureId, @ColorInt int color) {
        // Only the first shape, in depth order, that holds the id is recolored.
        BufferedShape shape = findItemById(featureId);
        if (shape != null) {
            if (shape instanceof FeaturePolygon) {
                ((FeaturePolygon) shape).setColor(color);
            }
            if (shape instanceof FeatureRenderer) {
                ((FeatureRenderer) shape).setFeatureColor(featureId, color);
            }
            return true;
        }
        return false;
    }

    /**
     * 根据hashmap批量修改多面体的颜色
     *
     */
    public boolean setColors(HashMap<String, Integer> colorIds) {
        // Returns true only if some shape applied a color; ids missing from the map, or mapped to
        // null, leave their shapes unchanged.
        boolean changed = false;
        for (BufferedShape element : elements) {
            if (element instanceof FeaturePolygon) {
                FeaturePolygon featurePolygon = (FeaturePolygon) element;
                if (colorIds.get(featurePolygon.getFeature().getId()) != null) {
                    featurePolygon.setColor(colorIds.get(featurePolygon.getFeature().getId()));
                    changed = true;
                }
            }

            if (element instanceof FeatureRenderer && ((FeatureRenderer) element).setColors(colorIds)) {
                changed = true;
            }
        }
        return changed;
    }

    public List<Feature> queryFeaturesByPattern(String property, String pattern) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : this.features.getFeatures()) {
            // A feature without the property never matches.
            Object value = feature.getProperties().get(property);
            // Matching is left to StringUtils.containsPattern, applied to the value's toString
            // form.
            if (value != null && StringUtils.containsPattern(value.toString(), pattern)) {
                features.add(new Feature(feature));
            }
        }
        return features;
    }

    @Override
    protected void draw(final GLMapContext map) {
        map.enableDepthTest();
        // Net effect: depth testing is off in frame mode and on otherwise.
        if (isFrameState()) {
            map.disableDepthTest();
        }
        program.useProgram();
        program.setMatrices(map.getProjectionMatrix(), map.getCamera().getViewMatrix(), transform);
        // Matrices and lighting are uploaded after useProgram, so they reach this layer's program
        // before any shape draws.
        uploadUniforms();

        for (BufferedShape shape : elements) {
            shape.update(map);
        }
        // The first draw has started every shape build, so the load task is submitted once, here.
        // Layers never drawn hold no dispatcher thread.
        if (loadSubmitted.compareAndSet(false, true)) {
            map.getDispatcher().submitBlocking(loadTask, null, loadLatch);
        }
    }

    @Override
    public void release() {
        super.release();
        // Shapes are released and the list cleared before the program is deleted; the merged
        // features remain, so queries still work afterwards.
        for (BufferedShape element : elements) {
            element.release();
        }
        elements.clear();
        program.deleteProgram();
    }

    @Override
    public int getLayerType() {
        // Type 1 for the layer named frame and 2 for area; every other name gets BaseLayer's 5.
        if (StringUtils.isEqual(name, "frame")) {
            return 1;
        }
        if (StringUtils.isEqual(name, "area")) {
            return 2;
        }
        return super.getLayerType();
    }

    public CountDownLatch getLoadLatch() {
        return loadLatch;
    }

    /**
     * Unlike update(map), this draws nothing. It applies pending changes on every shape, through
     * commitPending for FeaturePolygon and flushPending for FeatureRenderer, and it always returns
     * true.
     */
    public boolean update() {
        for (BufferedShape element : elements) {
            if (element instanceof FeaturePolygon) {
                ((FeaturePolygon) element).commitPending();
            }
            if (element instanceof FeatureRenderer) {
                ((FeatureRenderer) element).flushPending();
            }
        }
        return true;
    }

    public void enterFrameMode() {
        applyState(1);
    }

    public void exitFrameMode() {
        applyState(0);
    }

    public BaseShader getProgram() {
        return program;
    }

    public boolean resetItemColor(@NonNull String id) {
        // Returns false when no shape holds the id. Otherwise it returns the shape's own commit
        // result: commitPending for a polygon, or commitFeature(id) for a renderer.
        BufferedShape bufferedShape = findItemById(id);
        if (bufferedShape == null) {
            return false;
        }
        if (bufferedShape instanceof FeaturePolygon) {
            FeaturePolygon polygon = (FeaturePolygon) bufferedShape;
            return polygon.commitPending();
        }
        if (bufferedShape instanceof FeatureRenderer) {
            FeatureRenderer renderer = (FeatureRenderer) bufferedShape;
            return renderer.commitFeature(id);
        }
        return false;
    }

    public BufferedShape findItemById(@NonNull String id) {
        // An empty id returns null without scanning the shapes.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // Returns the first shape in depth order that matches: a FeaturePolygon whose feature id
        // equals the id, or a FeatureRenderer that holds the id. Other shape types never match.
        for (BufferedShape shape : elements) {
            if (shape instanceof FeaturePolygon) {
                FeaturePolygon feature = (FeaturePolygon) shape;
                if (id.equals(feature.getFeature().getId())) {
                    return shape;
                }
            } else if (shape instanceof FeatureRenderer) {
                FeatureRenderer renderer = (FeatureRenderer) shape;
                if (renderer.hasFeature(id)) {
                    return renderer;
                }
            }
        }
        return null;
    }
}
