package com.midaza.gl.maps.listener;

/**
 * Gets the result of a style reload.
 */
public interface OnReloadStyleListener {
    void onReloadStyleReady(boolean reloaded);
}
