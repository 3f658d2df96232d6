/*
 * Draws one feature's coordinates as a closed line loop in the style's outline colour and width.
 * init submits a LineBuildTask holding only a weak reference; the task builds two vertex arrays,
 * one at z = the renderer's scale and one at z = 0, and queues their upload. draw uses the first
 * array when state is 0 and the second otherwise. initState moves from 0 to 1 after both uploads,
 * and release sets it to 2 so that a late upload is dropped.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.util.ColorUtils;
import com.vividsolutions.jts.geom.Coordinate;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;

public class LineRenderer extends Layer {

    /**
     * GL buffer handles; they stay 0 until uploaded, and draw does nothing while either one is 0.
     */
    private int primaryBuffer, secondaryBuffer;
    /**
     * vertex counts.
     */
    private int primaryCount = 0, secondaryCount = 0;
    /**
     * the feature drawn as a line loop.
     */
    private Feature feature;
    /**
     * line color.
     */
    private float red, green, blue, alpha;

    /**
     * The outline colour is split into float channels once here, and every vertex of both arrays
     * uses it.
     */
    public LineRenderer(AreaLineLayer layer, AreaLineLayer.StyleKey style, Feature feature) {
        super(layer, style);
        this.feature = feature;
        this.red = ColorUtils.getRed(style.outlineColor);
        this.green = ColorUtils.getGreen(style.outlineColor);
        this.blue = ColorUtils.getBlue(style.outlineColor);
        this.alpha = ColorUtils.getAlpha(style.outlineColor);
    }

    /**
     * Passes 4 bytes per float, so 4 vertices of 8 floats upload 128 bytes. It runs from the
     * queued upload, where GL calls are made.
     */
    private void uploadPrimary(float[] buffer) {
        FloatBuffer vertex = toFloatBuffer(buffer);
        primaryBuffer = createBuffer();
        bindArrayBuffer(primaryBuffer);
        bufferData(buffer.length * 4, vertex);
        bindArrayBuffer(0);
        vertex.clear();
    }

    private void uploadSecondary(float[] buffer) {
        FloatBuffer vertex = toFloatBuffer(buffer);
        secondaryBuffer = createBuffer();
        bindArrayBuffer(secondaryBuffer);
        bufferData(buffer.length * 4, vertex);
        bindArrayBuffer(0);
        vertex.clear();
    }

    @Override
    protected void draw(GLMapContext map) {
        // Nothing is drawn until both buffers exist, so a renderer with only one buffer uploaded
        // is skipped.
        if (primaryBuffer == 0) {
            return;
        }
        if (secondaryBuffer == 0) {
            return;
        }

        int renderLength;
        if (state.get() == 0) {
            map.setLineWidth(style.outlineWidth);
            bindArrayBuffer(primaryBuffer);
            // position & color data.
            GLES20.glEnableVertexAttribArray(shaderProgram.positionAttribute);
            // Float.SIZE is 32 bits, and each vertex is 8 floats or 32 bytes, so that value serves
            // as the byte stride. Colour starts after the 4 position floats, at (4 * 32) / 8 = 16
            // bytes.
            GLES20.glVertexAttribPointer(shaderProgram.positionAttribute, 4, GLES20.GL_FLOAT, false, Float.SIZE, 0);
            GLES20.glEnableVertexAttribArray(shaderProgram.colorAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.colorAttribute, 4, GLES20.GL_FLOAT, false, Float.SIZE, (4 * Float.SIZE) / 8);
            // glVertexAttribPointer has already recorded the bound buffer for both attributes, so
            // unbinding here does not change what is drawn.
            bindArrayBuffer(0);
            // Every build writes primaryCount and secondaryCount with the same value.
            renderLength = primaryCount;
        } else {
            map.setLineWidth(style.outlineWidth);
            bindArrayBuffer(secondaryBuffer);
            GLES20.glEnableVertexAttribArray(shaderProgram.positionAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.positionAttribute, 4, GLES20.GL_FLOAT, false, Float.SIZE, 0);
            GLES20.glEnableVertexAttribArray(shaderProgram.colorAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.colorAttribute, 4, GLES20.GL_FLOAT, false, Float.SIZE, (4 * Float.SIZE) / 8);
            bindArrayBuffer(0);
            renderLength = secondaryCount;
        }
        // render buffer.
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, renderLength);
    }

    @Override
    public void release() {
        super.release();
        // A build still pending then uploads nothing.
        initState.set(2);
        deleteBuffer(primaryBuffer);
        deleteBuffer(secondaryBuffer);
    }

    /**
     * Static, and it reaches the renderer only through the weak reference given to execute.
     */
    private static class LineBuildTask extends BufferedObject.Task<LineRenderer> {

        @Override
        public void execute(final WeakReference<LineRenderer> reference) {
            if (reference != null && reference.get() != null) {
                final LineRenderer renderer = reference.get();
                // The two arrays differ only in z: the primary uses the renderer's scale field and
                // the secondary uses 0.
                final LineData primaryData = buildVertices(renderer, renderer.scale);
                final LineData secondaryData = buildVertices(renderer, 0);
                // handle init data.
                renderer.map.getMap().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Released meanwhile: its buffers would never be deleted.
                        if (renderer.initState.get() == 2) {
                            return;
                        }
                        renderer.uploadPrimary(primaryData.vertices);
                        renderer.uploadSecondary(secondaryData.vertices);
                        // 0: building, 1: ready
                        renderer.initState.compareAndSet(0, 1);
                        renderer.map.getMap().requestRender();
                    }
                });
            }
        }

        private LineData buildVertices(LineRenderer renderer, float zOff) {
            LineData lineData = new LineData();
            // All of the geometry's coordinates are taken as one sequence. The last one is dropped
            // because GL_LINE_LOOP joins the last vertex back to the first, so a square ring of 5
            // coordinates gives 4 vertices and 32 floats.
            Coordinate[] coordinates = renderer.feature.getGeometry().getCoordinates();
            // [x, y, z, |, r, g, b, a].
            renderer.primaryCount = coordinates.length - 1;
            renderer.secondaryCount = renderer.primaryCount;
            float[] lineBuffer = new float[renderer.primaryCount * 8];
            int offset = 0;
            GLMapContext map = renderer.map.getMap();
            for (int j = 0; j < coordinates.length - 1; ++j) {
                Coordinate coordinate = coordinates[j];
                // normalized coordinate.
                lineBuffer[offset++] = (float) ((coordinate.x - map.getOffsetX()) / map.getMapScale());
                lineBuffer[offset++] = (float) ((coordinate.y - map.getOffsetY()) / map.getMapScale());
                lineBuffer[offset++] = zOff;
                // w = 1, the fourth component read by the 4-wide position attribute.
                lineBuffer[offset++] = 1;
                lineBuffer[offset++] = renderer.red;
                lineBuffer[offset++] = renderer.green;
                lineBuffer[offset++] = renderer.blue;
                lineBuffer[offset++] = renderer.alpha;
            }
            lineData.vertices = lineBuffer;
            return lineData;
        }

        /**
         * Holder that carries one built array to the queued upload.
         */
        class LineData {
            float[] vertices;
        }
    }

    @Override
    protected void init() {
        // If the renderer is collected before the task runs, the weak reference lets execute
        // simply skip it.
        map.getMap().getDispatcher().submit(new LineBuildTask(), new WeakReference<LineRenderer>(this));
    }
}
