package com.midaza.gl.maps.listener;

import com.midaza.gl.navigation.listener.OnNavigateRequestListener;

/**
 * Outcome callbacks for a route requested through the map.
 */
public interface OnRouteRequestListener extends OnNavigateRequestListener {
}
