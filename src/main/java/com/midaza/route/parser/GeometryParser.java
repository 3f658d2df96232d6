package com.midaza.route.parser;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Turns the JSON text of one GeoJSON geometry object into a geometry.
 */
public interface GeometryParser {

    Geometry parse(String geoJsonGeometry);
}
