/*
 * Requests floor lists by building or map, and one floor's planar graph, delivering each result
 * through a CallBack. It can also cancel all requests and clear the cache.
 */
package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * 地图数据源：楼层列表与楼层平面图
 */
public interface IDataSource {

    void requestFloorWithBuilding(String buildingId, CallBack<List<FloorDataModel>> callBack);

    void requestFloorWithMap(String mapId, CallBack<List<FloorDataModel>> callBack);

    void requestPlanarGraph(String floorId, CallBack<PlanarGraph> callBack);

    void cancelAll();

    void clearCache();
}
