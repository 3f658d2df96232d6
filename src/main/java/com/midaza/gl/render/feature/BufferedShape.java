/*
 * Abstract GL renderer for one feature shape that keeps two geometry sets, each in its own triplet
 * of buffers: positions with normals, colors, and indices. update drives a lazy build. The first
 * call moves initState from -1 to 0 and calls the subclass's initBuffers with the layer's load
 * latch, calls while it is 0 draw nothing, and once it has moved past 0 each frame draws the
 * alternate set when state is 1 and the primary set otherwise. Subclasses fill the sets through
 * uploadGeometry and uploadAltGeometry, which issue GL calls and so need the GL context current.
 * release sets initState to 2 and deletes both triplets.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.shader.BaseShader;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public  abstract class BufferedShape extends OpacityRenderer {

    /**
     * Orders shapes by ascending getDepth using only the sign of the difference. Depths 2.5 and
     * 1.0 give 1, while 1.2 and 1.0 give 1 too, where casting the 0.2 difference to int would give
     * 0.
     */
    public static final Comparator<BufferedShape> DEPTH_ORDER = new Comparator<BufferedShape>() {
        @Override
        public int compare(BufferedShape r1, BufferedShape r2) {
            return r1.getDepth() - r2.getDepth() > 0 ? 1 : (r1.getDepth() - r2.getDepth() < 0 ? -1 : 0);
        }
    };

    protected VertexCache primaryGeometry = null;
    protected VertexCache secondaryGeometry = null;
    /**
     * -1 means the build has not started and 0 means it is in progress; update draws only when the
     * value is neither.
     */
    protected AtomicInteger initState = new AtomicInteger(-1);
    protected FeatureLayer source;
    /**
     * The Alt fields mirror the unsuffixed ones for the secondary geometry. A buffer id of 0 means
     * that buffer was never created.
     */
    protected FloatBuffer auxBufferAlt;
    protected int vertexBufferIdAlt;
    protected int indexBufferIdAlt;
    protected int attrBufferIdAlt;
    protected int indexCountAlt;
    protected FloatBuffer auxBuffer;
    protected int vertexBufferId;
    protected int indexBufferId;
    protected int attrBufferId;
    protected int indexCount;

    BufferedShape(FeatureLayer source) {
        this.source = source;
    }

    @Override
    public void update(GLMapContext map) {
        // compareAndSet lets only one caller start the build, even if update is entered twice.
        if (initState.compareAndSet(-1, 0)) {
            initBuffers(source.getLoadLatch());
            return;
        }

        if (initState.get() == 0) {
            return;
        }

        // A fully transparent shape skips all GL work.
        if(opacity == 0){
            return;
        }

        if(isCulled(map)){
            return;
        }

        // Drawing waits until all six buffers exist, so both sets must have been uploaded.
        if (vertexBufferId == 0 || attrBufferId == 0 || indexBufferId == 0 ||
                vertexBufferIdAlt == 0 || attrBufferIdAlt == 0 || indexBufferIdAlt == 0) {
            return;
        }

        BaseShader bs = source.getProgram();
        // A source layer named "area" uses areaOpacity, and every other layer uses fillOpacity.
        bs.setOpacity("area".equals(source.getName()) ? areaOpacity : fillOpacity);

        int count;

        // A state of 1 selects the alternate set; any other value selects the primary set.
        if (state.get() == 1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIdAlt);
            GLES20.glEnableVertexAttribArray(bs.positionAttribute);
            // A stride of 28 bytes is 7 floats per vertex: 4 position floats at offset 0, then 3
            // normal floats at offset 16 (4 floats times 4 bytes).
            GLES20.glVertexAttribPointer(bs.positionAttribute, 4, GLES20.GL_FLOAT, false, 28, 0);
            GLES20.glEnableVertexAttribArray(bs.normalAttribute);
            GLES20.glVertexAttribPointer(bs.normalAttribute, 3, GLES20.GL_FLOAT, false, 28, 16);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferIdAlt);
            GLES20.glEnableVertexAttribArray(bs.colorAttribute);
            // Colors are tightly packed, 4 floats per vertex, so a stride of 0 means consecutive.
            GLES20.glVertexAttribPointer(bs.colorAttribute, 4, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIdAlt);

            count = indexCountAlt;
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            GLES20.glEnableVertexAttribArray(bs.positionAttribute);
            GLES20.glVertexAttribPointer(bs.positionAttribute, 4, GLES20.GL_FLOAT, false, 28, 0);
            GLES20.glEnableVertexAttribArray(bs.normalAttribute);
            GLES20.glVertexAttribPointer(bs.normalAttribute, 3, GLES20.GL_FLOAT, false, 28, 16);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferId);
            GLES20.glEnableVertexAttribArray(bs.colorAttribute);
            GLES20.glVertexAttribPointer(bs.colorAttribute, 4, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

            count = indexCount;
        }

        // The indices are 16-bit unsigned values, so one set can address at most 65536 distinct
        // vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected abstract void initBuffers(CountDownLatch latch);

    /**
     * Converts the geometry's arrays to NIO buffers, creates the three primary buffers and records
     * count as the number of indices to draw. It must run with the GL context current.
     */
    protected void uploadGeometry(short[] indices, int count, VertexCache geometry) {
        try {
            indexCount = count;
            primaryGeometry = geometry;

            float[] positionNormals = geometry.getPositionNormals();
            float[] colors = geometry.getColors();

            FloatBuffer positionNormalData = toFloatBuffer(positionNormals);
            ShortBuffer indexData = toShortBuffer(indices);
            this.auxBuffer = toFloatBuffer(colors);

            // 顶点坐标 float x, y, z, w, nx, ny, nz
            vertexBufferId = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            // Sizes are in bytes, e.g. 10 vertices of 7 floats each are 70 floats, or 280 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionNormals.length * 4, positionNormalData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // colors
            attrBufferId = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, colors.length * 4, auxBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            indexBufferId = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            // Uses count rather than indices.length, so only the first count shorts, at 2 bytes
            // each, are uploaded.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, count * 2, indexData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            ((Buffer) positionNormalData).clear();
            ((Buffer) indexData).clear();
            ((Buffer) auxBuffer).clear();

        } catch (Exception e){
            // A failure partway through leaves the later buffer ids at 0, and update then skips
            // drawing.
            e.printStackTrace();
        }
    }

    /**
     * Same upload as uploadGeometry, filling the alternate buffers that update draws when state is
     * 1.
     */
    protected void uploadAltGeometry(short[] indices, int count, VertexCache geometry) {
        try {
            indexCountAlt = count;
            secondaryGeometry = geometry;

            float[] positionNormals = geometry.getPositionNormals();
            float[] colors = geometry.getColors();

            FloatBuffer positionNormalData = toFloatBuffer(positionNormals);
            ShortBuffer indexData = toShortBuffer(indices);
            this.auxBufferAlt = toFloatBuffer(colors);

            // 顶点坐标 float x, y, z, w, nx, ny, nz
            vertexBufferIdAlt = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIdAlt);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionNormals.length * 4, positionNormalData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // colors
            attrBufferIdAlt = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferIdAlt);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, colors.length * 4, auxBufferAlt, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            indexBufferIdAlt = createBuffer();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIdAlt);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, count * 2, indexData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            ((Buffer) positionNormalData).clear();
            ((Buffer) indexData).clear();
            ((Buffer) auxBufferAlt).clear();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets the subclass skip drawing for shapes it judges out of view.
     */
    protected abstract boolean isCulled(GLMapContext map);

    @Override
    public void release() {
        super.release();
        // A build still pending then uploads nothing.
        initState.set(2);
        // Both the primary and alternate triplets are deleted.
        deleteBuffers(new int[]{vertexBufferId, indexBufferId, attrBufferId});
        deleteBuffers(new int[]{vertexBufferIdAlt, indexBufferIdAlt, attrBufferIdAlt});
    }

    /**
     * Read by DEPTH_ORDER to sort shapes.
     */
    public abstract double getDepth();
}
