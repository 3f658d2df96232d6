package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.matrix.Matrix4;

/**
 * Shader program with the attribute and uniform locations the layers use. A location is -1 when
 * the name is absent from the shader; GL ignores calls made with -1. A current GL context is
 * required.
 */
public class BaseShader extends ShaderProgram {
    // attribute a_TextureCoordinates, or a_TextureCoor
    public final int texCoordLocation;
    // uniform u_TextureUnit
    public final int textureUnitLocation;
    public final int useTextureLocation;
    public final int lightPositionLocation;
    public final int ambientLightColorLocation;
    public final int ambientMaterialLocation;
    public final int diffuseLightColorLocation;
    public final int diffuseMaterialLocation;
    public final int modelMatrixLocation;
    public final int normalMatrixLocation;
    public final int projectionMatrixLocation;
    public final int viewMatrixLocation;

    public BaseShader(String vs, String fs) {
        super(vs, fs);
        int texCoord = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
        if (texCoord == -1) {
            texCoord = GLES20.glGetAttribLocation(programId, "a_TextureCoor");
        }
        texCoordLocation = texCoord;
        textureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
        useTextureLocation = GLES20.glGetUniformLocation(programId, "u_enableTexture");
        lightPositionLocation = GLES20.glGetUniformLocation(programId, "u_lightPos");
        ambientLightColorLocation = GLES20.glGetUniformLocation(programId, "u_ambientLightColor");
        ambientMaterialLocation = GLES20.glGetUniformLocation(programId, "u_ambientMaterial");
        diffuseLightColorLocation = GLES20.glGetUniformLocation(programId, "u_diffuseLightColor");
        diffuseMaterialLocation = GLES20.glGetUniformLocation(programId, "u_diffuseMaterial");
        modelMatrixLocation = GLES20.glGetUniformLocation(programId, "modelMatrix");
        normalMatrixLocation = GLES20.glGetUniformLocation(programId, "normalMatrix");
        projectionMatrixLocation = GLES20.glGetUniformLocation(programId, "projectionMatrix");
        viewMatrixLocation = GLES20.glGetUniformLocation(programId, "viewMatrix");
    }

    /**
     * Call after useProgram. The normal matrix, when the shader has one, is the inverse transpose
     * of the model matrix.
     */
    public void setMatrices(Matrix4 projection, Matrix4 view, Matrix4 model) {
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);
        if (normalMatrixLocation != -1) {
            GLES20.glUniformMatrix4fv(normalMatrixLocation, 1, false, model.inverseTranspose().getValues(), 0);
        }
    }

    /**
     * Binds the texture to unit 0 and points the sampler at that unit.
     */
    public void bindTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUnitLocation, 0);
    }

    public void setUseTexture(boolean useTexture) {
        GLES20.glUniform1i(useTextureLocation, useTexture ? 1 : 0);
    }
}
