/*
 * Builds and draws a textured quad for a label bitmap anchored at a map coordinate. create clamps
 * the pivot, then either calls load or sets state to -1 when the bitmap is missing or recycled.
 * load uploads the texture and a four-vertex buffer sized from the bitmap and surface, and sets
 * state to 1 last. draw, setScale and getBounds act only once state is 1. setRenderer must be
 * called before draw, because draw uses the renderer without a null check.
 */
package com.midaza.gl.label.sprite;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.shader.TextureShader;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.MathUtils;
import com.midaza.gl.util.TextureUtils;

public class TextSprite extends AbstractSprite {
    private int vertexBufferId = 0;
    private String type;
    /**
     * Replaced in load by the larger half extent of the quad; isInView uses it as the culling
     * radius.
     */
    private double halfSize = 0.058889999985694885;
    private Matrix4 transform = new Matrix4();
    private Matrix4 modelMatrix = new Matrix4();
    /**
     * Not used for geometry: draw passes this value to the shader as opacity.
     */
    private float scale = 1.0f;
    private float screenX, screenY;

    /**
     * Pivot offset from the quad centre in map units; draw applies it after combining the model
     * and camera matrices.
     */
    private float offsetX, offsetY;
    //偏移基准位置
    private Coordinate position = null;
    private float pivotX = 0.5f;
    private float pivotY = 0.5f;
    private TextureShader renderer;
    private TextSprite() {

    }

    private TextSprite(float pivotX, float pivotY) {
        // Clamped to [0,1]; 0.5 puts the pivot at the centre of the quad.
        this.pivotX = MathUtils.clampFloat(pivotX, 0, 1);
        this.pivotY = MathUtils.clampFloat(pivotY, 0, 1);
    }

    public static TextSprite create(GLMapContext mapContext, Coordinate position,
                                    Bitmap bitmap, float scale, float pivotX, float pivotY,String type) {
        TextSprite sprite = new TextSprite(pivotX,pivotY);
        sprite.type = type;
        // A null or recycled bitmap leaves state at -1, so draw, setScale and getBounds never act
        // on this sprite.
        if(bitmap != null && !bitmap.isRecycled()){
            sprite.load(mapContext,position,bitmap,scale);
        }else{
            sprite.state = -1;
        }
        return sprite;
    }
    private void load(GLMapContext mapContext, Coordinate position, Bitmap bitmap, float scale){
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.logDebug("BitmapTexture", "Could not decode the bitmap.");
            return;
        }

        // A texture from an earlier load is freed before a new one is created.
        if (textureId != 0) {
            releaseTexture(textureId);
        }
        this.position = position;
        // Example: a 200x80 bitmap at scale 0.5 gives 100x40.
        int bitmapWidth = (int) (bitmap.getWidth() * scale);
        int bitmapHeight = (int) (bitmap.getHeight() * scale);

        textureId = TextureUtils.createTexture(bitmap, false);

        screenX = (float) mapContext.toMapX(position.x);
        screenY = (float) mapContext.toMapY(position.y);

        modelMatrix.translate(screenX, screenY, 0);

        float pixelRatio = 600;
        // Example: 100x40 px gives fixedWidth 100/2/600 ≈ 0.0833 and fixedHeight ≈ 0.0333. On a
        // 1080x1920 surface, fixedSX = 0.0833*1080 = 90 and fixedSY = 0.0333*1920 = 64.
        float fixedWidth = bitmapWidth / 2.0f / pixelRatio;
        float fixedHeight = bitmapHeight / 2.0f / pixelRatio;
        float fixedSX = fixedWidth * 2.0f / 2.0f * mapContext.getSurfaceWidth();
        float fixedSY = fixedHeight * 2.0f / 2.0f * mapContext.getSurfaceHeight();

        width = (int) fixedSX;
        height = (int) fixedSY;
        // Interleaved x,y,u,v per vertex, ordered top-left, bottom-left, top-right, bottom-right
        // so that a triangle strip forms two triangles; v is 0 at the top edge.
        float[] uploadData = {
                //position(x,y) //texture(x,y)
                -fixedWidth, fixedHeight, 0.0f, 0.0f,
                -fixedWidth, -fixedHeight, 0.0f, 1.0f,
                fixedWidth, fixedHeight, 1.0f, 0.0f,
                fixedWidth, -fixedHeight, 1.0f, 1.0f
        };

        //锚点相对图片中心的偏移
        offsetX = (pivotX - 0.5f) * fixedWidth * 2;
        // Example: pivotX 1 gives +fixedWidth, a shift of half the quad width; pivotX 0.5 gives 0.
        offsetY = (pivotY - 0.5f) * fixedHeight * 2;
        halfSize = fixedWidth  > fixedHeight ? fixedWidth : fixedHeight;

        vertexBufferId = createBuffer();

        uploadBuffer(vertexBufferId,uploadData);

        // Only an initial value; draw rebuilds it from the current camera matrix every frame.
        transform = modelMatrix.multiply(mapContext.getCameraMatrix());

        // Set last so draw only runs once the texture and the vertex buffer exist.
        state = 1;
    }
    private boolean isInView(GLMapContext mapContext) {
        // Tests a sphere of radius halfSize around the map-space anchor against the camera
        // frustum, using the surface aspect ratio.
        return mapContext.getCamera().isVisible(new Vector3(screenX, screenY, 0), halfSize,
                mapContext.getFarPlane(),
                mapContext.getNearPlane(),
                mapContext.getFieldOfView(),
                (float) mapContext.getSurfaceWidth() / mapContext.getSurfaceHeight());
    }
    private Coordinate projectPosition(GLMapContext mapContext) {
        // With no position there is nothing to project, and getBounds returns null.
        return position == null ? null : mapContext.worldToScreen(position);
    }
    @Override
    public void draw(GLMapContext mapContext) {
        if (state != 1) {
            return;
        }

        if (vertexBufferId == 0) {
            return;
        }

        // Rebuilt every frame so that camera movement is picked up, then shifted by the pivot
        // offset.
        transform = modelMatrix.multiply(mapContext.getCameraMatrix());
        transform.translate(offsetX,offsetY,0);

        // Culling runs only below zoom 20; at zoom 20 or above every loaded sprite is drawn.
        if (mapContext.getCameraZoom() < 20) {
            if (!isInView(mapContext)) {
                return;
            }
        }
        renderer.setMatricesAndTexture(mapContext.getProjectionMatrix(), mapContext.getCamera().getViewMatrix(), transform,textureId);
        renderer.setOpacity(this.scale);
        bindArrayBuffer(vertexBufferId);
        // areaText uses straight-alpha blending. Other types use GL_ONE as the source factor,
        // which suits textures with premultiplied alpha.
        if("areaText".equals(type)){
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else{
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glEnableVertexAttribArray(renderer.positionAttribute);
        // The stride is 16 bytes (four floats); positions start at byte 0 and texture coordinates
        // at byte 8, matching uploadData.
        GLES20.glVertexAttribPointer(renderer.positionAttribute, 2, GLES20.GL_FLOAT, false, 4 * (2 + 2), 0);

        GLES20.glEnableVertexAttribArray(renderer.textureCoordinatesAttribute);
        GLES20.glVertexAttribPointer(renderer.textureCoordinatesAttribute, 2, GLES20.GL_FLOAT, false, 4 * (2 + 2), 2 * 4);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the texture and the array buffer so that later draws do not inherit them.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);

        bindArrayBuffer(GLES20.GL_NONE);

    }

    public void setRenderer(ShaderProgram renderer) {
        // The program must be a TextureShader, otherwise the cast throws ClassCastException.
        this.renderer = (TextureShader) renderer;
    }

    public boolean setScale(float scale) {
        // Returns false before a successful load, leaving the opacity unchanged.
        if (state != 1) {
            return false;
        }

        this.scale = scale;
        return true;
    }
    public RectF getBounds(GLMapContext mapContext) {
        if (state != 1) {
            return null;
        }

        // Example: projected point (300,400) with width 90, height 64 and offset 10 gives
        // RectF(200, 326, 400, 474).
        if (!isInView(mapContext)) {
            return null;
        }

        Coordinate pt = projectPosition(mapContext);

        if (pt == null) {
            return null;
        }

        float offset = 10;
        float width = getWidth();
        float height = getHeight();
        return new RectF((float) pt.x - width - offset, (float) pt.y - height - offset, (float) pt.x + width + offset, (float) pt.y + height + offset);
    }

    @Override
    public void release() {
        super.release();
        setScale(vertexBufferId);
    }

    public float getScale() {
        return scale;
    }
}
