/*
 * Holds a ValueAnimator with an id and a name, and copies the animator's current value as opacity
 * onto a list of renderers when asked.
 */
package com.midaza.gl.animation;

import android.animation.ValueAnimator;

import com.midaza.gl.render.feature.OpacityRenderer;

import java.util.List;

public class ValueAnimationHolder {
    private String animationId;
    private String animationName;
    private ValueAnimator animator;

    public ValueAnimationHolder(String animationId, ValueAnimator animator, String animationName) {

        this.animationId = animationId;
        this.animationName = animationName;
        this.animator = animator;
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    /**
     * Returns false and changes nothing when time is 0 or above 1; negative times still pass
     * through.
     */
    public boolean dispatchAnimatedValue(float time, List<? extends OpacityRenderer> opacityRenderers) {
        if (time == 0.0f || time > 1.0f) {
            return false;
        }

        // The animator must produce Float values, since the cast and unboxing fail otherwise.
        float value = (Float) animator.getAnimatedValue();
        for (OpacityRenderer opacityRenderer : opacityRenderers) {
            opacityRenderer.setOpacity(value);
        }

        return true;
    }
}
