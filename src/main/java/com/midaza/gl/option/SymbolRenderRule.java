/*
 * Rule variant that answers isAlwaysRender with false for every value, so a subclass only has to
 * implement visibility().
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

public abstract class SymbolRenderRule extends ISymbolRenderRule {

    public SymbolRenderRule(@NonNull String layerName, @NonNull String[] propertyName) {
        super(layerName, propertyName);
    }

    @Override
    public boolean isAlwaysRender(String[] value) {
        return false;
    }

    @Override
    public abstract boolean visibility(String[] value);

}
