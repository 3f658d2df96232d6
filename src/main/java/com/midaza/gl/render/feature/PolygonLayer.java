/*
 * Draws the outlines of a style group's polygon features as GL line segments, in two vertex sets:
 * one lifted to z equal to the layer's scale and one at z 0. init submits a BuildTask to the map's
 * dispatcher with a weak reference to the layer. The task builds both sets off the GL thread and
 * queues a runnable through queueEvent that uploads them, moves initState from 0 to 1 and requests
 * a render. draw shows the lifted set while state is 0 and the flat set otherwise. release sets
 * initState to 2 so that an upload still queued is dropped.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.vividsolutions.jts.geom.Coordinate;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class PolygonLayer extends Layer {

    /**
     * GL buffer ids for the lifted set; they stay 0 until uploaded.
     */
    private int vertexBuffer;
    private int indexBuffer;
    private int indexCount;

    /**
     * GL buffer ids for the set built at z 0.
     */
    private int altVertexBuffer;
    private int altIndexBuffer;
    private int altIndexCount;
    private List<Feature> features;

    public PolygonLayer(AreaLineLayer map, AreaLineLayer.StyleKey style, List<Feature> features) {
        super(map, style);
        this.features = features;
    }


    /**
     * Each vertex holds 8 floats, position then color, matching the 32-byte stride used in draw.
     */
    private void uploadBuffers(short[] indices, VertexCache geometry) {
        float[] data = geometry.getPositionColors();
        indexCount = indices.length;

        vertexBuffer = createBuffer();
        bindArrayBuffer(vertexBuffer);
        FloatBuffer vertexData = toFloatBuffer(data);
        // Float data is 4 bytes per value.
        bufferData(data.length * 4, vertexData);
        bindArrayBuffer(0);
        ((Buffer) vertexData).clear();

        indexBuffer = createBuffer();
        bindArrayBuffer(indexBuffer);
        ShortBuffer indexData = toShortBuffer(indices);
        bufferData(indices.length * 2, indexData);
        bindArrayBuffer(0);
        ((Buffer) indexData).clear();
    }

    private void uploadAltBuffers(short[] indices, VertexCache geometry) {
        float[] data = geometry.getPositionColors();
        altIndexCount = indices.length;
        altVertexBuffer = createBuffer();
        bindArrayBuffer(altVertexBuffer);
        FloatBuffer vertexData = toFloatBuffer(data);
        bufferData(data.length * 4, vertexData);
        bindArrayBuffer(0);
        ((Buffer) vertexData).clear();

        altIndexBuffer = createBuffer();
        bindArrayBuffer(altIndexBuffer);
        ShortBuffer indexData = toShortBuffer(indices);
        bufferData(indices.length * 2, indexData);
        bindArrayBuffer(0);
        ((Buffer) indexData).clear();
    }

    @Override
    protected void draw(GLMapContext map) {
        // Nothing is drawn until both sets have been uploaded.
        if (vertexBuffer == 0 || indexBuffer == 0 || altVertexBuffer == 0 || altIndexBuffer == 0) {
            return;
        }

        int indexVbo;
        if (state.get() == 0) {
            map.setLineWidth(style.outlineWidth);
            indexVbo = indexBuffer;
            bindArrayBuffer(vertexBuffer);
            GLES20.glEnableVertexAttribArray(shaderProgram.positionAttribute);
            // A 32-byte stride is 8 floats: 4 position floats at offset 0 and 4 color floats at
            // offset 16.
            GLES20.glVertexAttribPointer(shaderProgram.positionAttribute, 4, GLES20.GL_FLOAT, false, 32, 0);
            GLES20.glEnableVertexAttribArray(shaderProgram.colorAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.colorAttribute, 4, GLES20.GL_FLOAT, false, 32, 16);
            bindArrayBuffer(0);
        } else {
            map.setLineWidth(style.outlineWidth);
            indexVbo = altIndexBuffer;
            bindArrayBuffer(altVertexBuffer);
            GLES20.glEnableVertexAttribArray(shaderProgram.positionAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.positionAttribute, 4, GLES20.GL_FLOAT, false, 32, 0);
            GLES20.glEnableVertexAttribArray(shaderProgram.colorAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.colorAttribute, 4, GLES20.GL_FLOAT, false, 32, 16);
            bindArrayBuffer(0);
        }

        bindElementBuffer(indexVbo);
        // With GL_LINES, each consecutive pair of indices forms one segment.
        GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        bindElementBuffer(0);
    }

    @Override
    public void release() {
        super.release();
        // A build still pending then uploads nothing.
        initState.set(2);
        deleteBuffers(new int[]{vertexBuffer, indexBuffer});
        deleteBuffers(new int[]{altVertexBuffer, altIndexBuffer});
    }

    @Override
    protected void init() {
        // The weak reference keeps a queued task from holding the layer alive; if the layer is
        // collected first, the task returns without doing anything.
        map.getMap().getDispatcher().submit(new BuildTask(), new WeakReference<>(this));
    }

    private static class BuildTask extends BufferedObject.Task<PolygonLayer> {
        @Override
        public void execute(WeakReference<PolygonLayer> ref) {
            if (ref == null || ref.get() == null) {
                return;
            }

            final PolygonLayer layer = ref.get();

            // Both sets are built on the dispatcher's thread; only the buffer upload moves to the
            // GL thread.
            final GeometryResult primary = buildGeometry(layer, layer.scale);
            final GeometryResult alt = buildGeometry(layer, 0);

            layer.map.getMap().queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Released meanwhile: its buffers would never be deleted.
                    if (layer.initState.get() == 2) {
                        return;
                    }
                    layer.uploadBuffers(primary.indices, primary.geometry);
                    layer.uploadAltBuffers(alt.indices, alt.geometry);
                    // Only a layer that is still in the building state is marked ready.
                    layer.initState.compareAndSet(0, 1);
                    // Requests a frame so the new geometry appears without waiting for other
                    // input.
                    layer.map.getMap().requestRender();
                }
            });
        }

        /**
         * Every vertex gets the outline color, and coordinates are shifted by the map offset and
         * divided by the map scale, e.g. x 1500 with offset 1000 and scale 1000 gives 0.5. z
         * places the whole set at one height.
         */
        private GeometryResult buildGeometry(PolygonLayer layer, float z) {
            GeometryResult geometryResult = new GeometryResult();

            float r = ColorUtils.getRed(layer.style.outlineColor);
            float g = ColorUtils.getGreen(layer.style.outlineColor);
            float b = ColorUtils.getBlue(layer.style.outlineColor);
            float a = ColorUtils.getAlpha(layer.style.outlineColor);

            VertexCache geometry = new VertexCache();
            List<Coordinate[]> pathList = new ArrayList<>();
            // Sums the counts reported for each feature, and the index array is sized at twice
            // that sum.
            int ic = 0;
            for (Feature f : layer.features) {
                List<Coordinate[]> paths = new ArrayList<>();
                int c = GeometryUtils.collectCoordinatesCounted(f.getGeometry(), paths, false);
                ic += c;
                pathList.addAll(paths);
            }

            short[] indices = new short[ic * 2];
            int offset = 0;
            GLMapContext map = layer.map.getMap();
            for (Coordinate[] cs : pathList) {
                // A polygon's holes follow its shell, each ring closed on its first point.
                int ringStart = 0;
                for (int i = 0; i < cs.length; i++) {
                    Coordinate coord = cs[i];
                    // Indices above 32767 wrap to negative shorts, but GL reads them back as
                    // unsigned, so values up to 65535 still work.
                    short s1 = (short) geometry.indexOf(new Vertex().setColor(r, g, b, a).setPosition((float) (coord.x - map.getOffsetX()) / map.getMapScale(), (float) (coord.y - map.getOffsetY()) / map.getMapScale(), z));

                    // inner points end one line segment and start the next
                    if (i != 0 && i != cs.length - 1) {
                        // The segment from one ring's closing point to the next ring's first
                        // point shrinks to that point, so no line joins the two rings.
                        if (i == ringStart) {
                            indices[offset - 1] = s1;
                        }
                        indices[offset++] = s1;
                        indices[offset++] = s1;
                        // For points A,B,C,A followed by D,E,F,D, the second A sets ringStart to
                        // 4, so D turns the pending segment from A into a zero-length one at D.
                        if (i > ringStart && coord.equals2D(cs[ringStart])) {
                            ringStart = i + 1;
                        }
                    } else {
                        indices[offset++] = s1;
                    }
                }

            }

            geometryResult.indices = indices;
            geometryResult.geometry = geometry;
            return geometryResult;
        }

        /**
         * Carries one set's indices and vertices from the build thread into the upload runnable.
         */
        class GeometryResult {
            short[] indices;
            VertexCache geometry;
        }
    }

}
