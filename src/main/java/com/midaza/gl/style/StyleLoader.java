package com.midaza.gl.style;

import android.content.Context;

/**
 * Builds the style provider of a style file (asset first, else a file path).
 */
public class StyleLoader {

    private StyleLoader() {
    }

    /**
     * Throws when the path is empty or the file cannot be read.
     */
    public static StyleProvider load(Context context, String path) {
        return new StyleManager(context, path);
    }
}
