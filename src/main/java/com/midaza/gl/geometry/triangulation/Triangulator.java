/*
 * Turns JTS polygonal geometries into poly2tri polygons and runs poly2tri's Delaunay triangulation
 * on them, returning the resulting triangles. triangulate dispatches on the type. A Polygon goes
 * through toPolygon and then triangulatePolygon. A MultiPolygon has its parts sorted by ring
 * orientation into an outline and holes. A GeometryCollection is triangulated member by member
 * through recursive calls. All methods are static and keep no state between calls.
 */
package com.midaza.gl.geometry.triangulation;

import com.midaza.gl.exception.TriangulationException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * This tool class is used to triangulate simple polygonal geometric objects.
 * <p>
 * Only {@link Polygon}, {@link MultiPolygon}, {@link GeometryCollection} is allowed.
 * <p>
 * Inner rings of a MultiPolygon are split out and added to its first outer ring as holes.
 */

public class Triangulator {

    public static List<DelaunayTriangle> triangulate(Geometry geometry) throws TriangulationException {
        if (geometry == null) {
            throw new NullPointerException("Could not triangulate null geometry.");
        }
        // A GeometryCollection passes this check whatever it contains; a member of another type
        // fails here in the recursive call, and triangulateCollection does not catch that
        // IllegalArgumentException, so it ends the whole call.
        if (!(geometry instanceof Polygon || geometry instanceof MultiPolygon || geometry instanceof GeometryCollection)) {
            throw new IllegalArgumentException("Only triangulate Polygon,MultiPolygon and GeometryCollection. you geometry is " + geometry.getGeometryType());
        }
        List<DelaunayTriangle> triangulateResult = null;
        // In JTS, MultiPolygon extends GeometryCollection, so it must be tested before the else
        // branch, or it would be handled member by member.
        if (geometry instanceof Polygon) {
            triangulateResult = triangulatePolygon(toPolygon(geometry));

        } else if (geometry instanceof MultiPolygon) {
            triangulateResult = triangulateMultiPolygon((MultiPolygon) geometry);
        } else {
            triangulateResult = triangulateCollection((GeometryCollection) geometry);

        }
        return triangulateResult;
    }

    /**
     * Each member's triangles are appended in member order. A member whose triangulation throws
     * TriangulationException is printed and skipped, so the result can be partial or empty.
     */
    private static List<DelaunayTriangle> triangulateCollection(GeometryCollection collection) {
        List<DelaunayTriangle> triangulateResult = new ArrayList<>();
        int num = collection.getNumGeometries();
        for (int i = 0; i < num; i++) {
            Geometry geometry = collection.getGeometryN(i);
            try {
                List<DelaunayTriangle> partTriangulateResult = triangulate(geometry);
                triangulateResult.addAll(partTriangulateResult);
            } catch (TriangulationException e) {
                e.printStackTrace();
            }
        }
        return triangulateResult;
    }

    /**
     * A single part is triangulated directly, with its own interior rings as holes. With more
     * parts, clockwise parts become holes and counter-clockwise parts become outlines.
     */
    private static List<DelaunayTriangle> triangulateMultiPolygon(MultiPolygon multiPolygon) throws TriangulationException {
        if (multiPolygon.getNumGeometries() == 1) {
            return triangulatePolygon(toPolygon(multiPolygon.getGeometryN(0)));
        } else {
            List<Geometry> outerRing = new ArrayList<>();
            List<Geometry> innerRing = new ArrayList<>();
            splitRings(multiPolygon, outerRing, innerRing);
            // Only the first counter-clockwise part is the outline and any later ones are not
            // triangulated; if no part is counter-clockwise, get(0) throws
            // IndexOutOfBoundsException.
            org.poly2tri.geometry.polygon.Polygon outer = toPolygon(outerRing.get(0));
            for (Geometry inner : innerRing) {
                outer.addHole(toPolygon(inner));
            }
            return triangulatePolygon(outer);
        }
    }

    private static List<DelaunayTriangle> triangulatePolygon(org.poly2tri.geometry.polygon.Polygon polygon) throws TriangulationException {
        if (polygon == null) {
            throw new NullPointerException("polygon is null.");
        } else {
            try {
                // Poly2Tri.triangulate stores the triangles on the polygon itself, so getTriangles
                // is only meaningful after this call. Any exception, runtime ones included,
                // becomes a TriangulationException without its cause.
                org.poly2tri.Poly2Tri.triangulate(polygon);
                return polygon.getTriangles();
            } catch (Exception e) {
                throw new TriangulationException();
            }
        }
    }


    /**
     * The caller supplies both lists and they are filled in place; a null multipolygon leaves them
     * untouched.
     */
    private static void splitRings(MultiPolygon multiPolygon, List<Geometry> outerRing, List<Geometry> innerRing) {
        if (multiPolygon == null) {
            return;
        }
        int n = multiPolygon.getNumGeometries();
        for (int i = 0; i < n; i++) {
            boolean isClockWise = isClockwise(multiPolygon.getGeometryN(i));
            if (isClockWise) {
                innerRing.add(multiPolygon.getGeometryN(i));
            } else {
                outerRing.add(multiPolygon.getGeometryN(i));
            }
        }
    }


    /**
     * Determine the orientation of the polygon，determine if is clockwise or not
     */
    private static boolean isClockwise(Geometry polygon) {
        // Shoelace sum: each edge adds x_j*y_k - x_k*y_j, giving twice the signed area, which is
        // negative for clockwise order with y pointing up. Example: the ring
        // (0,0),(1,0),(1,1),(0,1),(0,0) adds 0, 0, 1 and 1, so the sum is 2 and the ring is not
        // clockwise.
        Coordinate[] ring = polygon.getCoordinates();
        double sum = 0;
        // The last coordinate of a closed ring repeats the first, so the loop stops before it and
        // the first edge starts at the second-to-last point.
        int j = ring.length - 2;
        for (int k = 0; k < ring.length - 1; k++) {
            sum += ring[j].x * ring[k].y - ring[k].x * ring[j].y;
            j = k;
        }
        return sum < 0;
    }

    private static org.poly2tri.geometry.polygon.Polygon toPolygon(Geometry geometry) {
        if (geometry == null) {
            throw new NullPointerException("Could not convert null geometry.");
        }
        // A polygon's outline is its exterior ring; its interior rings become holes.
        Geometry ring = geometry instanceof Polygon ? ((Polygon) geometry).getExteriorRing() : geometry;
        // One slot fewer than the coordinates, which drops the closing coordinate that repeats the
        // first.
        PolygonPoint[] points = new PolygonPoint[ring.getCoordinates().length - 1];
        Coordinate[] coords = ring.getCoordinates();
        for (int i = 0; i < coords.length - 1; i++) {
            points[i] = new PolygonPoint(coords[i].x, coords[i].y);
        }
        org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(points);
        if (geometry instanceof Polygon) {
            // Interior rings are not Polygons, so each recursive call takes the plain-ring path
            // and adds no holes of its own.
            for (int i = 0; i < ((Polygon) geometry).getNumInteriorRing(); i++) {
                polygon.addHole(toPolygon(((Polygon) geometry).getInteriorRingN(i)));
            }
        }
        return polygon;
    }
}
