package com.midaza.gl.util;

public class MatrixUtils {

    public static float[] identityMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * 计算投影
     *
     * @param m       矩阵
     * @param offset  偏移
     * @param fovy    视场角
     * @param aspect  视口宽高比
     * @param zNear   截面
     * @param zFar    截面
     */
    public static void setPerspective(float[] m, int offset, float fovy, float aspect, float zNear, float zFar) {
        // 0.008726646259971648 = PI / 360: degrees to half-angle radians
        float f = 1.0f / (float) Math.tan(fovy * 0.008726646259971648);
        // Negative whenever zNear < zFar, which gives the usual OpenGL depth mapping.
        float rangeReciprocal = 1.0f / (zNear - zFar);

        // Column-major layout; m needs 16 slots from offset. With fovy = 90, f = 1/tan(45°) = 1.
        m[offset + 0] = f / aspect;
        m[offset + 1] = 0.0f;
        m[offset + 2] = 0.0f;
        m[offset + 3] = 0.0f;

        m[offset + 4] = 0.0f;
        m[offset + 5] = f;
        m[offset + 6] = 0.0f;
        m[offset + 7] = 0.0f;

        m[offset + 8] = 0.0f;
        m[offset + 9] = 0.0f;
        m[offset + 10] = (zFar + zNear) * rangeReciprocal;
        m[offset + 11] = -1.0f;

        m[offset + 12] = 0.0f;
        m[offset + 13] = 0.0f;
        m[offset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
        m[offset + 15] = 0.0f;
    }

}
