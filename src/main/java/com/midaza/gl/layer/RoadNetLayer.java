/*
 * Draws road-network features as colored points and line segments with one point shader, and
 * answers hit tests against them. addFeature wraps a Point geometry in a point item and any other
 * geometry in a line item. Each item writes its vertices, four position floats and four color
 * floats apiece, into its own GL buffer once, and setColor rewrites that buffer. After every add,
 * the list is re-sorted so that line items come before point items. This draws points over lines
 * and lets pickPoint scan from the end and pickLine from the start. draw binds the shader and
 * matrices once, draws each item, then unbinds the program.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.shader.PointShader;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.LogUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * 路网图层，绘制地图上的路网数据
 *
 */
public class RoadNetLayer extends BaseLayer {

    /**
     * Vertex colors come from a_Color. When u_IsPoint is true, the fragment stage discards
     * fragments farther than 0.5 from the point centre in gl_PointCoord, which gives round points.
     */
    private PointShader shaderProgram;

    /**
     * Kept sorted by sortItems: all line items, then all point items, each group in adding order.
     */
    private List<RoadItem> items = new ArrayList<>();

    public RoadNetLayer(GLMapContext map) {
        super(map, "RoadNetLayer");
        shaderProgram = new PointShader("uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\n\nuniform float u_PointSize;\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main()\n{\n    v_Color = a_Color;\n    gl_PointSize = u_PointSize;\n    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n}",
                "precision mediump float;\nuniform bool u_IsPoint;\nvarying vec4 v_Color;\nvoid main()\n{\n    if(u_IsPoint){\n        if (length(gl_PointCoord - vec2(0.5)) > 0.5){\n            discard;\n        }else{\n            gl_FragColor = v_Color;\n        }\n    }else{\n        gl_FragColor = v_Color;\n    }\n}");
    }

    /**
     * Collections.sort is stable, so only the kind of item decides the order. Example: adding L1,
     * P1, L2 gives [L1, L2, P1].
     */
    private void sortItems() {
        Collections.sort(items, new Comparator<RoadItem>() {
            @Override
            public int compare(RoadItem o1, RoadItem o2) {
                // Items of one kind compare equal, so the stable sort keeps them in adding order.
                if ((o1 instanceof RoadPointItem) == (o2 instanceof RoadPointItem)) {
                    return 0;
                }

                if (o1 instanceof RoadPointItem) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Scans from the end, where the point items are, newest first, and returns the first item
     * whose distance to point is within maxDistance. The first non-Point item ends the scan with
     * null. Example: [L1, P1, P2] checks P2, then P1, then stops at L1.
     */
    public RoadItem pickPoint(Point point, double maxDistance) {
        RoadItem pointItem = null;

        for (int i = items.size() - 1; i >= 0; i--) {
            RoadItem item = items.get(i);
            if (!(item.feature.getGeometry() instanceof Point)) {
                // Reaching a line item means that every point item has already been checked.
                return null;
            }
            double distance = item.feature.getGeometry().distance(point);
            if (distance <= maxDistance) {
                pointItem = item;
                break;
            }
        }
        return pointItem;
    }

    /**
     * Null features and features without geometry are ignored; pointSize is used only for Point
     * geometry.
     */
    public void addFeature(Feature feature, int color, float pointSize) {
        if (feature == null || feature.getGeometry() == null) {
            return;
        }
        RoadItem roadItem = null;
        if (feature.getGeometry() instanceof Point) {
            roadItem = new RoadPointItem(this, feature, color, pointSize);
        } else {
            roadItem = new RoadLineItem(this, feature, color);
        }
        items.add(roadItem);
        // Re-sorting on each add keeps the order that pickPoint and pickLine depend on; each add
        // sorts the whole list.
        sortItems();
    }

    /**
     * Recolors every item whose feature has key with a matching value; a null value matches a key
     * stored with null. Returns true if any item matched, even when that item already had this
     * color and setColor changed nothing.
     */
    public boolean setColorByProperty(String key, Object value, int color) {
        boolean found = false;
        for (RoadItem roadItem : items) {
            Feature feature = roadItem.getFeature();
            if (feature == null) {
                continue;
            }
            if (!feature.getProperties().containsKey(key)) {
                continue;
            }

            Object propertyValue = feature.getProperties().get(key);

            // Identity is checked first and equals second, so two nulls match and a null never
            // reaches equals.
            if (propertyValue == value || (
                    propertyValue != null && value != null && propertyValue.equals(value)
            )) {
                found = true;
                roadItem.setColor(color);
            }

        }
        return found;
    }

    /**
     * Scans from the start, where the line items are, and returns the first item within
     * maxDistance. Any item whose geometry is not a MultiLineString ends the scan with null. That
     * includes the first point item and any line item built from another geometry type, such as a
     * LineString.
     */
    public RoadItem pickLine(Point point, double maxDistance) {
        RoadItem lineItem = null;

        for (RoadItem item : items) {
            if (!(item.feature.getGeometry() instanceof MultiLineString)) {
                return null;
            }
            double distance = item.feature.getGeometry().distance(point);
            if (distance <= maxDistance) {
                lineItem = item;
                break;
            }
        }

        return lineItem;
    }

    @Override
    protected void draw(GLMapContext mapContext) {
        // An empty layer returns before changing GL state.
        if (items.size() == 0) {
            return;
        }
        mapContext.disableDepthTest();
        shaderProgram.useProgram();
        shaderProgram.setMatrices(mapContext.getProjectionMatrix(), mapContext.getCamera().getViewMatrix(), mapContext.getModelViewMatrix());

        for (RoadItem roadItem : items) {
            roadItem.draw(mapContext);
        }

        // Leaves no program bound after this layer has drawn.
        GLES20.glUseProgram(0);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        LogUtils.logError("RoadNetLayer onRemoved!");
        // Deletes the program, then releases every item's buffer through removeAll.
        shaderProgram.deleteProgram();
        removeAll();
    }

    @Override
    public int getLayerType() {
        return 7;
    }

    public void removeAll() {
        for (RoadItem item : items) {
            item.release();
        }
        items.clear();

    }

    /**
     * Base for one drawable feature. It owns one GL array buffer of interleaved position and color
     * floats, filled from a VertexCache.
     */
    public static abstract class RoadItem extends BufferedObject {


        /**
         * -1 means no buffer was made, which happens when the geometry did not fit the subclass;
         * draw then skips the item.
         */
        protected int bufferId = -1;

        protected RoadNetLayer layer;

        /**
         * Its geometry decides the hit tests, and its properties decide setColorByProperty.
         */
        protected Feature feature;

        protected int color;

        /**
         * Kept so that setColor can rewrite colors and upload the whole array again; null when no
         * buffer was made.
         */
        private VertexCache cache;

        public RoadItem(RoadNetLayer layer, Feature feature, int color) {
            this.layer = layer;
            this.feature = feature;
            this.color = color;
        }

        @Override
        public final void draw(GLMapContext mapContext) {
            if (bufferId != -1) {
                bindArrayBuffer(bufferId);
                // 每个顶点8个float：位置4个，颜色4个
                GLES20.glEnableVertexAttribArray(layer.shaderProgram.positionAttribute);
                // Stride is 8 * 4 = 32 bytes; position starts at byte 0 and color at byte 16.
                GLES20.glVertexAttribPointer(layer.shaderProgram.positionAttribute,
                        4,
                        GLES20.GL_FLOAT, false, 8 * 4, 0);
                GLES20.glEnableVertexAttribArray(layer.shaderProgram.colorAttribute);
                GLES20.glVertexAttribPointer(layer.shaderProgram.colorAttribute,
                        4, GLES20.GL_FLOAT, false, 8 * 4, 4 * 4);

                // drawMode is evaluated before drawCount and the draw call, and it sets the
                // point-size and point-flag uniforms as a side effect, so it must stay inside this
                // call or ahead of it.
                GLES20.glDrawArrays(drawMode(), 0, drawCount());
                // Unbinds the array buffer so the next item or layer starts with no buffer bound.
                bindArrayBuffer(0);
            }
        }

        /**
         * A null cache is stored as null and leaves bufferId at -1. Otherwise a new buffer is made
         * on each call, and the cache's position-color array is uploaded to it.
         */
        protected final void setGeometry(VertexCache geometry) {
            this.cache = geometry;
            if (geometry != null) {
                bufferId = createBuffer();
                float[] positionColors = geometry.getPositionColors();
                uploadBuffer(bufferId, positionColors);
            }

        }

        @Override
        public void release() {
            super.release();
            // Frees the buffer made in setGeometry.
            deleteBuffer(bufferId);
        }

        protected abstract int drawMode();

        /**
         * Acts only when a cache exists and the color differs: every vertex color is replaced and
         * the whole array is uploaded to the same buffer. Without a cache, the color field stays
         * unchanged.
         */
        public void setColor(int drawColor) {
            LogUtils.logError("updateColor !!!");
            if (cache != null && color != drawColor) {
                cache.setAllColor(drawColor);
                color = drawColor;
                updateBuffer(bufferId, cache.getPositionColors());
            }
        }

        protected abstract int drawCount();

        public Feature getFeature() {
            return feature;
        }
    }

    /**
     * Draws a feature's single Point as one GL point of size pointSize.
     */
    private static class RoadPointItem extends RoadItem {

        private float pointSize = 1.0f;

        public RoadPointItem(RoadNetLayer layer, Feature feature, int color, float pointSize) {
            super(layer, feature, color);
            this.pointSize = pointSize;
            // Non-Point geometry, or a null feature or geometry, leaves the item without a buffer.
            if (feature != null && feature.getGeometry() != null) {
                if (!(feature.getGeometry() instanceof Point)) {
                    return;
                }
                GLMapContext map = layer.getMap();
                //创建
                Coordinate c = feature.getGeometry().getCoordinate();
                VertexCache vertexCache = new VertexCache();
                // One vertex at z = 0, carrying the color split into red, green, blue and alpha by
                // ColorUtils.
                vertexCache.indexOf(new Vertex()
                        .setPosition((float) map.toMapX(c.x), (float) map.toMapY(c.y), 0)
                        .setColor(ColorUtils.getRed(color), ColorUtils.getGreen(color), ColorUtils.getBlue(color), ColorUtils.getAlpha(color)));
                setGeometry(vertexCache);
            }
        }

        @Override
        protected int drawMode() {
            // Sets the point size and u_IsPoint on the shared shader each time the item is drawn,
            // since line items set u_IsPoint to false.
            layer.shaderProgram.setPointSize(pointSize);
            layer.shaderProgram.setPoint(true);
            return GLES20.GL_POINTS;
        }

        @Override
        protected int drawCount() {
            return 1;
        }

        /**
         * Equality uses only the point size.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RoadPointItem)) return false;

            RoadPointItem that = (RoadPointItem) o;

            return Float.compare(that.pointSize, pointSize) == 0;

        }

        @Override
        public int hashCode() {
            // Matches equals: in Java, -0.0f != +0.0f is false, so both zeros hash to 0, and any
            // other size hashes to its bit pattern; for example, 4.0f gives 1082130432.
            return (pointSize != +0.0f ? Float.floatToIntBits(pointSize) : 0);
        }
    }

    /**
     * Draws a MultiLineString as separate segments.
     */
    private static class RoadLineItem extends RoadItem {

        /**
         * Two vertices per segment. Example: parts of 3 and 2 coordinates give 2 + 1 = 3 segments
         * and 6 vertices.
         */
        private int vertexCount = 0;

        /**
         * 构造一条路段线
         *
         * @param layer
         * @param feature
         * @param color
         */
        public RoadLineItem(final RoadNetLayer layer, Feature feature, int color) {
            super(layer, feature, color);
            if (feature != null && feature.getGeometry() != null) {
                // Other geometry types leave the item without a buffer, so it draws nothing.
                if (!(feature.getGeometry() instanceof MultiLineString)) {
                    return;
                }
                // Any exception while building ends construction before setGeometry, so the item
                // has no buffer and draws nothing.
                try {
                    GLMapContext map = layer.getMap();
                    MultiLineString multiLineString = (MultiLineString) feature.getGeometry();
                    VertexCache vertexCache = new VertexCache();
                    for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
                        Coordinate[] cs = multiLineString.getGeometryN(i).getCoordinates();
                        // Each segment of each part is its own pair of vertices, drawn as GL_LINES,
                        // so no segment joins one part to the next.
                        for (int k = 1; k < cs.length; k++) {
                            for (Coordinate c : new Coordinate[]{cs[k - 1], cs[k]}) {
                                Vertex vertex = new Vertex()
                                        .setPosition((float) map.toMapX(c.x), (float) map.toMapY(c.y), 0)
                                        .setColor(ColorUtils.getRed(color), ColorUtils.getGreen(color), ColorUtils.getBlue(color), ColorUtils.getAlpha(color));
                                // The running number as label keeps equal points apart in the
                                // cache. vertexCount counts every vertex and is the draw count.
                                vertex.label = String.valueOf(vertexCount++);
                                vertexCache.indexOf(vertex);
                            }
                        }
                    }
                    setGeometry(vertexCache);
                } catch (Exception ignored) {

                }
            }
        }

        @Override
        protected int drawMode() {
            // Line width 8.0 is set for every line item, whatever its color or feature.
            layer.getMap().setLineWidth(8.0f);
            layer.shaderProgram.setPoint(false);
            return GLES20.GL_LINES;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RoadLineItem)) return false;

            RoadLineItem that = (RoadLineItem) o;

            // Two line items with the same vertex count are equal.
            return vertexCount == that.vertexCount;
        }

        @Override
        protected int drawCount() {
            return vertexCount;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which compares only vertexCount.
            return vertexCount;
        }
    }

}
