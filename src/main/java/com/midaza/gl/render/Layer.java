/*
 * Contract for a named map layer that updates each frame, can be hidden and can release its
 * resources.
 */
package com.midaza.gl.render;

import com.midaza.gl.GLMapContext;

/**
 * 地图图层：按名称查找，每帧按高度顺序绘制
 */
public interface Layer {

    String getName();

    void update(GLMapContext map);

    void setVisible(boolean visible);

    void release();

    int getLayerType();

    int getElevation();

    void onRemoved();
}
