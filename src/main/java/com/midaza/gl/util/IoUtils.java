package com.midaza.gl.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * True on the GL thread, which GLSurfaceView names "GLThread n".
     */
    public static boolean isGlThread() {
        return Thread.currentThread().getName().startsWith("GLThread");
    }
}
