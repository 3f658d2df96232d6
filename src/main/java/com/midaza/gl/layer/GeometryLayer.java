/*
 * Keeps a list of line and circle items and draws them with one color shader. Adding an item
 * converts each coordinate to map space through map.toMapX and toMapY and packs the results as x,y
 * float pairs in a VertexBuffer. Circles are first expanded into a ring of coordinates by
 * GeometryUtils.createCircle. Each frame, draw turns depth testing off, binds the shader and its
 * three matrices once, then calls update on every item in adding order. Items are found again only
 * by the integer id given when they were added, and several items may share one id.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.render.feature.OpacityRenderer;
import com.midaza.gl.shader.ColorShader;
import com.midaza.gl.util.GeometryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 几何图形图层实现类
 */
public class GeometryLayer extends BaseLayer {

    /**
     * Compiled from the two inline sources. The vertex stage multiplies the projection, view and
     * model matrices, and the fragment stage multiplies the alpha of u_Color by u_Opacity.
     */
    private ColorShader shaderProgram;

    /**
     * The order of this list is the draw order.
     */
    private List<GeometryItem> items = new ArrayList<>();

    public GeometryLayer(GLMapContext map) {
        super(map, "GeometryLayer");
        shaderProgram = new ColorShader("uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\nattribute vec4 a_Position;\nvoid main()\n{\n    mat4 mvpMatrix = projectionMatrix*viewMatrix*modelMatrix;\n    gl_Position = mvpMatrix*a_Position;\n}",
                "precision mediump float;\nuniform float u_Opacity;\nuniform vec4 u_Color;\nvoid main()\n{\n    gl_FragColor = vec4(u_Color.x,u_Color.y,u_Color.z,u_Color.w*u_Opacity);\n}");
    }

    public void addCircle(int itemId, Coordinate center, double radius, float width, @ColorInt int color) {
        // The JTS coordinate array from createCircle goes to the GeometryLine overload that takes
        // JTS coordinates; 64 is passed through as createCircle's first argument.
        com.vividsolutions.jts.geom.Coordinate[] circle = GeometryUtils.createCircle(64, center.x, center.y, radius);
        items.add(new GeometryLine(circle, color, width, this, itemId));
    }

    public void addOutlinedCircle(int itemId, Coordinate center, double radius, float width, @ColorInt int fillColor, @ColorInt int borderColor) {
        com.vividsolutions.jts.geom.Coordinate[] circle = GeometryUtils.createCircle(64, center.x, center.y, radius);
        // Passing true as filled makes the item draw its outline in borderColor, then fill the
        // same vertices as a triangle fan in fillColor.
        items.add(new GeometryLine(circle, fillColor, width, this, itemId, borderColor, true));
    }

    public void addLine(int itemId, Coordinate[] coordinates, float width, @ColorInt int color) {
        // The coordinate values are converted and copied into the buffer here, so later changes to
        // the caller's Coordinate objects do not affect the item.
        items.add(new GeometryLine(coordinates, color, width, this, itemId));
    }

    public void addOutlinedLine(int itemId, Coordinate[] coordinates, float width, @ColorInt int fillColor, @ColorInt int borderColor) {
        items.add(new GeometryLine(coordinates, fillColor, width, this, itemId, borderColor, true));
    }

    /**
     * Removes every item with this id, not only the first, and releases each before it leaves the
     * list. Returns false when no item matched. Example: ids [3, 5, 3] with itemId 3 leave [5] and
     * return true.
     */
    public boolean removeById(int itemId) {
        boolean removed = false;
        Iterator<GeometryItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            GeometryItem next = iterator.next();
            if (next.itemId == itemId) {
                next.release();
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns true only if the list held at least one item, so an empty layer gives false.
     */
    public boolean removeAll() {
        boolean removed = false;
        Iterator<GeometryItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            GeometryItem item =  iterator.next();
            item.release();
            iterator.remove();
            removed = true;
        }
        return removed;
    }

    @Override
    protected void draw(GLMapContext mapContext) {
        // With depth testing off, items are drawn regardless of depth values left by other layers.
        mapContext.disableDepthTest();
        shaderProgram.useProgram();
        // Set once per frame for all items; each item then sets only its own color, opacity and
        // line width.
        shaderProgram.setMatrices(mapContext.getProjectionMatrix(), mapContext.getCamera().getViewMatrix(), mapContext.getModelViewMatrix());
        for (GeometryItem item : items) {
            item.update(mapContext);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Frees the GL program compiled in the constructor.
        shaderProgram.deleteProgram();
    }

    /**
     * Holds one polyline as map-space x,y pairs and draws it as a line strip, optionally followed
     * by a filled triangle fan over the same vertices.
     */
    private static class GeometryLine extends GeometryItem {

        private VertexBuffer vertexBuffer;

        private final float width;

        public GeometryLine(Coordinate[] coordinates, @ColorInt int fillColor, float width, GeometryLayer layer, int itemId) {
            super(layer, itemId, fillColor);
            this.width = width;
            // Two floats per coordinate, x then y: three coordinates give a six-float array and a
            // vertex count of 3. An empty array gives a buffer with zero vertices, which draws
            // nothing.
            float[] points = new float[coordinates.length * 2];
            int index = 0;
            for (Coordinate coordinate : coordinates) {
                points[index++] = (float) layer.map.toMapX(coordinate.x);
                points[index++] = (float) layer.map.toMapY(coordinate.y);
            }
            vertexBuffer = new VertexBuffer(points, coordinates.length, null);
            // The color's own alpha reaches the shader through u_Color; opacity only scales it.
            opacity = 1;
        }

        /**
         * Same packing as the constructor above; borderColor and filled are passed on to
         * GeometryItem.
         */
        public GeometryLine(Coordinate[] coordinates, @ColorInt int fillColor, float width, GeometryLayer layer, int itemId,
                            @ColorInt int borderColor, boolean filled) {
            super(layer, itemId, fillColor, borderColor, filled);
            this.width = width;
            float[] points = new float[coordinates.length * 2];
            int index = 0;
            for (Coordinate coordinate : coordinates) {
                points[index++] = (float) layer.map.toMapX(coordinate.x);
                points[index++] = (float) layer.map.toMapY(coordinate.y);
            }
            vertexBuffer = new VertexBuffer(points, coordinates.length, null);
            opacity = 1;
        }


        /**
         * Overload for JTS coordinates, used by the circle methods, with the same packing.
         */
        public GeometryLine(com.vividsolutions.jts.geom.Coordinate[] coordinates, @ColorInt int fillColor, float width, GeometryLayer layer, int itemId) {
            super(layer, itemId, fillColor);
            this.width = width;
            float[] points = new float[coordinates.length * 2];
            int index = 0;
            for (com.vividsolutions.jts.geom.Coordinate coordinate : coordinates) {
                points[index++] = (float) layer.map.toMapX(coordinate.x);
                points[index++] = (float) layer.map.toMapY(coordinate.y);
            }
            vertexBuffer = new VertexBuffer(points, coordinates.length, null);
            opacity = 1;
        }

        public GeometryLine(com.vividsolutions.jts.geom.Coordinate[] coordinates, @ColorInt int fillColor, float width, GeometryLayer layer, int itemId,
                            @ColorInt int borderColor, boolean filled) {
            super(layer, itemId, fillColor, borderColor, filled);
            this.width = width;
            float[] points = new float[coordinates.length * 2];
            int index = 0;
            for (com.vividsolutions.jts.geom.Coordinate coordinate : coordinates) {
                points[index++] = (float) layer.map.toMapX(coordinate.x);
                points[index++] = (float) layer.map.toMapY(coordinate.y);
            }
            vertexBuffer = new VertexBuffer(points, coordinates.length, null);
            opacity = 1;
        }

        @Override
        public void draw(GLMapContext mapContext) {
            // The attribute has two floats per vertex, matching the x,y packing, and GL supplies z
            // = 0 and w = 1 for the vec4 a_Position.
            vertexBuffer.setAttribute(0, layer.shaderProgram.positionAttribute, 2, 0);
            // An outlined item draws its outline in the border color and fills with its color.
            layer.shaderProgram.setColor(filled ? borderColor : color);
            layer.shaderProgram.setOpacity(opacity);
            // The width applies to the line strip; the fill pass below sets no line width.
            mapContext.setLineWidth(width);
            // A line strip joins consecutive vertices only, so the last vertex connects back to
            // the first only when the coordinates repeat the first point at the end.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexBuffer.getVertexCount());
            //填充图形
            if (filled) {
                layer.shaderProgram.setColor(color);
                layer.shaderProgram.setOpacity(opacity);
                // The fan uses vertex 0 as its hub and joins it to each following pair of
                // vertices, which fills a convex ring such as a circle.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffer.getVertexCount());
            }
        }

    }

    /**
     * Shared state of a drawable item: its id, its owning layer, its fill color and, for outlined
     * items, the border color and the filled flag.
     */
    private static abstract class GeometryItem extends OpacityRenderer {

        protected @ColorInt
        int color;

        protected int itemId;

        protected GeometryLayer layer;

        protected @ColorInt
        int borderColor;

        protected boolean filled;

        /**
         * Plain items are never filled, and borderColor keeps its default of 0, which draw does
         * not read while filled is false.
         */
        public GeometryItem(GeometryLayer layer, int itemId, @ColorInt int color) {
            this.itemId = itemId;
            this.layer = layer;
            this.color = color;
            this.filled = false;
        }

        public GeometryItem(GeometryLayer layer, int itemId, @ColorInt int color, @ColorInt int borderColor, boolean filled) {
            this.itemId = itemId;
            this.layer = layer;
            this.color = color;
            this.borderColor = borderColor;
            this.filled = filled;
        }

        /**
         * Called by the layer's remove methods before an item leaves the list; the body is empty
         * here.
         */
        public void release() {

        }

    }
}
