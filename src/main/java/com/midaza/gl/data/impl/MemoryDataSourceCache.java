/*
 * Keeps floor lists and planar graphs in three in-memory maps for the life of the object, with no
 * size limit or expiry. Each put replaces any earlier value for its key. A load of an absent key
 * returns null, which is the miss the interface expects.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>内存缓存</p>
 * Puts come from OkHttp threads and loads from the main thread, so the maps are synchronized.
 */
public class MemoryDataSourceCache implements IDataSourceCache {

    /**
     * synchronizedMap makes each single get, put or clear atomic. The lists and graphs are stored
     * as given, not copied.
     */
    private final Map<String, List<FloorDataModel>> floorsByBuilding = Collections.synchronizedMap(new HashMap<String, List<FloorDataModel>>());

    private final Map<String, List<FloorDataModel>> floorsByMap = Collections.synchronizedMap(new HashMap<String, List<FloorDataModel>>());

    private final Map<String, PlanarGraph> planarGraphs = Collections.synchronizedMap(new HashMap<String, PlanarGraph>());

    public MemoryDataSourceCache() {
    }

    @Override
    public void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floors) {
        floorsByBuilding.put(buildingId, floors);
    }

    @Override
    public List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
        return floorsByBuilding.get(buildingId);
    }

    @Override
    public void putFloorDataWithMap(String mapId, List<FloorDataModel> floors) {
        floorsByMap.put(mapId, floors);
    }

    @Override
    public List<FloorDataModel> loadFloorDataWithMap(String mapId) {
        return floorsByMap.get(mapId);
    }

    @Override
    public void putPlanarGraph(String floorId, PlanarGraph planarGraph) {
        planarGraphs.put(floorId, planarGraph);
    }

    @Override
    public PlanarGraph loadPlanarGraph(String floorId) {
        return planarGraphs.get(floorId);
    }

    @Override
    public void clear() {
        // The three clears are separate calls, so another thread can see one map emptied before
        // the next.
        floorsByBuilding.clear();
        floorsByMap.clear();
        planarGraphs.clear();
    }
}
