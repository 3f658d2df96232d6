/*
 * Program for textured drawing that extends ShaderProgram directly and keeps its own private
 * matrix and sampler locations. The constructor looks them up once. setMatricesAndTexture then
 * uploads projection, view and model matrices and binds the texture, all in one call. It must run
 * while this program is in use, because glUniform writes to the current program.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.matrix.Matrix4;

public class TextureShader extends ShaderProgram {
    public final int textureCoordinatesAttribute;
    private final int viewMatrixLocation;
    private final int projectionMatrixLocation;
    private final int modelMatrixLocation;
    private final int textureUnitLocation;

    public TextureShader(String vs, String fs) {
        super(vs, fs);
        textureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
        textureCoordinatesAttribute = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
        viewMatrixLocation = GLES20.glGetUniformLocation(programId, "viewMatrix");
        projectionMatrixLocation = GLES20.glGetUniformLocation(programId, "projectionMatrix");
        modelMatrixLocation = GLES20.glGetUniformLocation(programId, "modelMatrix");
    }

    /**
     * The sampler is set to 0 to match GL_TEXTURE0. The texture stays bound to unit 0 after the
     * call and replaces what was there.
     */
    public void setMatricesAndTexture(Matrix4 projection, Matrix4 view, Matrix4 model, int textureId) {
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUnitLocation, 0);
    }
}
