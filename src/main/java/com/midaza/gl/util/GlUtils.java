package com.midaza.gl.util;

public class GlUtils {

    private GlUtils() {
    }

    /**
     * True: the view uses the RGBA8888 config with a 16-bit depth buffer.
     */
    public static boolean useDefaultConfigChooser() {
        return true;
    }
}
