/*
 * A mutable vertex record holding a position, a w fixed at 1, an RGBA colour, texture coordinates,
 * a normal and an optional label. VertexCache uses the label to pick vertices for recolouring.
 * Setters return this so calls can be chained. equals and hashCode cover every field, label
 * included, so vertices with identical data count as one map key.
 */
package com.midaza.gl.label.vertex;

public class Vertex {
    public float x, y, z;

    // homogeneous coordinate, always 1
    public final float w = 1;

    public float red, green, blue, alpha;

    /**
     * No constructor sets these, so they stay 0 unless assigned directly.
     */
    public float u, v;

    public float nx, ny, nz;
    public String label;

    /**
     * Every float is 0 and label is null.
     */
    public Vertex(){}

    public Vertex(float x, float y, float z,
                  float red, float green, float blue, float alpha,
                  float nx, float ny, float nz) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    public Vertex(String label, float x, float y, float z,
                  float red, float green, float blue, float alpha,
                  float nx, float ny, float nz) {
        // Delegates to the unlabeled constructor, then attaches the label.
        this(x, y, z, red, green, blue, alpha, nx, ny, nz);
        this.label = label;
    }

    public Vertex setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vertex setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    public Vertex setNormal(float nx, float ny, float nz) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Vertex)){
            return false;
        }

        Vertex vertex = (Vertex) o;

        // Float.compare treats NaN as equal to NaN but treats 0.0f and -0.0f as different.
        if (Float.compare(vertex.x, x) != 0) {
            return false;
        }
        if (Float.compare(vertex.y, y) != 0) {
            return false;
        }
        if (Float.compare(vertex.z, z) != 0) {
            return false;
        }
        // Both sides are always 1, so this check never fails.
        if (Float.compare(vertex.w, w) != 0) {
            return false;
        }
        if (Float.compare(vertex.red, red) != 0) {
            return false;
        }
        if (Float.compare(vertex.green, green) != 0) {
            return false;
        }
        if (Float.compare(vertex.blue, blue) != 0) {
            return false;
        }
        if (Float.compare(vertex.alpha, alpha) != 0) {
            return false;
        }
        if (Float.compare(vertex.u, u) != 0) {
            return false;
        }
        if (Float.compare(vertex.v, v) != 0) {
            return false;
        }
        if (Float.compare(vertex.nx, nx) != 0) {
            return false;
        }
        if (Float.compare(vertex.ny, ny) != 0) {
            return false;
        }
        if (Float.compare(vertex.nz, nz) != 0) {
            return false;
        }

        // A null label matches only another null label.
        return label != null ? label.equals(vertex.label) : vertex.label == null;
    }

    @Override
    public int hashCode() {
        // The != +0.0f test is false for both 0.0f and -0.0f, so either zero contributes 0. Each
        // field is folded in as result*31 + bits, as in a standard Java hash.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        result = 31 * result + Float.floatToIntBits(w);
        result = 31 * result + (red != +0.0f ? Float.floatToIntBits(red) : 0);
        result = 31 * result + (green != +0.0f ? Float.floatToIntBits(green) : 0);
        result = 31 * result + (blue != +0.0f ? Float.floatToIntBits(blue) : 0);
        result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
        result = 31 * result + (u != +0.0f ? Float.floatToIntBits(u) : 0);
        result = 31 * result + (v != +0.0f ? Float.floatToIntBits(v) : 0);
        result = 31 * result + (nx != +0.0f ? Float.floatToIntBits(nx) : 0);
        result = 31 * result + (ny != +0.0f ? Float.floatToIntBits(ny) : 0);
        result = 31 * result + (nz != +0.0f ? Float.floatToIntBits(nz) : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }
}
