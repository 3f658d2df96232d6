/*
 * Wraps a 16-float column-major array in the layout android.opengl.Matrix expects. translate,
 * scale, rotate, setIdentity, setRotation, setPerspective and setLookAt change this matrix in
 * place, while multiply, invert, transpose and transform return new objects. getValues hands out
 * the live array, so changes made through it show in the matrix.
 */
package com.midaza.gl.matrix;

import android.opengl.Matrix;
import android.os.Build;

import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.util.MatrixUtils;

/**
 * 4X4矩阵
 */
public class Matrix4 {
    private final float[] values;

    public Matrix4() {
        values = new float[16];
        setIdentity();
    }

    /**
     * Keeps the given array itself without copying, so later changes on either side show in both;
     * it must hold at least 16 floats.
     */
    public Matrix4(float[] values) {
        this.values = values;
    }

    public Matrix4 setIdentity() {
        Matrix.setIdentityM(values, 0);
        return this;
    }

    public Vector4 transform(Vector4 vector4) {
        Vector4 v = new Vector4();
        Matrix.multiplyMV(v.getValues(), 0, values, 0, vector4.getValues(), 0);
        return v;
    }

    public Matrix4 translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
        return this;
    }

    public Matrix4 multiply(Matrix4 matrix) {
        return multiply(matrix.getValues());
    }

    /**
     * The result is this × matrix, so when it is applied to a vector the argument's transform
     * takes effect first.
     */
    public Matrix4 multiply(float[] matrix) {
        Matrix4 result = new Matrix4();
        Matrix.multiplyMM(result.getValues(), 0, getValues(), 0, matrix, 0);
        return result;
    }

    public void setPerspective(float fovy, float aspect, float zNear, float zFar) {
        setIdentity();
        // Matrix.perspectiveM is not available below API 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Matrix.perspectiveM(values, 0, fovy, aspect, zNear, zFar);
        } else {
            MatrixUtils.setPerspective(values, 0, fovy, aspect, zNear, zFar);
        }
    }

    public void setLookAt(Vector3 eye, Vector3 center, Vector3 up) {
        setIdentity();
        Matrix.setLookAtM(values, 0, eye.getX(), eye.getY(), eye.getZ(), center.getX(), center.getY(), center.getZ(), up.getX(), up.getY(), up.getZ());
    }

    public Matrix4 invert() {
        Matrix4 inverted = new Matrix4();
        Matrix.invertM(inverted.values, 0, getValues(), 0);
        return inverted;
    }

    public Matrix4 transpose() {
        // Row r, column c sits at index c*4+r, so result element i takes values[(i%4)*4 + i/4];
        // for example index 1 takes values[4] and index 4 takes values[1].
        float[] floats = {
                values[0], values[4], values[8], values[12],
                values[1], values[5], values[9], values[13],
                values[2], values[6], values[10], values[14],
                values[3], values[7], values[11], values[15],
        };
        return new Matrix4(floats);
    }

    public Matrix4 scale(float x, float y, float z) {
        Matrix.scaleM(values, 0, x, y, z);
        return this;
    }

    public Matrix4 setRotation(float angle, float x, float y, float z) {
        // Overwrites the whole matrix with the rotation, whereas rotate applies the rotation on
        // top of the current contents.
        Matrix.setRotateM(values, 0, angle, x, y, z);
        return this;
    }

    //求逆矩阵的转置
    public Matrix4 inverseTranspose() {
        // Yields the matrix that keeps normals perpendicular to surfaces under non-uniform
        // scaling.
        return invert().transpose();
    }

    public Matrix4 rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(values, 0, angle, x, y, z);
        return this;
    }

    public float[] getValues() {
        return values;
    }
}
