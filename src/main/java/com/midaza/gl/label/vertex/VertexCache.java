package com.midaza.gl.label.vertex;

import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Deduplicates vertices and gives each distinct one a stable index in first-seen order. vertices()
 * and every float array follow that order, so index i maps to the i-th block.
 */
public class VertexCache {
    private int nextIndex;
    private LinkedHashMap<Vertex, Integer> vertexIndices;
    private float[] colorCache;
    public VertexCache() {
        this.nextIndex = 0;
        this.vertexIndices = null;
        this.colorCache = null;
        vertexIndices = new LinkedHashMap<>();
    }
    public int size() {
        return vertexIndices.size();
    }
    /**
     * A vertex equal to one already seen gets back its first index; otherwise it takes the next
     * integer. Nothing is removed, so nextIndex always equals size().
     */
    public int indexOf(final Vertex vertex) {
        if (vertexIndices.containsKey(vertex)) {
            return vertexIndices.get(vertex);
        }

        int index = nextIndex;
        vertexIndices.put(vertex, nextIndex++);
        return index;
    }
    public boolean setAllColor(int color) {
        return updateColor(null, true,
                ColorUtils.getRed(color),
                ColorUtils.getGreen(color),
                ColorUtils.getBlue(color),
                ColorUtils.getAlpha(color));
    }
    public boolean setColor(String label, float red, float green, float blue, float alpha) {
        return updateColor(label, false, red, green, blue, alpha);
    }
    /**
     * When isAll is true every vertex is written; otherwise only those whose label matches. The
     * color cache is dropped even when nothing matched, and the result says whether anything
     * changed.
     */
    public boolean updateColor(String label, boolean isAll, float red, float green, float blue, float alpha) {
        boolean find = false;
        Collection<Vertex> vertices = vertices();
        for( Vertex vertex : vertices){
            if (!isAll) {
                if (StringUtils.isEqual(vertex.label, label)) {
                    vertex.red = red;
                    vertex.green = green;
                    vertex.blue = blue;
                    vertex.alpha = alpha;
                    find = true;
                }
            } else {
                vertex.red = red;
                vertex.green = green;
                vertex.blue = blue;
                vertex.alpha = alpha;
                find = true;
            }
        }
        invalidate();
        return find;
    }
    public Collection<Vertex> vertices(){
        return vertexIndices.keySet();
    }
    public float[] getPositionNormals() {
        int index = 0;
        // Seven floats per vertex: x, y, z, w, nx, ny, nz. Two vertices give 14.
        float[] pn = new float[size() * (3 + 1 + 3)];
        Collection<Vertex> vertices = vertices();
        for (Vertex vertex : vertices){
            pn[index++] = vertex.x;
            pn[index++] = vertex.y;
            pn[index++] = vertex.z;
            pn[index++] = vertex.w;

            pn[index++] = vertex.nx;
            pn[index++] = vertex.ny;
            pn[index++] = vertex.nz;
        }
        return pn;
    }
    public float[] getPositionColors() {
        int index = 0;
        float[] cache = new float[size() * 8];
        for (final Vertex vertex : vertices()) {
            cache[index++] = vertex.x;
            cache[index++] = vertex.y;
            cache[index++] = vertex.z;
            cache[index++] = vertex.w;

            cache[index++] = vertex.red;
            cache[index++] = vertex.green;
            cache[index++] = vertex.blue;
            cache[index++] = vertex.alpha;
        }

        return cache;
    }

    /**
     * Built once and reused until invalidate(). Callers share this array, so writing into it
     * changes what later calls return.
     */
    public float[] getColors() {
        if(colorCache != null){
            return colorCache;
        }
        int index = 0;
        colorCache = new float[size() * 4];
        for (final Vertex vertex : vertices()) {
            colorCache[index++] = vertex.red;
            colorCache[index++] = vertex.green;
            colorCache[index++] = vertex.blue;
            colorCache[index++] = vertex.alpha;
        }
        return colorCache;
    }
    public void invalidate() {
        colorCache = null;
    }

}
