package com.midaza.route;

import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * The one geometry factory of the router.
 */
public final class GeoFactories {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private GeoFactories() {
    }

    public static GeometryFactory getGeometryFactory() {
        return FACTORY;
    }
}
