/*
 * Keeps the map's layers in one list that can be searched by name, sorted by ascending elevation
 * and updated in list order, so lower elevations draw first. Layers are appended unsorted, and
 * callers re-sort with sortLayers after adding. Two teardown paths empty the list: one releases
 * every layer, and the other releases all layers except navigation line layers, whose data it only
 * clears.
 */
package com.midaza.gl.view;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.render.Layer;
import com.midaza.gl.layer.NavigationLineRenderer;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class LayerList {
    private ArrayList<Layer> layers = null;

    public LayerList() {
        layers = new ArrayList<>();
    }

    /**
     * 查询指定的layerName对应的图层对象
     * @param layerName
     * @return
     */
    public Layer findLayer(String layerName) {
        for (Layer layer : layers) {
            // The name is compared through StringUtils.isEqual. The first match in list order
            // wins, so a later layer with a duplicate name is never returned.
            if (StringUtils.isEqual(layerName,layer.getName())) {
                return layer;
            }
        }
        return null;
    }


    /**
     * 按照图层的渲染优先级排序
     */
    public void sortLayers() {
        Collections.sort(layers, zOrder);
    }

    /**
     * 绘制图层
     * @param map
     */
    public void updateLayers(GLMapContext map) {
        for (Layer layer : layers) {
            layer.update(map);
        }
    }

    /**
     * 添加图层
     * @param layer
     */
    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /**
     * 设置指定图层是否可见
     * @param layerName
     * @param visible
     * @return
     */
    public boolean setLayerVisible(String layerName, boolean visible) {
        for (Layer layer : layers) {
            // Unlike findLayer, this calls equals on the layer's own name. The first matching
            // layer is changed and the rest are left alone.
            if (layer.getName().equals(layerName)) {
                layer.setVisible(visible);
                return true;
            }
        }
        return false;
    }

    /**
     * 释放所有图层
     */
    public void destroyLayers() {
        for (Layer layer : layers) {
            layer.release();
        }
        layers.clear();
    }

    /**
     * 释放图层，导航线图层只清除其数据
     */
    public void releaseLayers() {
        for (Layer layer : layers) {
            if (layer instanceof NavigationLineRenderer) {
                ((NavigationLineRenderer) layer).clear();
            } else {
                layer.release();
            }

        }
        layers.clear();
    }

    private static final Comparator<Layer> zOrder = new Comparator<Layer>() {
        @Override
        public int compare(final Layer l1, final Layer l2) {
            // Sorts by ascending elevation: a layer with elevation 1 comes before one with 3,
            // because 1 - 3 = -2.
            return l1.getElevation() - l2.getElevation();
        }
    };
}
