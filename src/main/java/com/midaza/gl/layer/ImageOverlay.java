package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.BaseShader;
import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.TextureUtils;

/**
 * Draws the logo image from the asset map_logo.png at its pixel size, with its top-left corner at
 * a screen position in pixels. Without the asset nothing is drawn.
 */
public class ImageOverlay extends BaseLayer {

    private static final String IMAGE_ASSET = "map_logo.png";

    private BaseShader shaderProgram;
    private VertexBuffer vertexBuffer;
    private int textureId;
    private int imageWidth;
    private int imageHeight;
    private float positionX = 0;
    private float positionY = 0;

    /**
     * Must run on the GL thread, because the image is uploaded as a texture here.
     */
    public ImageOverlay(GLMapContext map) {
        super(map, "ImageOverlay");
        Bitmap bitmap = BitmapUtils.loadAssetBitmap(map.getContext(), IMAGE_ASSET);
        if (bitmap == null) {
            return;
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        textureId = TextureUtils.createTexture(bitmap, false, true);
        shaderProgram = new BaseShader(
                "attribute vec4 a_Position;\n"
                        + "attribute vec2 a_TextureCoordinates;\n"
                        + "varying vec2 v_TextureCoordinates;\n"
                        + "void main()\n"
                        + "{\n"
                        + "    v_TextureCoordinates = a_TextureCoordinates;\n"
                        + "    gl_Position = a_Position;\n"
                        + "}",
                "precision mediump float;\n"
                        + "uniform sampler2D u_TextureUnit;\n"
                        + "varying vec2 v_TextureCoordinates;\n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n"
                        + "}");
    }

    /**
     * Rebuilds the quad for the current surface size: x, y, z, w, s, t per vertex, as a triangle
     * strip in clip space.
     */
    public void updateVertices(GLMapContext map) {
        float width = map.getSurfaceWidth();
        float height = map.getSurfaceHeight();
        if (imageWidth == 0 || width <= 0 || height <= 0) {
            return;
        }
        float left = positionX / width * 2 - 1;
        float right = (positionX + imageWidth) / width * 2 - 1;
        float top = 1 - positionY / height * 2;
        float bottom = 1 - (positionY + imageHeight) / height * 2;
        vertexBuffer = new VertexBuffer(new float[]{
                left, top, 0.0f, 1.0f, 0.0f, 0.0f,
                left, bottom, 0.0f, 1.0f, 0.0f, 1.0f,
                right, top, 0.0f, 1.0f, 1.0f, 0.0f,
                right, bottom, 0.0f, 1.0f, 1.0f, 1.0f
        }, 4, null);
    }

    /**
     * Moves the image's top-left corner to (x, y) in screen pixels.
     */
    public void setPosition(GLMapContext map, float x, float y) {
        this.positionX = x;
        this.positionY = y;
        updateVertices(map);
    }

    @Override
    public void draw(GLMapContext map) {
        if (!visible || textureId == 0 || vertexBuffer == null) {
            return;
        }
        map.disableDepthTest();
        shaderProgram.useProgram();
        shaderProgram.bindTexture(textureId);
        vertexBuffer.setAttribute(0, shaderProgram.positionAttribute, 4, 24);
        vertexBuffer.setAttribute(4, shaderProgram.texCoordLocation, 2, 24);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.getVertexCount());
    }
}
