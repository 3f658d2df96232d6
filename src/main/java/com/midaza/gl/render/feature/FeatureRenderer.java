/*
 * Builds and recolours two triangle meshes for a list of polygon features, all filled from one
 * style. A BuildTask makes a primary mesh at the style depth with side walls and a flat secondary
 * mesh at z = 0. It hands their upload to the map's queueEvent, and initState goes from 0 to 1
 * once both are uploaded. After that, setFeatureColor, setColorForIds and setColors write
 * per-feature colours into both meshes, re-upload both colour buffers and mark those ids in
 * pendingIds. commitFeature and flushPending later restore those ids to the layer's fill colour.
 */
package com.midaza.gl.render.feature;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.geometry.triangulation.Triangulator;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.BufferedObject;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FeatureRenderer extends BufferedShape {

    /**
     * The single source of fill colour and extrusion height for every feature: buildMesh reads
     * fillColor and getDepth reads height.
     */
    private final StyleData.PolygonStyleData style;

    /**
     * The constructor keeps the caller's list, not a copy; collectGeometry reads it once per mesh
     * and findFeature scans it linearly.
     */
    private List<Feature> features;

    // feature ids need to update to primaryGeometry and secondaryGeometry.
    private HashMap<String, String> pendingIds = new HashMap<String, String>();

    /**
     * Builds nothing itself; the meshes come from the task that initBuffers submits.
     */
    FeatureRenderer(FeatureLayer featureLayer, StyleData.PolygonStyleData style, List<Feature> features) {
        super(featureLayer);
        this.features = features;
        this.style = style;
    }

    /**
     * Returns false for every map, so this renderer is never reported as culled.
     */
    @Override
    protected boolean isCulled(GLMapContext map) {
        return false;
    }

    /**
     * Static, so it holds no hidden reference to a renderer; it reaches one only through the weak
     * reference passed to execute.
     */
    private static class BuildTask extends BufferedObject.Task<FeatureRenderer> {

        @Override
        public void execute(final WeakReference<FeatureRenderer> reference) {
            if (reference != null && reference.get() != null) {
                FeatureRenderer renderer = reference.get();
                GLMapContext map = renderer.source.getMap();
                // The primary mesh only gets side walls while the depth is above 0, because
                // buildMesh sets hasWalls from height > 0.
                final MeshData primaryMesh = buildMesh(renderer, map, (float) renderer.getDepth());
                // Height 0 makes hasWalls false, so collectGeometry neither counts walls nor
                // stores coordinates for this flat copy.
                final MeshData secondaryMesh = buildMesh(renderer, map, 0);
                // Both meshes are built here, but uploading them makes GL calls, so that work is
                // handed to the map's queueEvent instead.
                renderer.source.getMap().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Released meanwhile: its buffers would never be deleted.
                        if (renderer.initState.get() == 2) {
                            return;
                        }
                        // Both uploads finish before initState becomes 1, so the colour setters,
                        // which require state 1, never see one mesh without the other.
                        renderer.uploadGeometry(primaryMesh.indices, primaryMesh.indexCount, primaryMesh.vertexStore);
                        renderer.uploadAltGeometry(secondaryMesh.indices, secondaryMesh.indexCount, secondaryMesh.vertexStore);
                        // 0: building, 1: ready
                        renderer.initState.compareAndSet(0, 1);
                        renderer.source.getMap().requestRender();
                    }
                });
            }
        }

        /**
         * Returns one mesh: the triangles of every feature as a top face at z = height and, when
         * height > 0, wall quads from z = 0 up to height along each ring edge.
         */
        private MeshData buildMesh(FeatureRenderer renderer, GLMapContext map, float height) {
            MeshData dataSet = new MeshData();
            boolean hasWalls = height > 0;

            // get geometry buffer length.
            HashMap<String, List<DelaunayTriangle>> featureTriangles = new HashMap<String, List<DelaunayTriangle>>();
            HashMap<String, Coordinate[]> featureCoordinates = new HashMap<String, Coordinate[]>();
            // Fills both maps by feature id and returns the sizes up front, so the index array is
            // allocated exactly once.
            int[] lengths = collectGeometry(renderer, featureTriangles, featureCoordinates, hasWalls);
            int triangleCount = lengths[0];
            int wallIndexCount = lengths[1];
            VertexCache vertexStore = new VertexCache();
            // data length.
            short[] indices = new short[wallIndexCount + triangleCount * 3];
            int offset = 0;

            // Every vertex starts in the style fill colour; per-feature colours are written later
            // through setColor on the uploaded geometry.
            float r = ColorUtils.getRed(renderer.style.fillColor);
            float g = ColorUtils.getGreen(renderer.style.fillColor);
            float b = ColorUtils.getBlue(renderer.style.fillColor);
            float a = ColorUtils.getAlpha(renderer.style.fillColor);

            // 将每个图斑对应的三角面片顶点添加进index buffer
            for (Map.Entry<String, List<DelaunayTriangle>> entry : featureTriangles.entrySet()) {
                String id = entry.getKey();
                List<DelaunayTriangle> faces = entry.getValue();
                for (DelaunayTriangle triangle : faces) {
                    TriangulationPoint[] points = triangle.points;
                    for (TriangulationPoint point : points) {
                        Vertex vertex = new Vertex();
                        vertex.label = id;
                        // 设置颜色.
                        vertex.setNormal(0, 0, 1)
                               .setColor(r, g, b, a)
                               .setPosition((float) map.toMapX(point.getX()), (float) map.toMapY(point.getY()), height);
                        // indexOf gives this vertex's slot in vertexStore, and that slot, cast to
                        // short, becomes the index.
                        int index = vertexStore.indexOf(vertex);
                        indices[offset++] = (short) index;
                    }
                }

                // 向上延伸
                if (hasWalls) {
                    // Present only when walls were requested and the feature triangulated without
                    // error in collectGeometry.
                    Coordinate[] coordinates = featureCoordinates.get(id);
                    if (coordinates == null) {
                        continue;
                    }
                    // Each pair of consecutive coordinates gives one wall quad. The last
                    // coordinate is only used as the end of the final edge. The rings of holes
                    // and parts follow one another, each closed on its first point, and no wall
                    // joins one ring to the next; the indices kept for that edge stay 0.
                    int ringStart = 0;
                    for (int p = 0; p < coordinates.length - 1; ++ p) {
                        if (p > ringStart && coordinates[p].equals2D(coordinates[ringStart])) {
                            ringStart = p + 1;
                            continue;
                        }
                        Coordinate src = map.fromJtsCoordinate(coordinates[p]).toJTSCoordinate();
                        Coordinate dst = map.fromJtsCoordinate(coordinates[p + 1]).toJTSCoordinate();

                        // 直线向量.
                        double ox = dst.x - src.x;
                        double oy = dst.y - src.y;

                        // 法线向量.
                        Vector3 normal = new Vector3((float) -oy, (float) ox, 0);
                        normal.normalize();
                        float nx = normal.getX();
                        float ny = normal.getY();
                        float nz = 0;

                        // 四个顶点.
                        Vertex srcDown = new Vertex(id, (float) src.x, (float) src.y, 0, r, g, b, a, nx, ny, nz);
                        Vertex srcUp = new Vertex(id, (float) src.x, (float) src.y, height, r, g, b, a, nx, ny, nz);
                        Vertex dstDown = new Vertex(id, (float) dst.x, (float) dst.y, 0, r, g, b, a, nx, ny, nz);
                        Vertex dstUp = new Vertex(id, (float) dst.x, (float) dst.y, height, r, g, b, a, nx, ny, nz);

                        short down1Index = (short) vertexStore.indexOf(srcDown);
                        short up1Index = (short) vertexStore.indexOf(srcUp);
                        short down2Index = (short) vertexStore.indexOf(dstDown);
                        short up2Index = (short) vertexStore.indexOf(dstUp);

                        // 顺时针.
                        indices[offset++] = down1Index;
                        indices[offset++] = up1Index;
                        indices[offset++] = up2Index;
                        indices[offset++] = down1Index;
                        indices[offset++] = up2Index;
                        indices[offset++] = down2Index;
                    }
                }
            }

            dataSet.vertexStore = vertexStore;
            dataSet.indices = indices;
            // Equals indices.length, with any wall slots left at 0 still counted.
            dataSet.indexCount = wallIndexCount + triangleCount * 3;
            return dataSet;
        }

        // returns the triangle count and the side wall index count.
        private int[] collectGeometry(FeatureRenderer renderer, HashMap<String, List<DelaunayTriangle>> featureTriangles, HashMap<String,
                Coordinate[]> featureCoordinates, boolean hasWalls) {
            // Triangle lists go into featureTriangles and, when hasWalls, the geometry's whole
            // coordinate array goes into featureCoordinates, both keyed by feature id. Walls are
            // counted as 6 indices per consecutive coordinate pair, ring joins included.
            int wallIndexCount = 0;
            int triangleCount = 0;
            for (Feature feature : renderer.features) {
                String id = feature.getId();
                Geometry geometry = feature.getGeometry();
                // A feature without geometry adds nothing to either map or either count.
                if (geometry == null) {
                    continue;
                }
                try {
                    List<DelaunayTriangle> triangles = Triangulator.triangulate(geometry);
                    // A second feature with the same id replaces the first one's entry while the
                    // counts still grow, so the index array keeps extra zero slots.
                    featureTriangles.put(id, triangles);
                    triangleCount += triangles.size();
                    if (hasWalls) {
                        Coordinate[] coordinates = geometry.getCoordinates();
                        wallIndexCount += (coordinates.length - 1) * 2 * 3;
                        featureCoordinates.put(id, coordinates);
                    }
                } catch (Exception ex) {
                    // Nothing is stored before triangulate returns, so a feature whose
                    // triangulation throws is left out of both maps and both counts.
                    continue;
                }
            }
            return new int[]{triangleCount, wallIndexCount};
        }

        /**
         * Plain holder that carries one built mesh from execute to the queued upload.
         */
        class MeshData {
            VertexCache vertexStore;
            short[] indices;
            int indexCount;
        }
    }

    @Override
    protected void initBuffers(CountDownLatch latch) {
        // The weak reference lets this renderer be collected while the build task is still waiting
        // in the map's dispatcher.
        source.getMap().getDispatcher().submit(new BuildTask(), new WeakReference<FeatureRenderer>(this), latch);
    }

    /**
     * Converts the style height into map units by dividing by the map scale, e.g. height 30 at
     * scale 10 gives 3. The value is read once per build, so a later scale change does not reshape
     * the uploaded mesh.
     */
    @Override
    public double getDepth() {
        return style.height / source.getMap().getMapScale();
    }

    /**
     * Copies the colour array into auxBuffer and overwrites the start of the primary attribute
     * buffer with it, at 4 bytes per float: 400 floats write 1600 bytes. auxBuffer must hold at
     * least buffer.length floats. This makes GL calls, so every colour setter that reaches it must
     * run where the GL context is current.
     */
    private void uploadColorBuffer(float[] buffer) {
        auxBuffer.position(0);
        auxBuffer.put(buffer).position(0);
        auxBuffer.position(0);
        auxBuffer.put(buffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferId);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buffer.length * 4, auxBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // glBufferSubData has already copied the data, so clearing only resets position and limit
        // for the next call.
        auxBuffer.clear();
    }

    /**
     * Same as uploadColorBuffer, but writes the secondary mesh's colors into its attribute buffer.
     */
    private void uploadAltColorBuffer(float[] buffer) {
        auxBufferAlt.position(0);
        auxBufferAlt.put(buffer).position(0);
        auxBufferAlt.position(0);
        auxBufferAlt.put(buffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, attrBufferIdAlt);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buffer.length * 4, auxBufferAlt);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        auxBufferAlt.clear();
    }

    /**
     * set the color for feature color.
     */
    public void setFeatureColor(String featureId, int argb) {
        // Ignored until both meshes are uploaded. After that, the colour is written to both meshes
        // and both buffers are re-uploaded even when neither mesh knows featureId. The id is
        // marked pending so commitFeature or flushPending can restore the fill colour later.
        if (initState.get() != 1) {
            return;
        }

        float r = ColorUtils.getRed(argb);
        float g = ColorUtils.getGreen(argb);
        float b = ColorUtils.getBlue(argb);
        float a = ColorUtils.getAlpha(argb);
        primaryGeometry.setColor(featureId, r, g, b, a);
        secondaryGeometry.setColor(featureId, r, g, b, a);
        uploadColorBuffer(primaryGeometry.getColors());
        uploadAltColorBuffer(secondaryGeometry.getColors());
        pendingIds.put(featureId, null);
    }

    /**
     * Only ids found in both meshes are marked pending. Both buffers are uploaded once after the
     * loop, and only when at least one id matched, which is also the return value. An empty array
     * returns false without any GL work.
     */
    public boolean setColorForIds(int argb, String[] ids) {
        if (initState.get() != 1) {
            return false;
        }

        float r = ColorUtils.getRed(argb);
        float g = ColorUtils.getGreen(argb);
        float b = ColorUtils.getBlue(argb);
        float a = ColorUtils.getAlpha(argb);

        boolean result = false;
        for (String id : ids) {
            boolean colorA = primaryGeometry.setColor(id, r, g, b, a);
            boolean colorB = secondaryGeometry.setColor(id, r, g, b, a);
            if (colorA && colorB) {
                pendingIds.put(id, null);
                result = colorA && colorB;
            }
        }
        if (result) {
            uploadColorBuffer(primaryGeometry.getColors());
            uploadAltColorBuffer(secondaryGeometry.getColors());
        }
        return result;
    }

    /**
     * Restores one overridden feature to source.getFillColor. It returns false without changing
     * anything when the meshes are not ready, the id was never overridden, or no feature has that
     * id.
     */
    public boolean commitFeature(String id) {
        if (initState.get() != 1) {
            return false;
        }

        if (!pendingIds.containsKey(id)) {
            return false;
        }

        Feature feature = findFeature(id);
        if (feature == null) {
            return false;
        }

        try {
            int argb = source.getFillColor(feature);
            // setFeatureColor puts the id back into pendingIds, so the removal below has to come
            // after this call.
            setFeatureColor(id, argb);
        } catch (Exception ex) {
            // When getFillColor fails, the id stays pending and flushPending will try it again.
            return false;
        }
        pendingIds.remove(id);
        return true;
    }

    public boolean hasFeature(String id) {
        // Searches only this renderer's own feature list.
        return findFeature(id) != null;
    }

    /**
     * 为指定的图斑设置颜色.
     **/
    public boolean setColors(HashMap<String, Integer> colors) {
        // Uses the same matching rule as setColorForIds, but each id gets its own colour from the
        // map. A null colour value throws when it is unboxed.
        if (initState.get() != 1) {
            return false;
        }

        boolean result = false;
        for (Map.Entry<String, Integer> entry : colors.entrySet()) {
            String featureId = entry.getKey();
            int argb = entry.getValue();
            float r = ColorUtils.getRed(argb);
            float g = ColorUtils.getGreen(argb);
            float b = ColorUtils.getBlue(argb);
            float a = ColorUtils.getAlpha(argb);
            boolean colorA = primaryGeometry.setColor(featureId, r, g, b, a);
            boolean colorB = secondaryGeometry.setColor(featureId, r, g, b, a);
            if (colorA && colorB) {
                pendingIds.put(featureId, null);
                result = true;
            }
        }
        if (result) {
            uploadColorBuffer(primaryGeometry.getColors());
            uploadAltColorBuffer(secondaryGeometry.getColors());
        }
        return result;
    }

    /**
     * find feature by id.
     */
    public Feature findFeature(String fid) {
        // Linear scan that returns the first feature whose id matches, or null.
        for (Feature feature : features) {
            if (StringUtils.isEqual(feature.getId(), fid)) {
                return feature;
            }
        }
        return null;
    }

    public void flushPending() {
        // pendingIds only gains entries after an initState == 1 check, so reaching the uploads
        // means the meshes are ready. With no pending ids, this returns before touching geometry
        // or GL.
        if (pendingIds.size() == 0) {
            return;
        }

        // Ids with no matching feature, or whose fill colour throws, are skipped but still cleared
        // below.
        for (String id : pendingIds.keySet()) {
            Feature feature = findFeature(id);
            if (feature == null) {
                continue;
            }
            try {
                int argb = source.getFillColor(feature);
                float r = ColorUtils.getRed(argb);
                float g = ColorUtils.getGreen(argb);
                float b = ColorUtils.getBlue(argb);
                float a = ColorUtils.getAlpha(argb);
                primaryGeometry.setColor(id, r, g, b, a);
                secondaryGeometry.setColor(id, r, g, b, a);
            } catch (Exception ex) {
                continue;
            }
        }
        // Cleared after the loop rather than during it, so the key set is not changed while it is
        // being iterated. Both buffers are then uploaded once for all the ids.
        pendingIds.clear();
        uploadColorBuffer(primaryGeometry.getColors());
        uploadAltColorBuffer(secondaryGeometry.getColors());
    }
}
