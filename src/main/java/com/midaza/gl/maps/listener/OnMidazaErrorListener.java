package com.midaza.gl.maps.listener;

/**
 * Receives map data failures and floor switch errors.
 */
public interface OnMidazaErrorListener {
    /**
     * Does nothing.
     */
    OnMidazaErrorListener DEFAULT = new OnMidazaErrorListener() {
        @Override
        public void onRequestMapDataFailure(Exception e) {
        }
    };

    void onRequestMapDataFailure(Exception e);
}
