/*
 * Mutable holder for one map style record, filled from a JSON object by fromJson; the accessors
 * only read and write its four fields.
 */
package com.midaza.gl.data.model;

import org.json.JSONObject;

public class MapStyle {
    private String createTime;
    private int mapStyleId;
    private String styleName;
    private String styleText;

    /**
     * Only a null object yields null. Missing keys do not fail: optInt gives 0 and optString gives
     * an empty string, so {"styleName":"a"} becomes id 0, name "a", and empty text and time.
     */
    public static MapStyle fromJson(JSONObject mapStyleJSON) {
        if (mapStyleJSON == null) return null;
        MapStyle mapStyle = new MapStyle();
        mapStyle.setMapStyleId(mapStyleJSON.optInt("mapStyleId"));
        mapStyle.setStyleText(mapStyleJSON.optString("styleText"));
        mapStyle.setStyleName(mapStyleJSON.optString("styleName"));
        mapStyle.setCreateTime(mapStyleJSON.optString("createTime"));
        return mapStyle;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public int getMapStyleId() {
        return this.mapStyleId;
    }

    public String getStyleName() {
        return this.styleName;
    }

    public String getStyleText() {
        return this.styleText;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setMapStyleId(int mapStyleId) {
        this.mapStyleId = mapStyleId;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public void setStyleText(String styleText) {
        this.styleText = styleText;
    }
}
