/*
 * Draws polygon outlines for one named layer of features. The constructor merges the feature
 * collections and turns every visible feature with an outline enabled into a segment. It also
 * compiles one flat color shader whose output is the vertex color with its alpha scaled by
 * u_Opacity. Each draw binds that shader with the projection matrix, camera view and layer
 * transform, then hands it to every segment and updates the segments in list order. Frame mode,
 * switched by enterFrameMode and exitFrameMode, is pushed to every segment and turns depth testing
 * off while this layer draws.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.render.feature.LineRenderer;
import com.midaza.gl.render.feature.Layer;
import com.midaza.gl.render.feature.PolygonLayer;
import com.midaza.gl.shader.BaseShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AreaLineLayer extends BaseLayer {

    private BaseShader program;

    /**
     * Filled once by buildSegments in the constructor; draw, release and applyState walk it in
     * insertion order.
     */
    private List<Layer> segments = new ArrayList<>();
    private Matrix4 transform = null;
    // 1 = frame state, 0 = normal state
    private AtomicInteger state = new AtomicInteger(0);

    public AreaLineLayer(GLMapContext map, String name, FeatureCollection... features) {
        this(map, name, 0f, features);
    }

    public AreaLineLayer(GLMapContext map, String name, float elevation, FeatureCollection... features) {
        super(map, name, elevation);
        buildSegments(FeatureCollection.fromMultiFeatureCollection(features));
        initProgram();
    }

    /**
     * Sets the state on every segment on each call, even when it already matches, and only then
     * records it, so isFrameState in draw sees the new value.
     */
    private void applyState(int state) {
        for (Layer segment : segments) {
            segment.setState(state);
        }
        if (getState() == state) {
            return;
        }
        this.state.set(state);
    }

    private void buildSegments(FeatureCollection collection) {
        // A layer named areaLine batches features with equal height, outline width and outline
        // color into one PolygonLayer per key; any other name gets one LineRenderer per feature,
        // and that path has no geometry check.
        if (isAreaLine()) {
            HashMap<StyleKey, List<Feature>> featureMap = new HashMap<>();
            for (Feature feature : collection.getFeatures()) {
                StyleData.PolygonStyleData data = map.getStyleManager().getPolygonStyle(name, feature);
                if (data == null || !data.visible || !data.enableOutLine) {
                    continue;
                }

                final Geometry geometry = feature.getGeometry();
                // 排除点
                if (null == geometry || geometry instanceof Point) {
                    continue;
                }
                // Two features that differ only in fill color get equal keys and share a batch;
                // the HashMap lookup depends on StyleKey's equals and hashCode.
                StyleKey key = new StyleKey(data);
                if (featureMap.containsKey(key)) {
                    featureMap.get(key).add(feature);
                } else {
                    ArrayList<Feature> features = new ArrayList<>();
                    features.add(feature);
                    featureMap.put(key, features);
                }
            }
            // HashMap iteration order is unspecified, so the segment order, and with it the draw
            // order, need not follow the feature order.
            for (Map.Entry<StyleKey, List<Feature>> entry : featureMap.entrySet()) {
                StyleKey key = entry.getKey();
                List<Feature> features = entry.getValue();
                segments.add(new PolygonLayer(this, key, features));
            }
        } else {
            for (Feature feature : collection.getFeatures()) {
                StyleData.PolygonStyleData data = map.getStyleManager().getPolygonStyle(name, feature);
                if (data == null || !data.visible || !data.enableOutLine) {
                    continue;
                }
                // Null and point geometries are not skipped on this path; only style visibility
                // and the outline flag filter features.
                segments.add(new LineRenderer(this, new StyleKey(data), feature));
            }
        }
    }

    private boolean isAreaLine() {
        return StringUtils.isEqual(name, "areaLine");
    }

    private void initProgram() {
        program = new BaseShader(
                "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "attribute vec4 a_Position;\n" +
                        "uniform float u_Opacity;\n" +
                        "attribute vec4 a_Color;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_Color = vec4(a_Color.x,a_Color.y,a_Color.z,a_Color.w * u_Opacity);\n" +
                        "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                        "}",

                "precision mediump float; \n" +
                        "varying vec4 v_Color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = v_Color;\n" +
                        "}");
        // With elevation 0 the layer uses the map's model-view matrix; any other elevation
        // replaces it with a pure translation along z, so elevation 3 gives translate(0, 0, 3)
        // with no model-view part.
        this.transform = elevation == 0f ? map.getModelViewMatrix() : new Matrix4().translate(0, 0, elevation);
    }

    private int getState() {
        return state.get();
    }

    private boolean isFrameState() {
        return getState() == 1;
    }

    @Override
    protected void draw(final GLMapContext map) {
        map.enableDepthTest();
        // Depth testing is enabled first and turned off again only in frame mode, so the net
        // effect is no depth test in frame mode and depth testing otherwise.
        if (isFrameState()) {
            map.disableDepthTest();
        }
        program.useProgram();
        program.setMatrices(map.getProjectionMatrix(), map.getCamera().getViewMatrix(), transform);
        // The program is handed to each segment on every frame, right before that segment updates.
        for (Layer segment : segments) {
            segment.setProgram(program);
            segment.update(map);
        }
    }

    @Override
    public void release() {
        // The shared program is deleted before the segments are released in list order.
        super.release();
        program.deleteProgram();
        for (Layer segment : segments) {
            segment.release();
        }
    }

    @Override
    public int getLayerType() {
        // Type code 4 for this class, where BaseLayer answers 5 and FeatureLayer 1, 2 or 5.
        return 4;
    }

    public void enterFrameMode() {
        applyState(1);
    }

    public void exitFrameMode() {
        applyState(0);
    }

    /**
     * Features with the same height, outline width and outline color share one key.
     */
    public static class StyleKey {
        public final float height;
        public final float outlineWidth;
        public final int outlineColor;

        /**
         * Only height, outline width and outline color are copied; visibility, fill color and the
         * other style fields are not part of the key.
         */
        public StyleKey(StyleData.PolygonStyleData styleData) {
            this.height = styleData.height;
            this.outlineWidth = styleData.outLineWidth;
            this.outlineColor = styleData.outLineColor;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof StyleKey)) return false;

            final StyleKey styleKey = (StyleKey) o;

            // Float.compare counts NaN as equal to NaN and +0.0f as different from -0.0f, unlike
            // ==.
            if (Float.compare(styleKey.height, height) != 0) return false;
            if (Float.compare(styleKey.outlineWidth, outlineWidth) != 0) return false;
            return outlineColor == styleKey.outlineColor;

        }

        @Override
        public int hashCode() {
            // Both +0.0f and -0.0f hash to 0 here, because -0.0f != +0.0f is false; equals still
            // tells them apart, which hashing allows. For height 0, width 0 and color c the result
            // is 31 * (31 * 0 + 0) + c, which is c.
            int result = height != +0.0f ? Float.floatToIntBits(height) : 0;
            result = 31 * result + (outlineWidth != +0.0f ? Float.floatToIntBits(outlineWidth) : 0);
            result = 31 * result + outlineColor;
            return result;
        }
    }
}
