package com.midaza.routing.geometry;

import com.midaza.routing.GeometryOps;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple util for manipulating geometries of JTS library.
 *
 */
public class GeometryUtils {

    /**
     * Find projection point on source line for specified point.
     *
     * @param that      specified point
     * @param sourceLine source line where point projects onto
     * @return coordinate of the projection point
     */
    public static Coordinate nearestPointOnLine(Point that,
                                                LineString sourceLine) {
        double distance = DistanceOp.distance(sourceLine, that);
        // Without a usable distance, the point halfway along the line is used instead. For a line
        // of length 20 that is the point 10 along it.
        if (distance >= Double.MAX_VALUE) {
            // no usable distance: take the middle of the line
            double totalLen = sourceLine.getLength();
            LengthIndexedLine linear = new LengthIndexedLine(sourceLine);
            return linear.extractPoint(totalLen / 2);
        }

        // The first of the nearest points lies on the line, the first geometry passed.
        return DistanceOp.nearestPoints(sourceLine, that)[0];
    }

    /**
     * If the given geometry is a multiple linestring, split into multiple
     * linestring. Otherwise take it as a line and return it as a list
     *
     * @param geometry input multiple geometry
     * @return list of linestring
     */
    private static List<Geometry> toLineList(Geometry geometry) {
        List<Geometry> linestrings = new ArrayList<>();
        // An empty geometry gives an empty list, not an exception.
        if (geometry.isEmpty()) {
            return linestrings;
        }

        if (geometry instanceof LineString) {
            linestrings.add(geometry);
        } else if (geometry instanceof MultiLineString) {
            // flat geometries
            int size = geometry.getNumGeometries();
            for (int i = 0; i < size; i++) {
                // Empty members of a multi-line are skipped, so the list may be shorter than the
                // member count.
                Geometry member = geometry.getGeometryN(i);
                if (member.isEmpty()) {
                    continue;
                }
                linestrings.add(member);
            }
        } else {
            // Any type other than LineString or MultiLineString fails here, with its WKT in the
            // message.
            throw new RuntimeException("Unsupported collection " +
                    geometry.toText());
        }
        return linestrings;
    }

    /**
     * Split source line into two parts at specified point
     *
     * @param line      original geometry
     * @param cutPoint  point to be cutted into
     * @return list of parts
     */
    public static List<Geometry> splitLines(Geometry line, Geometry cutPoint) {

        List<Geometry> linestrings = new ArrayList<>();
        Geometry partA;
        Geometry partB;

        if ((line instanceof LineString ||
                line instanceof MultiLineString) &&
                cutPoint instanceof Point) {
            // On this path partA is never set, and the result is only the flattened cut.
            partB = GeometryOps.cutAtPoint(line, cutPoint);

        } else {

            // Pieces of the intersection come before those of the difference, and are kept only
            // when they are linear.
            partA = line.intersection(cutPoint);
            partB = line.difference(cutPoint);
            if (partA instanceof LineString ||
                    partA instanceof MultiLineString) {
                linestrings.addAll(toLineList(partA));
            }
        }

        linestrings.addAll(toLineList(partB));
        return linestrings;
    }
}
