/*
 * Turns a JSON icon style into a default rule plus keyed rules, and picks the rule for a feature's
 * list of key values. parse fills the rules, the top-level key list and defaultRule in one pass
 * after reset. findRule then reads them and memoizes hits in cache under a key the caller
 * supplies. Because parse clears the cache and replaces the rules, anything cached before a
 * re-parse is dropped. Until a non-null object is parsed, defaultRule is null and findRule can
 * return null.
 */
package com.midaza.gl.style2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IconStyle {

    private List<IconRule> rules;
    private IconRule defaultRule;
    /**
     * Key names from style.keys, with empty strings dropped. getKeys hands out this list itself,
     * so a later parse changes what callers hold.
     */
    private List<String> keys;
    /**
     * Maps extraKey to the rule it matched. Misses are never stored.
     */
    private HashMap<String, IconRule> cache;

    public IconStyle() {
        reset();
    }

    public IconStyle(JSONObject json) {
        this();
        parse(json);
    }

    /**
     * Keeps the same list and map objects and only empties them, so a list obtained through
     * getKeys stays the same object but is emptied.
     */
    private void reset() {
        defaultRule = null;
        if (rules == null) {
            rules = new ArrayList<IconRule>();
        } else {
            rules.clear();
        }
        if (keys == null) {
            keys = new ArrayList<String>();
        } else {
            keys.clear();
        }
        if (cache == null) {
            cache = new HashMap<String, IconRule>();
        } else {
            cache.clear();
        }
    }

    /**
     * Returns the first rule containing one of the given keys, cached under extraKey;
     * falls back to the default rule.
     */
    public IconRule findRule(List<String> keys, String extraKey) {
        if (keys == null || keys.isEmpty()) {
            return defaultRule;
        }
        // A cached hit is returned without looking at keys, so callers must pass an extraKey that
        // stands for one fixed key list.
        IconRule rule = cache.get(extraKey);
        if (rule == null) {
            // Priority follows the order of the given keys, not of the rules. Keys [a, b] with
            // rules R1{b}, R2{a} yields R2, because a is tried first.
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                for (IconRule candidate : rules) {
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
        // Only a match failure returns the default here. The default is not cached, so an
        // unmatched extraKey rescans on every call.
        return rule != null ? rule : defaultRule ;
    }


    public List<String> getKeys() {
        return keys;
    }

    /**
     * Parses the "default" rule and the keyed rules under "style"; keyed rules
     * inherit unset values from the default rule.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        reset();
        // Created even when "default" is absent. Keyed rules then inherit the IconRule
        // initializers.
        defaultRule = new IconRule();
        JSONObject df = json.optJSONObject("default");
        if (df != null) {
            // A missing "visible" here gives false, while a default rule built without a "default"
            // object keeps the initializer true.
            defaultRule.visible = df.optBoolean("visible");
            defaultRule.type = df.optString("type", "none");
            defaultRule.baseUrl = df.optString("baseUrl");
            defaultRule.iconField = df.optString("iconField");
            defaultRule.iconWidth = df.optInt("iconWidth", 15);
            defaultRule.iconHeight = df.optInt("iconHeight", 15);
            defaultRule.localIcon = df.optString("localIcon", "");
            defaultRule.anchorX = (float) df.optDouble("anchor_x", 0.5f);
            defaultRule.anchorY = (float) df.optDouble("anchor_y", 0.5f);
        }

        JSONObject st = json.optJSONObject("style");
        // Without a "style" object only the default rule exists, and every findRule call with keys
        // falls back to it.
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
                IconRule rule = new IconRule();
                JSONArray entryKeys = entry.optJSONArray("key");
                // An entry without a "key" array gets no keys and so never matches.
                for (int j = 0, keyCount = entryKeys == null ? 0 : entryKeys.length(); j < keyCount; j++) {
                    key = entryKeys.optString(j);
                    if (!TextUtils.isEmpty(key)) {
                        rule.keys.add(key);
                    }
                }
                // Each absent field falls back to the value already set on defaultRule, so the
                // default must be built before this loop.
                rule.visible = entry.optBoolean("visible", defaultRule.visible);
                rule.type = entry.optString("type", defaultRule.type);
                rule.baseUrl = entry.optString("baseUrl", defaultRule.baseUrl);
                rule.iconField = entry.optString("iconField", defaultRule.iconField);
                rule.iconWidth =entry.optInt("iconWidth", defaultRule.iconWidth);
                rule.iconHeight = entry.optInt("iconHeight", defaultRule.iconHeight);
                rule.localIcon = entry.optString("localIcon", defaultRule.localIcon);
                rule.anchorX = (float) entry.optDouble("anchor_x", defaultRule.anchorX);
                rule.anchorY = (float) entry.optDouble("anchor_y", defaultRule.anchorY);
                rules.add(rule);
            }
        }
    }

    /**
     * Non-static inner class with a package-private constructor. It can only be created inside
     * this package through an IconStyle instance; outside code only reads it.
     */
    public class IconRule {
        private List<String> keys = new ArrayList<String>();
        private boolean visible = true;
        private String type = "";
        private String baseUrl = "";
        private String iconField = "";
        private int iconWidth = 15;
        private int iconHeight = 15;
        private String localIcon = "";
        private float anchorX = 0.5f;
        private float anchorY = 0.5f;

        IconRule() {

        }

        public boolean isVisible() {
            return visible;
        }

        public String getType() {
            return type;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getIconField() {
            return iconField;
        }

        public int getIconWidth() {
            return iconWidth;
        }

        public int getIconHeight() {
            return iconHeight;
        }

        public String getLocalIcon() {
            return localIcon;
        }

        public float getAnchorX() {
            return anchorX;
        }

        public float getAnchorY() {
            return anchorY;
        }
    }

}
