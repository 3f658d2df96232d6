package com.midaza.gl.label.callback;

/**
 * Told once a layer has finished loading.
 */
public interface LoadCallback {
    void onLoaded();
}
