package com.midaza.gl.buffer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex data kept in client memory and handed to GL as an attribute array at draw time.
 */
public class VertexBuffer {
    private final FloatBuffer floatBuffer;
    private final int vertexCount;

    public VertexBuffer(float[] data, int vertexCount, float[] colors) {
        floatBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(data);
        floatBuffer.position(0);
        this.vertexCount = vertexCount;
    }

    /**
     * Points the attribute at this data, starting dataOffset floats in. The stride is in bytes,
     * 0 for tightly packed data. No array buffer may be bound.
     */
    public void setAttribute(int dataOffset, int attributeLocation, int componentCount, int stride) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        floatBuffer.position(dataOffset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, floatBuffer);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        floatBuffer.position(0);
    }

    public int getVertexCount() {
        return vertexCount;
    }
}
