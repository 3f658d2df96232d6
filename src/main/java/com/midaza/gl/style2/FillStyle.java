/*
 * Holds one fill appearance read from a JSON object: visibility, height, fill color and an
 * optional outline. Each missing value has a fixed fallback. Construction always runs reset first,
 * so passing a null object keeps those fallbacks.
 */
package com.midaza.gl.style2;

import com.midaza.gl.util.ColorUtils;

import org.json.JSONObject;

public class FillStyle {

    private boolean visible;
    private float height;
    private int fillColor;
    private boolean enableOutLine;
    private float outLineWidth;
    private int outLineColor;

    public FillStyle() {
        reset();
    }

    public FillStyle(JSONObject json) {
        this();
        parse(json);
    }

    /**
     * Sets the fallback values that parse relies on. Outline color and width start at 0 and stay
     * there unless parse overwrites them.
     */
    private void reset() {
        visible = true;
        height = -0.01f;
        fillColor = 0x00FFFFFF;
        outLineColor = 0x00000000;
        outLineWidth = 0.0f;
    }

    /**
     * {
         "visible": true,
         "height": 0.6,
         "fillColor": "#000FFF",
         "enableOutLine": true,
         "outLineColor": "#000FFF",
         "outLineWidth": 1.0
     }
     */
    public void parse(JSONObject json) {
        // A null object leaves the current values untouched instead of resetting them.
        if (json == null) {
            return;
        }
        reset();
        visible = json.optBoolean("visible", true);
        height = (float) json.optDouble("height", -0.01);
        fillColor = ColorUtils.parseColorOrDefault(json.optString("fillColor"), 0x00FFFFFF);
        enableOutLine = json.optBoolean("enableOutLine", false);
        // Outline width is read only when the outline is enabled, and its color only when that
        // width is nonzero. For example, enableOutLine true with outLineWidth 0 keeps outLineColor
        // at 0 from reset.
        if (enableOutLine) {
            outLineWidth = (float) json.optDouble("outLineWidth", 0);
            if (outLineWidth != 0) {
                outLineColor = ColorUtils.parseColorOrDefault(json.optString("outLineColor"), 0);
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public float getHeight() {
        return height;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getOutLineColor() {
        return outLineColor;
    }

    public float getOutLineWidth() {
        return outLineWidth;
    }

    public boolean isOutLineEnabled() {
        return enableOutLine;
    }


}
