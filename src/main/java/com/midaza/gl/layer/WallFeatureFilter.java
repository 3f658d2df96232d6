/*
 * Decides whether a feature passes the wall filter: null features pass, and a feature is rejected
 * only when its name4 string property equals 墙体.
 */
package com.midaza.gl.layer;

import com.midaza.gl.model.Feature;
import com.midaza.gl.util.StringUtils;

/**
 * 墙体过滤
 */
final class WallFeatureFilter {


    /**
     * 过滤墙体
     *
     * @param feature
     * @return 如果是墙体，返回false，否则返回true
     */
    static boolean accepts(Feature feature) {
        if (feature == null) {
            return true;
        }

        return !isWall(feature);
    }

    private static boolean isWall(Feature feature) {
        return feature != null && StringUtils.isEqual("墙体", feature.getStringProperty("name4"));
    }

}
