/*
 * Compiles GLSL vertex and fragment sources into shaders and links them into a program, returning
 * 0 when a step fails. createProgramFromSource chains both compile calls into createProgram. All
 * calls need a thread with a current GL context.
 */
package com.midaza.gl.util;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

public final class ShaderUtils {

    public static int createProgram(int vertexShader, int fragmentShader) {
        final int program = GLES20.glCreateProgram();

        if (program == 0) {
            LogUtils.logError("Could not create new program.");
            return 0;
        }

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        GLES20.glLinkProgram(program);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // A failed link deletes the program and returns 0. The shaders are deleted only after a
        // successful link.
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }

        // Attached shaders stay alive with the linked program, so deleting them here only flags
        // them to be released along with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        return program;
    }

    @SuppressLint("DefaultLocale")
    private static int compileShader(int shaderType, String shaderSource) {
        final int shader = GLES20.glCreateShader(shaderType);

        if (shader == 0) {
            LogUtils.logError("ShaderHelper", "Could not create new Shader.");
        }

        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // A failed compile returns 0, and createProgramFromSource still passes that value on to
        // createProgram.
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shader);
            LogUtils.logError("ShaderHelper","Compile shader failed.");
            return 0;
        }

        return shader;
    }

    public static int compileVertexShader(String shaderSource) {
        return compileShader(GLES20.GL_VERTEX_SHADER, shaderSource);
    }

    public static int compileFragmentShader(String shaderSource) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource);
    }

    public static int createProgramFromSource(String vertexShaderSource, String fragmentShaderSource) {
        return createProgram(compileVertexShader(vertexShaderSource), compileFragmentShader(fragmentShaderSource));
    }

}
