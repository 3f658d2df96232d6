/*
 * One mesh of a ModelBase: its name, index array and vertex count. Alongside it are the value
 * types Vector3 and Face, which compare and hash by their contents, so equal contents match as
 * hash keys.
 */
package com.midaza.gl.model;

import java.util.Arrays;

public class ModelMesh {

    private ModelBase owner = null;
    private int vertexCount;
    private String name;
    /**
     * Indices are signed 16-bit, so values up to 32767 fit without wrapping negative.
     */
    private short[] indices;

    public ModelMesh(ModelBase owner){
        this.owner = owner;
    }

    public void setVertexCount(int count) {
        this.vertexCount = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public short[] getIndices() {
        return indices;
    }

    public String getName() {
        return name;
    }



    public static class Vector3{
        /**
         * Equality and hash go element by element through Arrays, so two vectors with the same
         * three floats are equal.
         */
        public float[] values = new float[3];

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Vector3)) return false;
            Vector3 vector3 = (Vector3) o;
            return Arrays.equals(values, vector3.values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }

    public static class Face{
        /**
         * Three ints identify one combination; toPathString joins them with slashes, so 1, 2, 3
         * gives "1/2/3".
         */
        public int first, second, third;
        /**
         * The index of this combination in the model's vertex array; -1 until one is given. It is
         * left out of equals and hashCode.
         */
        public int vertexIndex = -1;

        public String toPathString(){
            return first +"/"+ second +"/"+third;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Face)) return false;

            Face face = (Face) o;

            if (first != face.first) return false;
            if (second != face.second) return false;
            return third == face.third;

        }

        @Override
        public int hashCode() {
            // A 31-based hash over the three parts: 1, 2, 3 gives (1*31 + 2)*31 + 3 = 1026.
            int result = first;
            result = 31 * result + second;
            result = 31 * result + third;
            return result;
        }
    }
}
