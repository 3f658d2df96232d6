package com.midaza.gl.view.event;

/**
 * Called on the UI thread once the GL surface has been created.
 */
public interface OnInitEvent {
    void onInitializeCompleted();
}
