/*
 * Stores floor lists keyed by building id or map id, and planar graphs keyed by floor id; each put
 * pairs with the load for the same key.
 */
package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * 数据源缓存。load 返回 null 表示未命中。
 */
public interface IDataSourceCache {

    void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floors);

    List<FloorDataModel> loadFloorDataWithBuilding(String buildingId);

    void putFloorDataWithMap(String mapId, List<FloorDataModel> floors);

    List<FloorDataModel> loadFloorDataWithMap(String mapId);

    void putPlanarGraph(String floorId, PlanarGraph planarGraph);

    PlanarGraph loadPlanarGraph(String floorId);

    /**
     * Empties every store.
     */
    void clear();
}
