/*
 * Uploads per-draw values into a lit GL program. The constructor looks up four extra uniform
 * locations in programId, and the setters write model and normal matrices, projection and view,
 * colour, light and material values, and the camera eye position. glUniform calls act on the
 * program currently in use, so this program must be in use on the GL thread before any setter
 * runs. setPosition and applyLighting both write the light position, so the later call wins.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.render.light.LightingParams;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;

/**
 * 光照着色器程序类
 */
public class LightingShader extends BaseShader {
    /**
     * 相机位置
     */
    public int eyePosLocation = -1;
    /**
     * 镜面光颜色
     */
    public int specularLightColorLocation = -1;
    /**
     * 镜面材质
     */
    public int specularMaterialLocation = -1;
    /**
     * 几何图形颜色
     */
    public int colorLocation = -1;

    /**
     * The normal matrix is the inverse transpose of the model matrix, which keeps normals
     * perpendicular under non-uniform scaling. Scaling x by 2 scales a normal's x by 1/2. OpenGL
     * ES 2.0 requires the transpose argument to be false.
     */
    public void setMatrix(Matrix4 m) {
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false,
                m.getValues(), 0);
        Matrix4 normalMatrix = m.inverseTranspose();
        GLES20.glUniformMatrix4fv(normalMatrixLocation, 1, false,
                normalMatrix.getValues(), 0);
    }

    public void setProjectionAndView(Matrix4 projection, Matrix4 view) {
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
    }

    /**
     * Reads only the first three elements; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setPosition(float[] positionArray) {
        GLES20.glUniform3f(lightPositionLocation,
                positionArray[0], positionArray[1], positionArray[2]);
    }

    /**
     * Count 1 with a 3-component upload reads three floats from offset 0, so the array needs at
     * least three elements.
     */
    public void setColor(float[] colors) {
        GLES20.glUniform3fv(colorLocation, 1, colors, 0);
    }

    /**
     * Pads RGB to four components with alpha 1, so {1, 0.5, 0} is uploaded as {1, 0.5, 0, 1}; only
     * the first three input elements are read.
     */
    public void setSpecularLightColor(float[] colorArray) {
        float[] tmpColorArray = new float[]{colorArray[0], colorArray[1],
                colorArray[2], 1.0f};// 最后加1
        GLES20.glUniform4fv(specularLightColorLocation, 1, tmpColorArray, 0);
    }

    /**
     * A null params object leaves every lighting uniform as it was. The eye position is read from
     * the camera on each call, so this should run after the camera is updated for the frame.
     */
    public void applyLighting(GLMapContext mapContext, LightingParams lightingParams) {
        if (null == lightingParams) {
            return;
        }
        // 环境光
        GLES20.glUniform3fv(ambientLightColorLocation, 1, lightingParams.getAmbientLightColor().getValues(), 0);
        // 漫射光颜色
        GLES20.glUniform4fv(diffuseLightColorLocation, 1, lightingParams.getDiffuseLightColor().getValues(), 0);
        // 漫射光位置
        GLES20.glUniform3fv(lightPositionLocation, 1, lightingParams.getDiffuseLightPosition().getValues(), 0);
        // 漫射材质颜色
        GLES20.glUniform4fv(diffuseMaterialLocation, 1, lightingParams.getDiffuseMaterial().getValues(), 0);
        // 环境材质颜色
        GLES20.glUniform4fv(ambientMaterialLocation, 1, lightingParams.getAmbientMaterial().getValues(), 0);
        // 镜面光颜色
        GLES20.glUniform4fv(specularLightColorLocation, 1, lightingParams.getSpecularLightColor().getValues(), 0);
        // 镜面材质颜色
        GLES20.glUniform4fv(specularMaterialLocation, 1, lightingParams.getSpecularMaterial().getValues(), 0);
        // 设置相机位置
        setEyePosition(new Vector3(mapContext.getCamera().getEyeX(), mapContext.getCamera().getEyeY(),
                mapContext.getCamera().getEyeZ()));
    }

    private void setEyePosition(Vector3 eyePos) {
        // 传相机位置
        GLES20.glUniform3fv(eyePosLocation, 1, eyePos.getValues(), 0);
    }


    /**
     * Each location is -1 when the shader source lacks that uniform or the compiler dropped it as
     * unused; GL silently ignores writes to -1, so the matching setter then has no effect.
     */
    public LightingShader(String vs, String fs) {
        super(vs, fs);
        colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");
        eyePosLocation = GLES20.glGetUniformLocation(programId, "u_EyePos");
        specularLightColorLocation = GLES20.glGetUniformLocation(programId, "u_specularLightColor");
        specularMaterialLocation = GLES20.glGetUniformLocation(programId, "u_specularMaterial");
    }

    /**
     * The sampler is pointed at unit 0 to match GL_TEXTURE0, so changing the unit means changing
     * both calls together; whatever was bound on unit 0 is replaced.
     */
    public void bindTexture(int textureId) {
        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // 指向0
        GLES20.glUniform1i(textureUnitLocation, 0);
    }

}
