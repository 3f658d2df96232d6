/*
 * Paints the map background every frame, either as a solid clear color or as a full-screen
 * texture. update clears the color and depth buffers. When the layer is visible and a texture
 * exists, it then draws a textured quad over all of clip space with depth testing off. The color
 * route depends on applyClearColor having set the GL clear color. A bitmap from an asset or
 * drawable resource switches the layer to textured mode and compiles the texture shader the first
 * time.
 */
package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.BaseShader;
import com.midaza.gl.util.BitmapUtils;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.TextureUtils;

public class BackgroundLayer extends BaseLayer {

    private VertexBuffer vertexBuffer;

    // x, y, z, w, s, t per vertex, drawn as a triangle strip
    private static final float[] QUAD_VERTICES = new float[]{
            -1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            -1.0f, -1.0f, 0.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f
    };

    private BaseShader shaderProgram = null;
    /**
     * 0 means no texture has been created yet; uploadBitmap deletes a nonzero id before replacing
     * it.
     */
    private int textureId;
    /**
     * Clear color components from 0 to 1, white by default; only applyClearColor sends them to GL.
     */
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    private boolean textured = false;
    /**
     * Last drawable resource uploaded, -1 until setDrawableResource runs, so a repeated request
     * for the same resource is skipped.
     */
    private int resId = -1;

    public BackgroundLayer(GLMapContext map,float red,float green,float blue){
        super(map, "Background");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public BackgroundLayer(final GLMapContext map, final String assetName,@ColorInt int color) {
        super(map, "Background");
        // When the asset loader returns null, the layer falls back to the given color with no
        // texture and no shader.
        Bitmap backGroundBitmap = BitmapUtils.loadAssetBitmap(map.getContext(), assetName);
        if(null != backGroundBitmap){
            setTextured(true);
            uploadBitmap(backGroundBitmap);
        }else {
            setTextured(false);
            setColor(color);
        }
    }

    private void uploadBitmap(Bitmap bitmap){
        if (0 != textureId) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = TextureUtils.createTexture(bitmap, false, true);
        // The quad buffer is rebuilt on every upload even though its vertices never change.
        vertexBuffer = new VertexBuffer(QUAD_VERTICES, 4, null);
        // Through setTextured, so the shaderProgram that draw needs exists too.
        setTextured(true);
    }

    public void setColor(@ColorInt int color){
        // While textured, the call is ignored, so a color given after a bitmap upload is not kept.
        if (!textured){
            red = ColorUtils.getRed(color);
            green = ColorUtils.getGreen(color);
            blue = ColorUtils.getBlue(color);
        }
    }

    @Override
    public void update(final GLMapContext map) {
        // Both buffers are cleared every frame, whatever the visibility; the quad is drawn only
        // while visible. An untextured background therefore shows only the clear color set by
        // applyClearColor.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (visible && textured && textureId != 0) {
            draw(map);
        }
    }

    @Override
    protected void draw(final GLMapContext map) {
        // With depth testing off the full-screen quad neither tests nor writes depth, so later
        // layers start from the freshly cleared depth buffer.
        map.disableDepthTest();
        shaderProgram.useProgram();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader
        // by binding to texture unit 0.
        GLES20.glUniform1i(shaderProgram.textureUnitLocation, 0);
        // Stride 24 bytes is six 4-byte floats per vertex: positions use the first four floats,
        // and texture coordinates start at offset 4, after them.
        vertexBuffer.setAttribute(0, shaderProgram.positionAttribute, 4, 24);
        vertexBuffer.setAttribute(4, shaderProgram.texCoordLocation, 2, 24);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.getVertexCount());
    }

    public void setTextured(boolean textured){
        this.textured = textured;
        // The texture shader is compiled only the first time textured mode is switched on;
        // switching it off later keeps the program.
        if (textured && shaderProgram == null){
            String VERTEX_SHADER =
                            "attribute vec4 a_Position;\n"
                            + "attribute vec2 a_TextureCoordinates;\n"
                            + "varying vec2 v_TextureCoordinates;\n"
                            + "void main()\n"
                            + "{\n"
                            + "    v_TextureCoordinates = a_TextureCoordinates;\n"
                            + "    gl_Position =  a_Position;\n"
                            + "}";
            String FRAGMENT_SHADER =
                            "precision mediump float;\n"
                            + "uniform sampler2D u_TextureUnit;\n"
                            + "varying vec2 v_TextureCoordinates;\n"
                            + "void main()\n"
                            + "{\n"
                            + "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n"
                            + "}";
            shaderProgram = new BaseShader(VERTEX_SHADER,FRAGMENT_SHADER);
        }
    }

    public boolean setDrawableResource(@DrawableRes int resId){
        // A request for the resource already loaded returns true without reloading; every other
        // call reloads and also returns true.
        if (this.resId == resId){
            return true;
        }
        Bitmap bitmap = TextureUtils.loadBitmapResource(map.getContext(),resId);
        uploadBitmap(bitmap);
        this.resId = resId;
        return true;
    }

    public void applyClearColor(){
        GLES20.glClearColor(red, green, blue, 1.0f);
    }

    public boolean isTextured(){
        return textured;
    }
}
