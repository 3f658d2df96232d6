/*
 * A base for loaded models that holds the vertex array, the material library and an axis-aligned
 * bounding box; extendBounds grows the box one point at a time, while subclasses decide how meshes
 * are added.
 */
package com.midaza.gl.model;

public abstract class ModelBase {

    public static final class BoundBox{
        /**
         * All six edges start at 0, so the box always contains the origin; points (2, 3, 4) and
         * (5, 6, 7) give left 0, right 5, bottom 0, top 6, near 0, far 7.
         */
        public float left, right, top, bottom, near, far;
        @Override
        public String toString(){
            return "BoundBox{"+
                    "left="+left+
                    ", right="+right+
                    ", top="+top+
                    ", bottom="+bottom+
                    ", near="+near+
                    ", far="+far+
                    '}';
        }
    }

    protected final BoundBox bounds = new BoundBox();
    protected MaterialLibrary materials;
    protected float[] vertices;

    public abstract void addMesh(ModelMesh mesh);

    public void setMaterials(MaterialLibrary materials){
        this.materials = materials;
    }

    /**
     * Each edge only moves outward; top is the largest y and near the smallest z.
     */
    public void extendBounds(float x, float y, float z){
        if(x < bounds.left) bounds.left = x;
        if(x > bounds.right) bounds.right = x;
        if(y < bounds.bottom) bounds.bottom = y;
        if(y > bounds.top) bounds.top = y;
        if(z < bounds.near) bounds.near = z;
        if(z > bounds.far) bounds.far = z;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public MaterialLibrary getMaterials() {
        return materials;
    }

    public float[] getVertices() {
        return vertices;
    }

    public BoundBox getBounds() {
        return bounds;
    }


}
