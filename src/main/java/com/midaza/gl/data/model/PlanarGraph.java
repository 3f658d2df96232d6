/*
 * Holds one floor's feature layers keyed by layer name, together with a centre, area and bounding
 * rectangle. The first constructor derives those from the "frame" layer using JTS. The second
 * takes the centre from the caller and leaves area at 0 and the rectangle at the default RectD.
 * getDataMap returns the field itself, so callers share the map with the graph.
 */
package com.midaza.gl.data.model;

import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.RectD;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Point;

import java.util.HashMap;
import java.util.Iterator;

public class PlanarGraph {
    private double area = 0.0;
    private final HashMap<String, FeatureCollection> dataMap;
    private String floorId;
    private double mapCenterX;
    private double mapCenterY;
    private RectD envelopeRect = new RectD();

    public PlanarGraph(String floorId, HashMap<String, FeatureCollection> dataMap) {
        this.floorId = floorId;
        this.dataMap = dataMap;
        // Only the frame layer feeds the derived values. When it is absent or has no features, the
        // centre stays at the origin, area at 0 and the rectangle at its default.
        FeatureCollection featureCollection = dataMap.get("frame");
        if (featureCollection == null || featureCollection.getFeatures().size() == 0) {
            this.mapCenterX = 0.0;
            this.mapCenterY = 0.0;
            return;
        }
        try {
            // Frame geometries are collected into one GeometryCollection so centroid, area and
            // envelope cover all frame features together. Two squares (0,0)-(1,1) and (1,0)-(2,1)
            // give centroid (1, 0.5), area 2 and envelope (0,0)-(2,1).
            Geometry[] geometryArr = new Geometry[featureCollection.getFeatures().size()];
            int index = 0;
            Iterator<Feature> it = featureCollection.getFeatures().iterator();
            while (it.hasNext()) {
                geometryArr[index] = it.next().getGeometry();
                index++;
            }
            GeometryCollection geometryCollection = MapEngine.GEOMETRY_FACTORY.createGeometryCollection(geometryArr);
            Point centroid = geometryCollection.getCentroid();
            this.mapCenterX = centroid.getX();
            this.mapCenterY = centroid.getY();
            this.area = geometryCollection.getArea();
            Envelope envelope = geometryCollection.getEnvelopeInternal();
            this.envelopeRect = new RectD(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The frame layer is not read here, so getArea returns 0.0 and getEnvelopeRect returns the
     * default RectD.
     */
    public PlanarGraph(String floorId, HashMap<String, FeatureCollection> dataMap, double mapCenterX, double mapCenterY) {
        this.mapCenterX = mapCenterX;
        this.mapCenterY = mapCenterY;
        this.dataMap = dataMap;
        this.floorId = floorId;
    }

    public double getArea() {
        return this.area;
    }

    public HashMap<String, FeatureCollection> getDataMap() {
        return this.dataMap;
    }

    public RectD getEnvelopeRect() {
        return this.envelopeRect;
    }

    /**
     * Returns null for a name with no layer, as HashMap.get does.
     */
    public FeatureCollection getFeatureCollectionByName(String name) {
        return this.dataMap.get(name);
    }

    public String getFloorId() {
        return this.floorId;
    }

    public double getMapCenterX() {
        return this.mapCenterX;
    }

    public double getMapCenterY() {
        return this.mapCenterY;
    }
}
