/*
 * Parses a JSON polygon style into a default rule plus keyed rules, and picks the rule matching a
 * feature's key values. parse resets, builds defaultRule first, then collects style.keys and the
 * value entries, each inheriting unset fields from the default. findRule reads the result and
 * memoizes matches in cache under an extraKey the caller supplies. Re-parsing clears the cache and
 * rules together. Before any non-null parse, findRule can return null.
 */
package com.midaza.gl.style2;

import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolygonStyle {

    private List<PolygonRule> rules;
    private PolygonRule defaultRule;
    private List<String> keys;
    /**
     * Maps extraKey to the matched rule. Only successful matches are stored, and the map is
     * emptied on each parse.
     */
    private HashMap<String, PolygonRule> cache;

    public PolygonStyle() {
        reset();
    }

    public PolygonStyle(JSONObject json) {
        this();
        parse(json);
    }

    /**
     * Empties the existing collections instead of replacing them, so the list returned by getKeys
     * is cleared in place.
     */
    private void reset() {
        defaultRule = null;
        if (rules == null) {
            rules = new ArrayList<PolygonRule>();
        } else {
            rules.clear();
        }
        if (keys == null) {
            keys = new ArrayList<String>();
        } else {
            keys.clear();
        }
        if (cache == null) {
            cache = new HashMap<String, PolygonRule>();
        } else {
            cache.clear();
        }
    }

    /**
     * Returns the first rule containing one of the given keys, cached under extraKey;
     * falls back to the default rule.
     */
    public PolygonRule findRule(List<String> keys, String extraKey) {
        if (keys == null || keys.isEmpty()) {
            return defaultRule;
        }
        // A cached rule is returned whatever keys are passed, so the same extraKey must always
        // come with the same key list.
        PolygonRule rule = cache.get(extraKey);
        if (rule == null) {
            // The outer loop runs over the caller's keys, so they set priority: keys [a, b]
            // against rules R1{b}, R2{a} returns R2.
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                for (PolygonRule candidate : rules) {
                    if (candidate == null) {
                        continue;
                    }
                    if (candidate.keys.contains(key)) {
                        cache.put(extraKey, candidate);
                        return candidate;
                    }
                }
            }
        }
        // Reached only without a match. The default is returned uncached, so repeated misses
        // rescan.
        return rule != null ? rule : defaultRule ;
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * {
         "default": {
         "visible": true,
         "height": 0.6,
         "fillColor": "#000FFF",
         "enableOutLine": true,
         "outLineColor": "#000FFF",
         "outLineWidth": 1.0
         },
         "style": {
         "keys": [
         "key"
         ],
         "values": [
         {
         "key": [ "value" ],
         "visible": true,
         "height": 0.6,
         "fillColor": "#000FFF",
         "enableOutLine": true,
         "outLineColor": "#000FFF",
         "outLineWidth": 1.0
         }
         ]
         }
     }
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        reset();
        JSONObject df = json.optJSONObject("default");
        // Always created, so after a non-null parse findRule never returns null. Without "default"
        // it keeps the PolygonRule initializers.
        defaultRule = new PolygonRule();
        if (df != null) {
            defaultRule.visible = df.optBoolean("visible", true);
            defaultRule.height = (float) df.optDouble("height", 0.0);
            defaultRule.fillColor = ColorUtils.parseColorOrDefault(df.optString("fillColor"), 0x00FFFFFF);
            defaultRule.enableOutLine = df.optBoolean("enableOutLine", false);
            // Outline color and width are read only when the outline is enabled. Otherwise they
            // stay at the initializers, 0 and 1.0.
            if (defaultRule.enableOutLine) {
                defaultRule.outLineColor = ColorUtils.parseColorOrDefault(df.optString("outLineColor"), 0);
                defaultRule.outLineWidth = (float) df.optDouble("outLineWidth", 1.0);
            }
        }
        JSONObject st = json.optJSONObject("style");
        if (st == null) {
            return;
        }
        String key;
        JSONArray ks = st.optJSONArray("keys");
        if (ks != null) {
            for (int i = 0, length = ks.length(); i < length; i++) {
                key = ks.optString(i);
                if (!TextUtils.isEmpty(key)) {
                    keys.add(key);
                }
            }
        }
        JSONArray vs = st.optJSONArray("values");
        if (vs != null) {
            for (int i = 0, length = vs.length(); i < length; i++) {
                JSONObject entry = vs.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                PolygonRule rule = new PolygonRule();
                JSONArray entryKeys = entry.optJSONArray("key");
                // An entry without a "key" array gets no keys and so never matches.
                for (int j = 0, keyCount = entryKeys == null ? 0 : entryKeys.length(); j < keyCount; j++) {
                    key = entryKeys.optString(j);
                    if (!TextUtils.isEmpty(key)) {
                        rule.keys.add(key);
                    }
                }
                rule.visible = entry.optBoolean("visible", defaultRule.visible);
                rule.height = (float) entry.optDouble("height", defaultRule.height);
                // Absent fields inherit from the finished default rule, which is why the default
                // is built before this loop.
                rule.fillColor = ColorUtils.parseColorOrDefault(entry.optString("fillColor"), defaultRule.fillColor);
                rule.enableOutLine = entry.optBoolean("enableOutLine", defaultRule.enableOutLine);
                // Outline values are read only if this rule ends up enabled. They fall back to the
                // default's outline values even when the default had the outline disabled. For
                // example, a default without outline and an entry {"enableOutLine": true} gives
                // color 0 and width 1.0. A disabled rule keeps its own initializers.
                if (rule.enableOutLine) {
                    rule.outLineColor = ColorUtils.parseColorOrDefault(entry.optString("outLineColor"), defaultRule.outLineColor);
                    rule.outLineWidth = (float) entry.optDouble("outLineWidth", defaultRule.outLineWidth);
                }
                rules.add(rule);
            }
        }
    }

    /**
     * Non-static inner class with a package-private constructor. It can be created only inside
     * this package through a PolygonStyle instance; outside code only reads rules.
     */
    public class PolygonRule {
        private List<String> keys = new ArrayList<String>();
        private boolean visible = true;
        private float height = 0.0f;
        private int fillColor = 0x00FFFFFF;
        private boolean enableOutLine = false;
        private int outLineColor = 0x00000000;
        private float outLineWidth = 1.0f;

        PolygonRule() {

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

        public boolean isOutLineEnabled() {
            return enableOutLine;
        }

        public int getOutLineColor() {
            return outLineColor;
        }

        public float getOutLineWidth() {
            return outLineWidth;
        }
    }
}
