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

    @Test
    public void multiPolygonWithClockwisePartIsTriangulatedWithThatHole() throws Exception {
        // Outer square 0..10 counter-clockwise, inner square 3..7 clockwise.
        List<DelaunayTriangle> triangles = Triangulator.triangulate(new GeoJsonReader().read(
                "{\"type\":\"MultiPolygon\",\"coordinates\":["
                        + "[[[0,0],[10,0],[10,10],[0,10],[0,0]]],"
                        + "[[[3,3],[3,7],[7,7],[7,3],[3,3]]]]}"));
        double area = 0;
        Envelope hole = new Envelope(3, 7, 3, 7);
        for (DelaunayTriangle triangle : triangles) {
            TriangulationPoint a = triangle.points[0];
            TriangulationPoint b = triangle.points[1];
            TriangulationPoint c = triangle.points[2];
            area += Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY())
                    - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2;
            Coordinate centre = new Coordinate((a.getX() + b.getX() + c.getX()) / 3,
                    (a.getY() + b.getY() + c.getY()) / 3);
            assertFalse(hole.contains(centre));
        }
        assertEquals(8, triangles.size());
        assertEquals(100 - 16, area, 1e-9);
    }
}
