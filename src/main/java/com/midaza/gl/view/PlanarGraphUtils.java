/*
 * Combines several planar graphs into one new graph and looks up collections by name.
 * mergePlanarGraphs first puts every collection of the base graph into a fresh map, then walks the
 * other graphs in order, appending each non-empty collection to the entry with the same key or
 * creating that entry. The floor id comes from the first of those graphs that has a non-empty one.
 * getFeatureCollection wraps the graph lookup so a null graph yields null.
 */
package com.midaza.gl.view;

import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.model.FeatureCollection;

import java.util.HashMap;
import java.util.Map;

class PlanarGraphUtils {

    /**
     * Example: if base holds "area" with 2 features and the only other graph holds "area" with 3
     * and "poi" with 1, the result has "area" with 5 and "poi" with 1. The base graph's floor id
     * is never used, and its empty collections are kept, while empty ones from the other graphs
     * are skipped.
     */
    static PlanarGraph mergePlanarGraphs(PlanarGraph base, PlanarGraph... planarGraphs) {
        HashMap<String, FeatureCollection> collectionMap = new HashMap<>();
        if (base != null) {
            HashMap<String, FeatureCollection> dataMap = base.getDataMap();
            if (dataMap == null || dataMap.size() == 0) {
            } else {
                for (Map.Entry<String, FeatureCollection> baseEntry : dataMap.entrySet()) {
                    FeatureCollection clone = FeatureCollection.fromFeatureCollection(baseEntry.getValue());
                    collectionMap.put(baseEntry.getKey(), clone);
                }
            }
        }
        // Stays empty when none of the graphs has a floor id.
        String currentFloor = "";
        for (PlanarGraph graph : planarGraphs) {
            if (graph == null) {
                continue;
            } else {
                if (StringUtils.isEmpty(currentFloor) && !StringUtils.isEmpty(graph.getFloorId())) {
                    currentFloor = graph.getFloorId();
                }
                Map<String, FeatureCollection> graphCollections = graph.getDataMap();
                // A graph without a data map adds no collections.
                if (graphCollections == null) {
                    continue;
                }
                for (Map.Entry<String, FeatureCollection> entry : graphCollections.entrySet()) {
                    String key = entry.getKey();
                    FeatureCollection value = entry.getValue();
                    if (value == null || value.getFeatures() == null || value.getFeatures().size() == 0) {
                        continue;
                    } else {
                        // The first collection seen for a key enters through
                        // fromFeatureCollection; later ones for that key are appended with
                        // addFeatures.
                        if (collectionMap.get(key) == null) {
                            collectionMap.put(key, FeatureCollection.fromFeatureCollection(value));
                        } else {
                            collectionMap.get(key).addFeatures(value.getFeatures());
                        }
                    }
                }

            }
        }
        return new PlanarGraph(currentFloor, collectionMap);
    }

    static FeatureCollection getFeatureCollection(PlanarGraph graph, String key) {
        if (graph == null) {
            return null;
        }
        return graph.getFeatureCollectionByName(key);
    }
}
