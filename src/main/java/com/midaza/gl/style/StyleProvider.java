/*
 * Contract the renderer uses to load a style and query it. It gives the background colour and
 * image, polygon and label styles per layer and feature, and icon styles per rule string.
 * DataSource names a data origin as lowercase text, matching the strings stored in style data.
 */
package com.midaza.gl.style;

import android.content.Context;

import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData.IconStyleData;
import com.midaza.gl.style.StyleData.MarkerStyleData;
import com.midaza.gl.style.StyleData.PolygonStyleData;

public interface StyleProvider {

    boolean loadStyle(Context context, String path);

    int getBackgroundColor();

    String getBackgroundImage();

    PolygonStyleData getPolygonStyle(String layerName, Feature feature);

    MarkerStyleData getLabelStyle(String layerName, Feature feature);

    IconStyleData getIconStyle(String rule);

    /**
     * 地图数据来源
     */
    enum DataSource{
        /**
         * toString gives "none", "online" or "local"; NONE keeps the initial value because the
         * switch has no case for it.
         */
        NONE,ONLINE,LOCAL;

        @Override
        public String toString() {
            String dataSource = "none";
            switch (this){
                case ONLINE:
                    dataSource = "online";
                    break;
                case LOCAL:
                    dataSource = "local";
                    break;
            }
            return dataSource;
        }
    }
}
