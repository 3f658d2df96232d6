/*
 * Names the JSON keys of a floor-list response, with one constant for the Nagrand format;
 * DataParser.parseFloorData reads each key through the constant it is given.
 */
package com.midaza.gl.data.impl;

/**
 * <p>楼层列表的键名</p>
 */
enum DataFormatConstants {
    /**
     * In order: the status key, the data array key, then per floor the id, name, default flag and
     * altitude keys.
     */
    NagrandDataFormatConstants("code", "data", "floorId", "floorName", "isDefault", "altitude");

    final String codeKey;
    final String dataKey;
    final String floorIdKey;
    final String floorNameKey;
    final String defaultKey;
    final String altitudeKey;

    DataFormatConstants(String codeKey, String dataKey, String floorIdKey, String floorNameKey,
                        String defaultKey, String altitudeKey) {
        this.codeKey = codeKey;
        this.dataKey = dataKey;
        this.floorIdKey = floorIdKey;
        this.floorNameKey = floorNameKey;
        this.defaultKey = defaultKey;
        this.altitudeKey = altitudeKey;
    }
}
