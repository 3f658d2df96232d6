package com.midaza.gl.model;

import com.midaza.gl.MapEngine;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.json.JSONObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One map feature: a JTS geometry and its properties. The accessors read the properties
 * "id", "display", "floor" and "category".
 */
public class Feature {

    /**
     * Ascending by geometry area.
     */
    public static final Comparator<Feature> COMPARATOR_AREA = new Comparator<Feature>() {
        @Override
        public int compare(Feature a, Feature b) {
            return Double.compare(a.getGeometry().getArea(), b.getGeometry().getArea());
        }
    };

    private Geometry geometry;
    private final Map<String, Object> properties;

    public Feature() {
        this.properties = new HashMap<>();
    }

    /**
     * The copy has its own property map and shares the geometry.
     */
    public Feature(Feature feature) {
        this.properties = new HashMap<>(feature.properties);
        this.geometry = feature.geometry;
    }

    /**
     * A GeoJSON Feature. Null for null input or a geometry that cannot be read; properties keep
     * their JSON types.
     */
    public static Feature fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Geometry geometry;
        try {
            geometry = MapEngine.GEO_JSON_READER.read(json.getJSONObject("geometry").toString());
        } catch (Exception e) {
            return null;
        }
        Feature feature = new Feature();
        feature.setGeometry(geometry);
        JSONObject properties = json.optJSONObject("properties");
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                feature.properties.put(key, properties.opt(key));
            }
        }
        return feature;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Null when absent, otherwise the value as text (a JSON null gives "null").
     */
    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getId() {
        return getStringProperty("id");
    }

    public void setId(String id) {
        properties.put("id", id);
    }

    public String getDisplay() {
        return getStringProperty("display");
    }

    public String getFloorId() {
        return getStringProperty("floor");
    }

    /**
     * 0 when absent or not a number.
     */
    public int getCategory() {
        Object value = properties.get("category");
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The geometry's centroid.
     */
    public Coordinate getCenter() {
        return geometry.getCentroid().getCoordinate();
    }
}
