package com.midaza.gl.render.feature;

public abstract class OpacityRenderer extends StateRenderer {

    /**
     * Only opacity changes here. areaOpacity and fillOpacity keep the values computed from the
     * initial opacity.
     */
    public boolean setOpacity(float opacity) {
        this.opacity = opacity;
        return true;
    }

    public float getOpacity() {
        return opacity;
    }

    protected float opacity = 1;
    /**
     * Field initializers run in order, so this is 1 * 0.6 = 0.6.
     */
    protected float areaOpacity = opacity * 0.6f;
    protected float fillOpacity = opacity;
    protected float shownOpacity = 1f;
    protected float hiddenOpacity = 0;
}
