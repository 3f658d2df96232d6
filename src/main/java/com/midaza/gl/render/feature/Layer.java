package com.midaza.gl.render.feature;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.shader.BaseShader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for style-grouped geometry that builds lazily. initState is -1 before init, 0 while
 * building, 1 once the subclass marks it ready, and 2 once it is released.
 */
public abstract class Layer extends OpacityRenderer {

    protected BaseShader shaderProgram;
    protected AtomicInteger initState = new AtomicInteger(-1);

    protected AreaLineLayer.StyleKey style;
    protected AreaLineLayer map;

    protected final float scale;

    public Layer(AreaLineLayer map, AreaLineLayer.StyleKey style) {
        this.style = style;
        this.map = map;
        // For example, height 3 with map scale 1000 gives 0.003 + 0.0003 = 0.0033. The added
        // constant keeps the value above zero.
        this.scale = style.height / map.getMap().getMapScale() + 0.0003f;
    }

    @Override
    public final void update(GLMapContext map) {

        // compareAndSet makes init run once; that first call only starts it and draws nothing.
        // Frames stay empty until a subclass moves the state to 1.
        if (initState.compareAndSet(-1, 0)) {
            init();
            return;
        }

        if (initState.get() == 0) {
            return;
        }

        shaderProgram.setOpacity(opacity);

        draw(map);
    }

    protected abstract void draw(GLMapContext map);


    public void setProgram(BaseShader program) {
        this.shaderProgram = program;
    }

    protected abstract void init();
}
