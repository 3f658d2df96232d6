/*
 * Turns GeoJSON geometry text into JTS geometries and recurses through collections. The public
 * read parses the text, and the private read switches on "type". Point lists go through
 * toCoordinates and toCoordinate. Polygons go through toPolygon, which the Polygon and
 * MultiPolygon cases share. Every geometry comes from the one shared factory, so all results share
 * its settings.
 */
package com.midaza.gl.data;

import com.midaza.gl.MapEngine;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a GeoJSON geometry object into a JTS geometry built by {@link MapEngine#GEOMETRY_FACTORY}.
 * Positions are [x, y] or [x, y, z].
 */
public class GeoJsonReader {

    public GeoJsonReader() {
    }

    /**
     * Throws JSONException for text that is not a geometry object or has an unknown type.
     */
    public Geometry read(String json) throws JSONException {
        return read(new JSONObject(json));
    }

    /**
     * Nested collections recurse with no depth limit. "coordinates" is read before the type is
     * matched, so an unknown type that lacks coordinates fails on that missing key instead of with
     * the unknown-type message.
     */
    private Geometry read(JSONObject geometry) throws JSONException {
        GeometryFactory factory = MapEngine.GEOMETRY_FACTORY;
        String type = geometry.getString("type");
        if ("GeometryCollection".equals(type)) {
            JSONArray geometries = geometry.getJSONArray("geometries");
            // Parts keep the order of the geometries array, and an empty array gives an empty
            // collection.
            Geometry[] parts = new Geometry[geometries.length()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = read(geometries.getJSONObject(i));
            }
            return factory.createGeometryCollection(parts);
        }
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        if ("Point".equals(type)) {
            // A Point holds one position, such as [1, 2]; a LineString holds an array of
            // positions.
            return factory.createPoint(toCoordinate(coordinates));
        } else if ("LineString".equals(type)) {
            return factory.createLineString(toCoordinates(coordinates));
        } else if ("Polygon".equals(type)) {
            return toPolygon(coordinates);
        } else if ("MultiPoint".equals(type)) {
            // Each position of a MultiPoint becomes its own Point.
            Point[] points = new Point[coordinates.length()];
            for (int i = 0; i < points.length; i++) {
                points[i] = factory.createPoint(toCoordinate(coordinates.getJSONArray(i)));
            }
            return factory.createMultiPoint(points);
        } else if ("MultiLineString".equals(type)) {
            LineString[] lines = new LineString[coordinates.length()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = factory.createLineString(toCoordinates(coordinates.getJSONArray(i)));
            }
            return factory.createMultiLineString(lines);
        } else if ("MultiPolygon".equals(type)) {
            Polygon[] polygons = new Polygon[coordinates.length()];
            for (int i = 0; i < polygons.length; i++) {
                polygons[i] = toPolygon(coordinates.getJSONArray(i));
            }
            return factory.createMultiPolygon(polygons);
        }
        throw new JSONException("Unknown geometry type " + type);
    }

    /**
     * The first ring is the shell and the rest are holes, so three rings give one shell and two
     * holes. An empty rings array throws on the first getJSONArray.
     */
    private static Polygon toPolygon(JSONArray rings) throws JSONException {
        GeometryFactory factory = MapEngine.GEOMETRY_FACTORY;
        LinearRing shell = factory.createLinearRing(toCoordinates(rings.getJSONArray(0)));
        // One ring gives zero holes, which makes a polygon without holes.
        LinearRing[] holes = new LinearRing[rings.length() - 1];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = factory.createLinearRing(toCoordinates(rings.getJSONArray(i + 1)));
        }
        return factory.createPolygon(shell, holes);
    }

    private static Coordinate[] toCoordinates(JSONArray positions) throws JSONException {
        Coordinate[] coordinates = new Coordinate[positions.length()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = toCoordinate(positions.getJSONArray(i));
        }
        return coordinates;
    }

    private static Coordinate toCoordinate(JSONArray position) throws JSONException {
        // A third value becomes z, so [1, 2, 5] gives z 5. [1, 2] leaves z unset, which is NaN in
        // JTS, and values past the third are ignored.
        if (position.length() > 2) {
            return new Coordinate(position.getDouble(0), position.getDouble(1), position.getDouble(2));
        }
        return new Coordinate(position.getDouble(0), position.getDouble(1));
    }
}
