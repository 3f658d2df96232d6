package com.midaza.gl.render;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Base of the objects that hold GL buffers. The buffer helpers issue GLES20 calls, so they must run
 * on the GL thread.
 */
public abstract class BufferedObject {

    public void update(GLMapContext map) {
        draw(map);
    }

    protected void draw(GLMapContext map) {
    }

    public void release() {
    }

    public int getType() {
        return 0;
    }

    protected FloatBuffer toFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    protected ShortBuffer toShortBuffer(short[] data) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    protected int createBuffer() {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        return buffers[0];
    }

    /**
     * Id 0 never names a buffer, so it is skipped.
     */
    protected void deleteBuffer(int bufferId) {
        if (bufferId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
        }
    }

    protected void deleteBuffers(int[] bufferIds) {
        for (int bufferId : bufferIds) {
            deleteBuffer(bufferId);
        }
    }

    protected void bindArrayBuffer(int bufferId) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
    }

    protected void bindElementBuffer(int bufferId) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
    }

    /**
     * Fills the bound array buffer.
     */
    protected void bufferData(int bytes, Buffer data) {
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytes, data, GLES20.GL_STATIC_DRAW);
    }

    protected void uploadBuffer(int bufferId, float[] data) {
        bindArrayBuffer(bufferId);
        bufferData(data.length * 4, toFloatBuffer(data));
        bindArrayBuffer(0);
    }

    /**
     * Overwrites the buffer from its start; data must not be longer than the buffer.
     */
    protected void updateBuffer(int bufferId, float[] data) {
        bindArrayBuffer(bufferId);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, data.length * 4, toFloatBuffer(data));
        bindArrayBuffer(0);
    }

    protected void releaseTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * A dispatcher task whose parameter holds the object weakly, so a pending task does not keep
     * it alive.
     */
    public static abstract class Task<T> extends com.midaza.gl.dispatch.Task<WeakReference<T>> {
    }
}
