/*
 * Deduplicates vertices into index numbers and flattens them into float arrays for buffers.
 * indexOf hands out sequential indices in first-seen order, and the LinkedHashMap iterates in that
 * same insertion order. As a result, entry i in every exported array belongs to the vertex with
 * index i. Colour updates write into the stored Vertex objects and clear the cached colour array,
 * so getColors rebuilds it.
 */
package com.midaza.gl.label.vertex;

import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;

import java.util.Collection;
import java.util.LinkedHashMap;

public class VertexCache {
    private int nextIndex;
    private LinkedHashMap<Vertex, Integer> vertexIndices;
    private float[] colorCache;
    /**
     * Starts with an empty map and no cached colours.
     */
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
     * Example: indexOf(a) = 0, indexOf(b) = 1, and indexOf(a copy equal to a) = 0, leaving size at
     * 2.
     */
    public int indexOf(final Vertex vertex) {
        if (vertexIndices.containsKey(vertex)) {
            return vertexIndices.get(vertex);
        }

        int index = nextIndex;
        vertexIndices.put(vertex, nextIndex++);
        return index;
    }
    /**
     * Applies one colour to every stored vertex, split into channels by ColorUtils.
     */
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
     * With isAll the label is ignored; otherwise only vertices whose label matches via
     * StringUtils.isEqual change. Returns false when nothing matched or the cache is empty, but
     * the colour cache is cleared either way.
     */
    public boolean updateColor(String label, boolean isAll, float red, float green, float blue, float alpha) {
        boolean changed = false;
        Collection<Vertex> vertices = vertices();
        for( Vertex vertex : vertices){
            if (!isAll) {
                if (StringUtils.isEqual(vertex.label, label)) {
                    vertex.red = red;
                    vertex.green = green;
                    vertex.blue = blue;
                    vertex.alpha = alpha;
                    changed = true;
                }
            } else {
                vertex.red = red;
                vertex.green = green;
                vertex.blue = blue;
                vertex.alpha = alpha;
                changed = true;
            }
        }
        invalidate();
        return changed;
    }
    public Collection<Vertex> vertices(){
        // Returns the map's live key set in index order, not a copy.
        return vertexIndices.keySet();
    }
    public float[] getPositionNormals() {
        int index = 0;
        // Seven floats per vertex (x, y, z, w, nx, ny, nz); three vertices give 21 floats.
        float[] positionNormals = new float[size() * (3 + 1 + 3)];
        Collection<Vertex> vertices = vertices();
        for (Vertex vertex : vertices){
            positionNormals[index++] = vertex.x;
            positionNormals[index++] = vertex.y;
            positionNormals[index++] = vertex.z;
            positionNormals[index++] = vertex.w;

            positionNormals[index++] = vertex.nx;
            positionNormals[index++] = vertex.ny;
            positionNormals[index++] = vertex.nz;
        }
        return positionNormals;
    }
    public float[] getPositionColors() {
        int index = 0;
        // Eight floats per vertex: position with w, then RGBA.
        float[] positionColors = new float[size() * 8];
        for (final Vertex vertex : vertices()) {
            positionColors[index++] = vertex.x;
            positionColors[index++] = vertex.y;
            positionColors[index++] = vertex.z;
            positionColors[index++] = vertex.w;

            positionColors[index++] = vertex.red;
            positionColors[index++] = vertex.green;
            positionColors[index++] = vertex.blue;
            positionColors[index++] = vertex.alpha;
        }

        return positionColors;
    }

    public float[] getColors() {
        // Callers share the same array until invalidate or a colour update clears it.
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
