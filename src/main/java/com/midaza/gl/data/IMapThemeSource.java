package com.midaza.gl.data;

import com.midaza.gl.data.model.MapStyle;

import java.util.List;

/**
 * 地图主题数据源
 */
public interface IMapThemeSource {

    void cancel();

    void getMapStyle(CallBack<List<MapStyle>> callBack);

    /**
     * Writes the theme's style file; onResponse receives that file's path.
     */
    void getMapStyleJson(String styleId, CallBack<String> callBack);
}
