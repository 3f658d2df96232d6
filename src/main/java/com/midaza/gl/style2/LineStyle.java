/*
 * Parses a JSON line style into a default rule and named rules, and answers width, height, color
 * and image lookups by a state name. Every getter goes through findStyle, which remembers the last
 * rule matched by name. reset clears that memory along with the rules. Before any non-null parse,
 * defaultStyle is null and each getter returns its own built-in value instead.
 */
package com.midaza.gl.style2;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineStyle {

    private List<LineRule> styles;
    private LineRule defaultStyle;
    private LineRule lastMatched;


    public LineStyle() {
        reset();
    }

    public LineStyle(JSONObject json) {
        this();
        parse(json);
    }

    private void reset() {
        defaultStyle = null;
        if (styles == null) {
            styles = new ArrayList<LineRule>();
        } else {
            styles.clear();
        }
        lastMatched = null;
    }

    /**
     * An empty state means the default. Otherwise the last hit is checked first, then the list in
     * order, and the first equal name wins. An unmatched state returns the default without
     * touching lastMatched. With the sample JSON, "h" gives width 4 and "x" gives 3 from the
     * default.
     */
    private LineRule findStyle(String state) {
        if (TextUtils.isEmpty(state)) {
            return defaultStyle;
        }
        if (lastMatched != null && lastMatched.name.equals(state)) {
            return lastMatched;
        }
        for (LineRule rule : styles) {
            if (rule != null && state.equals(rule.name)) {
                lastMatched = rule;
                return rule;
            }
        }
        return defaultStyle;
    }

    /**
     * 根据状态选择width
     */
    public float getWidth(String state) {
        LineRule style = findStyle(state);
        return style == null ? 3f : style.width;
    }

    /**
     * {
         "default": {
         "width": 3,
         "height": 0.01,
         "color": "#FF00FF",
         "image": "1g"
         },
         "style": [
         {
         "name": "h",
         "width": 4,
         "color": "#FF000F"
         }]
     }
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        reset();
        JSONObject df = json.optJSONObject("default");
        // Always created. Without a "default" object it keeps the LineRule initializers, including
        // name "" and height 0.
        defaultStyle = new LineRule();
        if (df != null) {
            defaultStyle.name = "default";
            defaultStyle.width = (float) df.optDouble("width", 3.f);
            defaultStyle.height = (float) df.optDouble("height", 0.01f);
            // A missing color comes back from optString as an empty string, which parseColor
            // rejects, so the catch supplies the fixed fallback color.
            try {
                defaultStyle.color = Color.parseColor(df.optString("color"));
            } catch (Exception e) {
                e.printStackTrace();
                defaultStyle.color = 0x0000FF00;
            }
            defaultStyle.image = df.optString("image");
        }
        JSONArray style = json.optJSONArray("style");
        if (style != null) {
            for (int i = 0, length = style.length(); i < length; i++) {
                JSONObject styleJson = style.optJSONObject(i);
                if (styleJson == null) {
                    continue;
                }
                LineRule rule = new LineRule();
                // A rule with no name gets "", and findStyle can never select it, since an empty
                // state goes straight to the default.
                rule.name = styleJson.optString("name");
                rule.width = (float) styleJson.optDouble("width", defaultStyle.width);
                rule.height = (float) styleJson.optDouble("height", defaultStyle.height);
                try {
                    rule.color = Color.parseColor(styleJson.optString("color"));
                } catch (Exception e) {
                    e.printStackTrace();
                    rule.color = defaultStyle.color;
                }
                rule.image = styleJson.optString("image", defaultStyle.image);
                styles.add(rule);
            }
        }
    }

    public float getHeight(String state) {
        LineRule style = findStyle(state);
        return style == null ? 0.01f : style.height;
    }

    public int getColor(String state) {
        LineRule style = findStyle(state);
        return style == null ? 0x00000000 : style.color;
    }

    public String getImage(String state) {
        LineRule style = findStyle(state);
        return style == null ? "" : style.image;
    }

    private class LineRule {
        private String name = "";
        private float width = 3;
        private float height;
        private int color = 0x0000FF00;
        private String image = "";

        LineRule() {

        }
    }
}
