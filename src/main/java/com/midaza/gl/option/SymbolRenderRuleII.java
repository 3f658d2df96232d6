/*
 * Rule variant that answers visibility with false for every value, so a subclass only has to
 * implement isAlwaysRender().
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

public abstract class SymbolRenderRuleII extends ISymbolRenderRule {

    public SymbolRenderRuleII(@NonNull String layerName, @NonNull String[] propertyName) {
        super(layerName, propertyName);
    }

    @Override
    public boolean visibility(String[] value) {
        return false;
    }

    @Override
    public abstract boolean isAlwaysRender(String[] value);

}
