package com.midaza.gl.render.mode;

/**
 * Render mode of a FeatureLayer.
 */
public enum RenderMode {
    DEFAULT;

    /**
     * Called once the layer has loaded; the default mode has nothing to reset.
     */
    public void reset() {
    }
}
