/*
 * Checks that polygon triangulation leaves holes out, whether a hole is given as a second polygon
 * of a MultiPolygon, as an interior ring, or in large map coordinates. Each case is measured by
 * area, which sums the triangle areas and fails if any triangle's centroid lies inside the hole's
 * envelope.
 */
package com.midaza.gl.geometry.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.midaza.gl.data.GeoJsonReader;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.util.List;

public class TriangulatorTest {

    /** The triangles' total area; no triangle has its centre in the hole. */
    private static double area(List<DelaunayTriangle> triangles, Envelope hole) {
        // Each triangle's area is half the absolute cross product of two edges, e.g. (0,0),
        // (10,0), (0,10) gives |10·10 - 0·0| / 2 = 50.
        double area = 0;
        for (DelaunayTriangle triangle : triangles) {
            TriangulationPoint a = triangle.points[0];
            TriangulationPoint b = triangle.points[1];
            TriangulationPoint c = triangle.points[2];
            area += Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY())
                    - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2;
            Coordinate centre = new Coordinate((a.getX() + b.getX() + c.getX()) / 3,
                    (a.getY() + b.getY() + c.getY()) / 3);
            // A centroid in the hole means the triangle covers it; the total area alone could pass
            // if the hole were filled and an equal area elsewhere dropped.
            assertFalse(hole.contains(centre));
        }
        return area;
    }

    @Test
    public void polygonsAreTriangulatedAroundTheirHoles() throws Exception {
        // Outer square 0..10 counter-clockwise, inner square 3..7 clockwise.
        List<DelaunayTriangle> triangles = Triangulator.triangulate(new GeoJsonReader().read(
                "{\"type\":\"MultiPolygon\",\"coordinates\":["
                        + "[[[0,0],[10,0],[10,10],[0,10],[0,0]]],"
                        + "[[[3,3],[3,7],[7,7],[7,3],[3,3]]]]}"));
        // An outer ring of 4 points around a hole of 4 points gives 4 + 4 + 2·1 - 2 = 8 triangles.
        assertEquals(8, triangles.size());
        // The 10 × 10 square minus the 4 × 4 hole is 84.
        assertEquals(100 - 16, area(triangles, new Envelope(3, 7, 3, 7)), 1e-9);

        // The same as a polygon with an interior ring.
        assertEquals(100 - 16, area(Triangulator.triangulate(new GeoJsonReader().read(
                "{\"type\":\"Polygon\",\"coordinates\":["
                        + "[[0,0],[10,0],[10,10],[0,10],[0,0]],"
                        + "[[3,3],[3,7],[7,7],[7,3],[3,3]]]}")), new Envelope(3, 7, 3, 7)), 1e-9);

        // Map coordinates: a 0.5 x 2.5 clockwise hole in a 10 x 10 square.
        assertEquals(100 - 1.25, area(Triangulator.triangulate(new GeoJsonReader().read(
                "{\"type\":\"MultiPolygon\",\"coordinates\":["
                        + "[[[13555727,3656076],[13555737,3656076],[13555737,3656086],[13555727,3656086],[13555727,3656076]]],"
                        + "[[[13555732,3656081],[13555732,3656083.5],[13555732.5,3656083.5],[13555732.5,3656081],"
                        + "[13555732,3656081]]]]}")), new Envelope(13555732, 13555732.5, 3656081, 3656083.5)), 1e-6);
    }
}
