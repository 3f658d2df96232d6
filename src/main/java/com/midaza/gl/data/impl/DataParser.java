/*
 * Turns response text into floor lists and planar graphs. Both methods first require a status code
 * of exactly 0 and a data element. They catch every exception and return null, so a caller only
 * has to test for null and cannot tell a bad status from malformed text.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>解析楼层列表与平面图</p>
 * Never throws: any error gives null.
 */
final class DataParser {

    private DataParser() {
    }

    /**
     * Null when the code is not 0 or there is no data array; otherwise one model per element.
     */
    static List<FloorDataModel> parseFloorData(DataFormatConstants format, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A missing code reads as -1, so only an explicit 0 passes; {"code":1} returns null.
            if (json.optInt(format.codeKey, -1) != 0) {
                return null;
            }
            JSONArray data = json.optJSONArray(format.dataKey);
            if (data == null) {
                return null;
            }
            List<FloorDataModel> floors = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                // A floor without an id throws, which nulls the whole list. Name, default flag and
                // altitude fall back to an empty string, false and 0.
                JSONObject floor = data.getJSONObject(i);
                floors.add(new FloorDataModel(floor.getString(format.floorIdKey),
                        floor.optString(format.floorNameKey),
                        floor.optBoolean(format.defaultKey),
                        floor.optDouble(format.altitudeKey, 0)));
            }
            return floors;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the code is not 0 or there is no data object. Each entry of data that holds a
     * features array becomes one layer; a feature without a floor gets floorId.
     */
    static PlanarGraph parsePlanarGraph(String floorId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // The keys are fixed here, unlike parseFloorData, which takes them from the format.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return null;
            }
            HashMap<String, FeatureCollection> layers = new HashMap<>();
            // The layer name is the entry's key, so {"room":{"features":[...]}} gives layer
            // "room". Entries that are not objects or have no features array are skipped, and
            // layer order is not kept.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String name = keys.next();
                JSONObject layer = data.optJSONObject(name);
                JSONArray features = layer == null ? null : layer.optJSONArray("features");
                if (features == null) {
                    continue;
                }
                FeatureCollection collection = new FeatureCollection();
                for (int i = 0; i < features.length(); i++) {
                    // A feature for which fromJson gives null is dropped, and the rest of the
                    // layer is kept.
                    Feature feature = Feature.fromJson(features.optJSONObject(i));
                    if (feature == null) {
                        continue;
                    }
                    // A feature without a floor id gets this floorId under the "floor" property.
                    if (feature.getFloorId() == null) {
                        feature.getProperties().put("floor", floorId);
                    }
                    collection.addFeature(feature);
                }
                layers.put(name, collection);
            }
            return new PlanarGraph(floorId, layers);
        } catch (Exception e) {
            return null;
        }
    }
}
