/*
 * Helpers over JTS geometries: they count points, flatten a geometry into coordinate arrays that
 * are appended to a list the caller supplies, and build closed coordinate rings for rectangles and
 * circles. The lists are only appended to and never cleared, so one list can gather several
 * geometries.
 */
package com.midaza.gl.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.List;

public class GeometryUtils {

    public static int getPointCount(Geometry geometry) {
        if (geometry == null) {
            return 0;
        }

        // A single geometry has getNumGeometries of 1, so one point is subtracted per part. Two
        // closed 5-coordinate rings give 10 − 2 = 8.
        return geometry.getNumPoints() - geometry.getNumGeometries();
    }

    /**
     * Only top-level members are read, not nested collections. Without includeClosingPoints, the
     * closing duplicate of each part is left out of the count: two closed squares of 5 coordinates
     * each give 8, or 10 with includeClosingPoints. The geometry must not be null.
     */
    public static int collectCoordinatesCounted(Geometry geometry, List<Coordinate[]> coordinateList, boolean includeClosingPoints) {
        int totalPointCount = 0;
        Coordinate[] coordinates = null;

        if (geometry instanceof GeometryCollection) {
            GeometryCollection collection = (GeometryCollection) geometry;
            for (int i = 0; i < collection.getNumGeometries(); i++) {
                coordinates = collection.getGeometryN(i).getCoordinates();

                totalPointCount += includeClosingPoints ? coordinates.length : coordinates.length - 1;

                coordinateList.add(coordinates);
            }

        } else {
            coordinates = geometry.getCoordinates();

            totalPointCount += includeClosingPoints ? geometry.getCoordinates().length : geometry.getCoordinates().length - 1;

            coordinateList.add(coordinates);
        }

        return totalPointCount;
    }

    public static Polygon createRectangle(GeometryFactory geometryFactory, Coordinate p1, Coordinate p2) {
        // Corners run p1, (p1.x, p2.y), p2, (p2.x, p1.y) and back to p1, which is the closed ring
        // createPolygon needs. For example, p1=(0,0) and p2=(2,1) give (0,0), (0,1), (2,1), (2,0),
        // (0,0).
        Coordinate[] rectangle = new Coordinate[5];
        rectangle[0] = p1;
        rectangle[1] = new Coordinate(p1.x, p2.y);
        rectangle[2] = p2;
        rectangle[3] = new Coordinate(p2.x, p1.y);
        rectangle[4] = p1;

        return geometryFactory.createPolygon(rectangle);
    }


    /**
     * 提取coordinates并缓存在coordinatesProxy中
     */
    public static void collectCoordinates(Geometry geometry, List<Coordinate[]> coordinatesProxy) {

        // Unlike collectCoordinatesCounted, this recurses, so nested collections are flattened
        // down to their leaf geometries, each adding one array.
        if (geometry instanceof GeometryCollection) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                collectCoordinates(geometry.getGeometryN(i), coordinatesProxy);
            }
        } else {
            coordinatesProxy.add(geometry.getCoordinates());
        }

    }

    public static Coordinate[] createCircle(int steps, double cx, double cy, double radius) {
        // The extra slot holds the closing point. With steps=4 and radius 1 around (0,0), the
        // points are about (1,0), (0,1), (-1,0), (0,-1), then (1,0) again.
        Coordinate[] coordinates = new Coordinate[steps + 1];

        double x, y, angle;
        for (int i = 0; i < steps; i++) {
            angle = (double) i / steps * Math.PI * 2.0;
            x = cx + (Math.cos(angle) * radius);
            y = cy + (Math.sin(angle) * radius);
            coordinates[i] = new Coordinate(x, y);
        }
        // The closing slot holds the same Coordinate object as the first, not a copy, so changing
        // one changes both.
        coordinates[steps] = coordinates[0];

        return coordinates;
    }

    public static Coordinate[] nearestPoints(Geometry geometry1, Geometry geometry2) {
        DistanceOp distanceOp = new DistanceOp(geometry1, geometry2);
        // DistanceOp returns two coordinates: the closest point on geometry1, then the closest
        // point on geometry2.
        return distanceOp.nearestPoints();
    }

}
