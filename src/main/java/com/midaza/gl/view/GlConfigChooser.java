/*
 * Uses the two-pass eglChooseConfig pattern: the first call only counts the matching configs, then
 * the second call fills an array of that exact size.
 */
package com.midaza.gl.view;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first OpenGL ES 2 config with at least RGB 565 and a 16-bit depth buffer.
 */
class GlConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * The ES 2 renderable bit from EGL 1.4, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    GlConfigChooser() {
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] configCount = new int[1];
        // A null array with size 0 only sets configCount, which lets the next array be sized
        // exactly.
        egl.eglChooseConfig(display, attributes, null, 0, configCount);
        if (configCount[0] <= 0) {
            throw new IllegalArgumentException("No OpenGL ES 2 config with RGB565 and depth 16.");
        }
        EGLConfig[] configs = new EGLConfig[configCount[0]];
        egl.eglChooseConfig(display, attributes, configs, configs.length, configCount);
        // The requested sizes are minimums, so the config returned may have more color or depth
        // bits.
        return configs[0];
    }
}
