/*
 * Base for per-layer symbol display rules. It holds a layer name and an array of property names,
 * and subclasses decide from a String[] of values whether a symbol is shown and whether it is
 * always shown. Both names come from the constructor and can be replaced later through the
 * setters.
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

/**
 * 控制符号是否显示
 */
public abstract class ISymbolRenderRule {
    @NonNull
    private String layerName;
    @NonNull
    private String[] propertyName;

    public ISymbolRenderRule(@NonNull String layerName, @NonNull String[] propertyName) {
        this.layerName = layerName;
        this.propertyName = propertyName;
    }

    /**
     * get layer name
     */
    @NonNull
    public String getLayerName() {
        return layerName;
    }

    /**
     * get property name
     */
    @NonNull
    public String[] getPropertyName() {
        // Returns the stored array itself, so a caller's edits to its elements change this rule.
        return propertyName;
    }

    /**
     * set layer name
     *
     * @param layerName layer name
     */
    public void setLayerName(@NonNull String layerName) {
        this.layerName = layerName;
    }

    /**
     * set property name
     */
    public void setPropertyName(@NonNull String[] propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * 符号是否显示
     */
    public abstract boolean visibility(String[] value);

    /**
     * 符号是否总是显示
     */
    public abstract boolean isAlwaysRender(String[] value);
}
