/*
 * Turns a polygon feature into two GPU meshes: an extruded one, whose top face sits at the style
 * height divided by the map scale and which has side walls, and a flat one at height zero.
 * initBuffers hands a TriangulateTask to the map's dispatcher. The task builds both meshes off the
 * GL thread and updates the centroid and extent used for culling. It then queues the uploads onto
 * the GL thread unless the polygon was released meanwhile. Fill colours are read from the style at
 * construction; setColor rewrites both colour buffers, and commitPending re-uploads the stored
 * geometry colours once for each setColor.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.geometry.triangulation.Triangulator;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.LogUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.TriangulationPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeaturePolygon extends BufferedShape {
    /**
     * Extrusion height in map units, also returned as the depth; for example a style height of 30
     * with map scale 2 gives 15.
     */
    private float scale = 0;
    private Feature feature;
    /**
     * Number of top-face indices, three per triangle, written by each triangulation.
     */
    private int faceIndexCount = 0;
    /**
     * Set by setColor and cleared by commitPending, so each colour change leads to one re-upload.
     */
    private AtomicBoolean needsUpdate = new AtomicBoolean(false);
    private  final StyleData.PolygonStyleData style;
    private float centroidX;
    private float centroidY;
    private float depth;
    /**
     * Largest side of the geometry's envelope, divided by the map scale; isCulled uses it as the
     * size around the centroid.
     */
    private double extent;
    private float red;
    private float green;
    private float blue;
    private float alpha;
    FeaturePolygon(FeatureLayer source, StyleData.PolygonStyleData style, Feature feature) {
        super(source);
        this.feature = feature;
        this.style = style;
        scale = (float) (style.height / source.getMap().getMapScale());
        readColor();
    }

    private void uploadFillBuffer(float[] data) {
        // The bytes sent are data.length * 4, one float each, written from offset 0, so data must
        // fit in auxBuffer and in the GL buffer behind attrBufferId.
        auxBuffer.position(0);
        auxBuffer.put(data).position(0);
        auxBuffer.position(0);
        auxBuffer.put(data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferId);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, data.length * 4, auxBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // clear resets position and limit so the next upload starts from an empty buffer.
        auxBuffer.clear();
    }

    private void updateBounds(GLMapContext context) {
        Point centroid = feature.getGeometry().getCentroid();
        // Map coordinates are offset from the context origin and divided by the scale: x 1000 with
        // offset 200 and scale 4 gives 200.
        centroidX = (float) (centroid.getX() - context.getOffsetX()) / context.getMapScale();
        centroidY = (float) (centroid.getY() - context.getOffsetY()) / context.getMapScale();

        depth = (float) getDepth();
        extent = feature.getGeometry().getEnvelopeInternal().maxExtent() / context.getMapScale();
    }

    private void uploadAltFillBuffer(float[] data) {
        auxBufferAlt.position(0);
        auxBufferAlt.put(data).position(0);
        auxBufferAlt.position(0);
        auxBufferAlt.put(data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferIdAlt);
        // Same layout as uploadFillBuffer, but for the flat mesh's attribute buffer.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, data.length * 4, auxBufferAlt);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        auxBufferAlt.clear();
    }

    private void readColor() {
        // These cached components become the vertex colour of every vertex the triangulation
        // builds.
        this.red = ColorUtils.getRed(style.fillColor);
        this.green = ColorUtils.getGreen(style.fillColor);
        this.blue = ColorUtils.getBlue(style.fillColor);
        this.alpha = ColorUtils.getAlpha(style.fillColor);
    }

    /**
     * Triangulation runs as a task on the map's dispatcher. The task holds the polygon only through
     * a weak reference, so a polygon collected before the task runs is skipped.
     */
    @Override
    protected void initBuffers(CountDownLatch latch) {
        TriangulateTask task = new TriangulateTask();
        source.getMap().getDispatcher().submit(task, new WeakReference<>(this), latch);
    }

    @Override
    protected boolean isCulled(GLMapContext context) {
        // Integer surface sizes are divided as floats, so 1080 by 1920 gives 0.5625 rather than 0.
        float aspect = (float) context.getSurfaceWidth() / context.getSurfaceHeight();

        // Polygons are culled only when the camera zoom is below 20; at 20 or above they are
        // always kept.
        return context.getCameraZoom() < 20.0 && !context.getCamera().isVisible(
                new Vector3(centroidX, centroidY, depth), extent, context.getFarPlane(),
                context.getNearPlane(), context.getFieldOfView(), aspect);
    }

    @Override
    public double getDepth() {
        return scale;
    }

    public Feature getFeature() {
        return feature;
    }

    private static class TriangulateTask extends BufferedObject.Task<FeaturePolygon> {
        class MeshResult {
            short[] indices;
            VertexCache vertexCache;
        }

        private MeshResult triangulate(final FeaturePolygon polygon, final GLMapContext context,
                                    float heightScale) {
            MeshResult meshResult = new MeshResult();
            Feature feature = polygon.feature;
            Geometry geom = feature.getGeometry();
            try {
                List<DelaunayTriangle> triangles = Triangulator.triangulate(geom);

                int faceCount = triangles.size();

                // these categories are drawn flat, without side walls
                boolean drawSide = polygon.feature.getCategory() != 22001000
                        && polygon.feature.getCategory() != 22004000
                        && polygon.feature.getCategory() != 22086000
                        && polygon.feature.getCategory() != 22082000;
                // Six indices are reserved per point of the geometry, two triangles each; a
                // heightScale of 0, as in the flat mesh, gives no walls at all.
                int sideIndexCount = drawSide && heightScale > 0
                        ? GeometryUtils.getPointCount(geom) * 2 * 3 : 0;

                polygon.faceIndexCount = faceCount * 3;
                // indexCount covers the top face plus the reserved wall indices and sizes the
                // index array.
                polygon.indexCount = polygon.faceIndexCount + sideIndexCount;

                VertexCache vertexCache = new VertexCache();
                short[] indices = new short[polygon.indexCount];

                int index = 0;
                for (Iterator<DelaunayTriangle> triangleIterator = triangles.iterator(); triangleIterator.hasNext(); ) {
                    DelaunayTriangle triangle = triangleIterator.next();

                    for (TriangulationPoint coordinate : triangle.points) {
                        Vertex vertex = new Vertex();
                        // Top-face vertices all face straight up and sit at the extrusion height.
                        vertex.setNormal(0, 0, 1)
                                .setColor(polygon.red, polygon.green, polygon.blue, polygon.alpha)
                                .setPosition((float) context.toMapX(coordinate.getX()),
                                        (float) context.toMapY(coordinate.getY()), heightScale);
                        // Each index is stored as a short cast of the value vertexCache.indexOf
                        // returns.
                        int i = vertexCache.indexOf(vertex);

                        indices[index++] = (short) i;
                    }
                }

                // side walls: two triangles per outline segment, from the ground up to the extrusion height
                if (drawSide && sideIndexCount > 0) {
                    float r = polygon.red;
                    float g = polygon.green;
                    float b = polygon.blue;

                    List<Coordinate[]> lines = new ArrayList<>();
                    GeometryUtils.collectCoordinates(geom, lines);

                    for (Coordinate[] coords : lines) {
                        // A polygon's holes follow its shell, each ring closed on its first
                        // point; no wall joins one ring to the next.
                        int ringStart = 0;
                        for (int i = 0; i < coords.length - 1; i++) {
                            // For a shell A B C A followed by a hole D E F D, i = 3 finds A again,
                            // so ringStart becomes 4 and the A to D segment is skipped.
                            if (i > ringStart && coords[i].equals2D(coords[ringStart])) {
                                ringStart = i + 1;
                                continue;
                            }
                            // Wall endpoints go through the map context's coordinate conversion
                            // before they are used as positions.
                            Coordinate coord1 = context.fromJtsCoordinate(coords[i]).toJTSCoordinate();
                            Coordinate coord2 = context.fromJtsCoordinate(coords[i + 1]).toJTSCoordinate();

                            // The normal lies in the ground plane, perpendicular to the segment: a
                            // segment from (0,0) to (1,0) gives (0,1,0).
                            Vector3 normal = new Vector3((float) -(coord2.y - coord1.y),
                                    (float) (coord2.x - coord1.x), 0);

                            normal.normalize();

                            float nX = normal.getX();
                            float nY = normal.getY();
                            float nZ = 0;

                            // v1 and v3 are the bottom corners at height 0, and v2 and v4 the top
                            // corners at heightScale, at the segment's start and end.
                            Vertex v1 = new Vertex((float) coord1.x, (float) coord1.y, 0, r, g, b,
                                    polygon.alpha, nX, nY, nZ);
                            Vertex v2 = new Vertex((float) coord1.x, (float) coord1.y, heightScale, r,
                                    g, b, polygon.alpha, nX, nY, nZ);
                            Vertex v3 = new Vertex((float) coord2.x, (float) coord2.y, 0, r, g, b,
                                    polygon.alpha, nX, nY, nZ);
                            Vertex v4 = new Vertex((float) coord2.x, (float) coord2.y, heightScale, r,
                                    g, b, polygon.alpha, nX, nY, nZ);

                            short s1 = (short) vertexCache.indexOf(v1);
                            short s2 = (short) vertexCache.indexOf(v2);
                            short s3 = (short) vertexCache.indexOf(v3);
                            short s4 = (short) vertexCache.indexOf(v4);

                            // The quad is split into triangles (v1, v2, v4) and (v1, v4, v3).
                            indices[index++] = s1;
                            indices[index++] = s2;
                            indices[index++] = s4;

                            indices[index++] = s1;
                            indices[index++] = s4;
                            indices[index++] = s3;
                        }
                    }
                }

                // Bounds are recomputed on the worker thread, so isCulled sees the new centroid
                // only after the triangulation has run.
                polygon.updateBounds(polygon.source.getMap());

                meshResult.vertexCache = vertexCache;
                meshResult.indices = indices;
            } catch (Exception e) {
                // Any exception is logged with the feature id, and the result is returned with
                // null indices and a null vertexCache.
                LogUtils.logError("triangulate error:" + feature.getId());
            }
            return meshResult;
        }

        @Override
        public void execute(final WeakReference<FeaturePolygon> ref) {
            // The polygon may have been collected before the task ran, in which case nothing is
            // built or uploaded.
            if (ref != null && ref.get() != null) {
                final FeaturePolygon polygon = ref.get();
                final GLMapContext context = polygon.source.getMap();

                // Each call overwrites indexCount, so the count is read after each one.
                final MeshResult meshResult = triangulate(polygon, context, polygon.scale);
                final int count = polygon.indexCount;
                final MeshResult meshResultAlt = triangulate(polygon, context, 0);
                final int countAlt = polygon.indexCount;

                // GL uploads must run on the thread that owns the GL context, so they are queued
                // onto it.
                context.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Released meanwhile: its buffers would never be deleted.
                        if (polygon.initState.get() == 2) {
                            return;
                        }
                        polygon.uploadGeometry(meshResult.indices, count, meshResult.vertexCache);
                        polygon.uploadAltGeometry(meshResultAlt.indices, countAlt,
                                meshResultAlt.vertexCache);
                        // Only the step from 0 to 1 is made, marking the polygon ready to draw.
                        polygon.initState.compareAndSet(0, 1);
                        // A redraw is requested so the newly uploaded geometry appears.
                        polygon.source.getMap().requestRender();
                    }
                });
            }
        }
    }

    public void setColor(@ColorInt int color) {
        float r = ColorUtils.getRed(color);
        float g = ColorUtils.getGreen(color);
        float b = ColorUtils.getBlue(color);
        float a = ColorUtils.getAlpha(color);

        // Four floats, r, g, b and a, for each vertex of the extruded mesh.
        float[] fillData = new float[primaryGeometry.size() * 4];

        int index = 0;
        for (int i = 0; i < primaryGeometry.size(); i++) {
            fillData[index++] = r;
            fillData[index++] = g;
            fillData[index++] = b;
            fillData[index++] = a;
        }

        // Issues GL calls directly, so setColor has to run on the GL thread.
        uploadFillBuffer(fillData);

        // The flat mesh has its own vertex count and gets its own array.
        float[] altFillData = new float[secondaryGeometry.size() * 4];

        index = 0;
        for (int i = 0; i < secondaryGeometry.size(); i++) {
            altFillData[index++] = r;
            altFillData[index++] = g;
            altFillData[index++] = b;
            altFillData[index++] = a;
        }

        uploadAltFillBuffer(altFillData);

        needsUpdate.compareAndSet(false, true);
    }

    public boolean commitPending() {
        // compareAndSet makes only one caller re-upload after each setColor; the result tells
        // whether buffers were written.
        if (needsUpdate.compareAndSet(true, false)) {
            uploadFillBuffer(primaryGeometry.getColors());
            uploadAltFillBuffer(secondaryGeometry.getColors());
            return true;
        }

        return false;
    }
}
