package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * <p>缓存类，但什么都不做</p>
 */

public class NoOpDataSourceCache implements IDataSourceCache {

    /**
     * <p>根据buildingId将从网络获取的信息写入到 floors 中</p>
     *
     * @param buildingId buildingId
     * @param floors     floors
     */
    @Override
    public void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floors) {

    }

    /**
     * <p>根据buildingId 加载</p>
     *
     * @param buildingId building
     * @return null
     */
    @Override
    public List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
        // This always returns null, so every building lookup is a miss and the data source goes to
        // the network.
        return null;
    }

    /**
     * <p>把从网络获取的floor写入缓存中</p>
     * @param mapId 地图id
     * @param floors 楼层信息
     */
    @Override
    public void putFloorDataWithMap(String mapId, List<FloorDataModel> floors) {

    }

    /**
     * <p>根据mapId看缓存中有没有floor</p>
     * @param mapId mapId
     * @return null
     */
    @Override
    public List<FloorDataModel> loadFloorDataWithMap(String mapId) {
        // This always returns null, so map lookups never skip the request.
        return null;
    }

    /**
     * <p>把从网络获取的平面图写入缓存中</p>
     * @param floorId 楼层id
     * @param planarGraph 平面图信息
     */
    @Override
    public void putPlanarGraph(String floorId, PlanarGraph planarGraph) {

    }

    /**
     * <p>加载本地平面图</p>
     *
     * @param floorId floorId
     * @return null
     */
    @Override
    public PlanarGraph loadPlanarGraph(String floorId) {
        // This always returns null. Together with the empty put methods, this means every planar
        // graph is fetched again each time.
        return null;
    }

    /**
     * <p>清除缓存</p>
     */
    @Override
    public void clear() {

    }

}
