/*
 * Holds what all map layers share: the map context, name, visibility and elevation. update calls
 * the subclass's draw only while the layer is visible.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.render.Layer;

public abstract class BaseLayer implements Layer {

    protected final GLMapContext map;
    protected final String name;
    protected boolean visible = true;
    protected float elevation = 0f;

    public BaseLayer(GLMapContext map, String name) {
        this.map = map;
        this.name = name;
    }

    public BaseLayer(GLMapContext map, String name, float elevation) {
        this.name = name;
        this.map = map;
        this.elevation = elevation;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void update(final GLMapContext map) {
        // Invisible layers skip draw entirely; a subclass that overrides update, as
        // BackgroundLayer does, has to check visible itself.
        if (!visible) {
            return;
        }
        draw(map);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public GLMapContext getMap() {
        return map;
    }

    protected abstract void draw(final GLMapContext map);

    @Override
    public void release() {

    }

    @Override
    public int getLayerType() {
        // Default type code for layers that do not override it.
        return 5;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int getElevation() {
        // The cast truncates toward zero, so elevation 2.7 gives 2 and -2.7 gives -2.
        return (int) elevation;
    }

    /**
     * Nothing to do here, but subclasses still call super.onRemoved().
     */
    @Override
    public void onRemoved() {

    }
}
