/*
 * Turns a style JSON string into a StyleConfig. The background image and colour are read from the
 * top level, and each section object is handed to the constructor of its style2 type. Returns null
 * for empty input, malformed JSON or a missing background colour.
 */
package com.midaza.gl.style;

import android.graphics.Color;
import android.text.TextUtils;

import com.midaza.gl.style2.FillStyle;
import com.midaza.gl.style2.IconStyle;
import com.midaza.gl.style2.LineStyle;
import com.midaza.gl.style2.PolygonStyle;
import com.midaza.gl.style2.StyleConfig;
import com.midaza.gl.style2.TextStyle;

import org.json.JSONException;
import org.json.JSONObject;

class StyleParser {

    /**
     * Empty or null input returns null before any JSON parsing.
     */
    static StyleConfig parseStyle(String mapStyle) {
        if (TextUtils.isEmpty(mapStyle)) {
            return null;
        }

        StyleConfig styleConfig = new StyleConfig();
        try {
            JSONObject mapStyleJSON = new JSONObject(mapStyle);
            // optString makes the image optional; it becomes an empty string when absent.
            String mapBackgroundImage = mapStyleJSON.optString("mapBackgroundImage");
            styleConfig.setBackgroundImage(mapBackgroundImage);
            // getString throws JSONException when "mapBackgroundColor" is absent. That aborts the
            // whole parse and returns null, unlike the optional image and sections.
            String bgColor = mapStyleJSON.getString("mapBackgroundColor");
            try {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". "#FF0000"
                // gives 0xFFFF0000, and an unparsable value is caught, so the config keeps its
                // default colour.
                int mapBackgroundColor = Color.parseColor(bgColor);
                styleConfig.setBackgroundColor(mapBackgroundColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // optJSONObject yields null when the key is missing or not an object, and each section
            // constructor is called even then.
            JSONObject frameStyleJSON = mapStyleJSON.optJSONObject("frame");
            FillStyle frameStyle = new FillStyle(frameStyleJSON);
            styleConfig.setFrameStyle(frameStyle);

            JSONObject areaStyleJSON = mapStyleJSON.optJSONObject("area");
            PolygonStyle areaStyle = new PolygonStyle(areaStyleJSON);
            styleConfig.setAreaStyle(areaStyle);

            JSONObject areaTextStyleJSON = mapStyleJSON.optJSONObject("areaText");
            TextStyle areaTextStyle = new TextStyle(areaTextStyleJSON);
            styleConfig.setAreaTextStyle(areaTextStyle);

            JSONObject facilityStyleJSON = mapStyleJSON.optJSONObject("facility");
            IconStyle facilityStyle = new IconStyle(facilityStyleJSON);
            styleConfig.setFacilityStyle(facilityStyle);

            JSONObject navigationStyleJSON = mapStyleJSON.optJSONObject("navigationLayer");
            LineStyle navigationStyle = new LineStyle(navigationStyleJSON);
            styleConfig.setNavigationStyle(navigationStyle);

            return styleConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException.
        return null;
    }
}
