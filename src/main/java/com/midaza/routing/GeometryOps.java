package com.midaza.routing;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

/**
 * Geometry routines of the router.
 */
public final class GeometryOps {

    /**
     * A point farther from the line than this is not on it.
     */
    private static final double ON_LINE_TOLERANCE = 1e-6;

    private GeometryOps() {
    }

    /**
     * Cuts a line at a point on it into two lines in line order, start to point and point to end.
     * A point at a line end gives a zero-length two-point line on that side. A point off the line
     * gives an empty geometry.
     */
    public static Geometry cutAtPoint(Geometry line, Geometry point) {
        GeometryFactory factory = line.getFactory();
        if (line.isEmpty() || point.isEmpty() || line.distance(point) > ON_LINE_TOLERANCE) {
            return factory.createMultiLineString(new LineString[0]);
        }
        Coordinate cut = point.getCoordinate();
        LengthIndexedLine indexed = new LengthIndexedLine(line);
        double at = indexed.project(cut);
        Geometry first = indexed.extractLine(indexed.getStartIndex(), at);
        Geometry second = indexed.extractLine(at, indexed.getEndIndex());
        return factory.createMultiLineString(new LineString[]{(LineString) first, (LineString) second});
    }
}
