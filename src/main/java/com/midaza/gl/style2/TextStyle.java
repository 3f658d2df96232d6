/*
 * Parses a JSON text-label style into a default rule plus keyed rules, and selects the rule for a
 * feature by its key values. A rule covers text and icon fields, sizes, colors, an optional
 * outline and anchors. parse runs reset, fills defaultRule, then reads style.keys and each value
 * entry, with every absent entry field inheriting from the default. findRule then matches caller
 * keys against those rules and memoizes hits per extraKey. Re-parsing clears rules, keys and cache
 * together, and before any non-null parse findRule may return null.
 */
package com.midaza.gl.style2;

import android.graphics.Color;
import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextStyle {

    private List<TextRule> rules;
    private TextRule defaultRule;
    /**
     * Key names from style.keys, with empty strings skipped. getKeys returns this same list, which
     * is cleared and refilled on each parse.
     */
    private List<String> keys;
    /**
     * Maps extraKey to the matched rule. Only hits are stored.
     */
    private HashMap<String, TextRule> cache;

    public TextStyle() {
        reset();
    }

    public TextStyle(JSONObject json) {
        this();
        parse(json);
    }

    /**
     * Reuses the existing collections and empties them, so the cache never survives a parse that
     * changed the rules.
     */
    private void reset() {
        defaultRule = null;
        if (rules == null) {
            rules = new ArrayList<TextRule>();
        } else {
            rules.clear();
        }
        if (keys == null) {
            keys = new ArrayList<String>();
        } else {
            keys.clear();
        }
        if (cache == null) {
            cache = new HashMap<String, TextRule>();
        } else {
            cache.clear();
        }
    }

    /**
     * Returns the first rule containing one of the given keys, cached under extraKey;
     * falls back to the default rule.
     */
    public TextRule findRule(List<String> keys, String extraKey) {
        if (keys == null || keys.isEmpty()) {
            return defaultRule;
        }
        // A cached rule wins regardless of the keys given, so an extraKey must identify one fixed
        // list of keys.
        TextRule rule = cache.get(extraKey);
        if (rule == null) {
            // Caller keys are tried in order against every rule, so the earliest key decides: keys
            // [a, b] with rules R1{b}, R2{a} returns R2. Empty keys and null rules are skipped.
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                for (TextRule candidate : rules) {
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
        // Only misses get here. The default is not cached, so a key list that never matches
        // rescans on every call.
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
        // Built unconditionally. Without a "default" object it keeps the TextRule initializers, so
        // textSize is 10 there, not the 14 used when the object exists but lacks textSize.
        defaultRule = new TextRule();
        JSONObject df = json.optJSONObject("default");
        if (df != null) {
            defaultRule.visible = df.optBoolean("visible", true);
            defaultRule.textSize = df.optInt("textSize", 14);
            defaultRule.type = df.optString("type", "none");
            defaultRule.baseUrl = df.optString("baseUrl");
            defaultRule.iconField = df.optString("iconField", "logo");
            defaultRule.textField = df.optString("textField", "display");
            defaultRule.iconWidth = df.optInt("iconWidth", 15);
            defaultRule.iconHeight = df.optInt("iconHeight", 15);
            defaultRule.localIcon = df.optString("localIcon", "");
            defaultRule.anchorX = (float) df.optDouble("anchor_x", 0.5f);
            defaultRule.anchorY = (float) df.optDouble("anchor_y", 0.5f);
            // Each color on its own: a bad or missing one (optString gives "" for a missing key)
            // is 0 and leaves the other as given.
            defaultRule.backgroundColor = ColorUtils.parseColorOrDefault(df.optString("backGroundColor"), 0x00000000);
            defaultRule.foregroundColor = ColorUtils.parseColorOrDefault(df.optString("foreGroundColor"), 0x00000000);
            // A missing enableOutLine reads as false, leaving outline color 0 and width 0.
            defaultRule.enableOutLine = df.optBoolean("enableOutLine");
            if (defaultRule.enableOutLine) {
                // Color is parsed before width is read. A missing or bad outline color therefore
                // throws first, and the catch zeroes both and drops any given width. For example,
                // enableOutLine true, outLineWidth 2 and no outLineColor ends with width 0.
                try {
                    defaultRule.outLineColor = Color.parseColor(df.optString("outLineColor"));
                    defaultRule.outLineWidth = (float) df.optDouble("outLineWidth", 0f);
                } catch (Exception e) {
                    e.printStackTrace();
                    defaultRule.outLineColor = 0x00000000;
                    defaultRule.outLineWidth = 0f;
                }
            }
        }
        // With no "style" object the method ends here, leaving only the default rule and an empty
        // key list.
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
                TextRule rule = new TextRule();
                JSONArray entryKeys = entry.optJSONArray("key");
                // An entry without a "key" array gets no keys and so never matches.
                for (int j = 0, keyCount = entryKeys == null ? 0 : entryKeys.length(); j < keyCount; j++) {
                    key = entryKeys.optString(j);
                    if (!TextUtils.isEmpty(key)) {
                        rule.keys.add(key);
                    }
                }
                // Each missing field falls back to the finished default rule, so the defaults must
                // be settled before this loop runs.
                rule.visible = entry.optBoolean("visible", defaultRule.visible);
                rule.textSize = entry.optInt("textSize", defaultRule.textSize);
                rule.type = entry.optString("type", defaultRule.type);
                rule.baseUrl = entry.optString("baseUrl", defaultRule.baseUrl);
                rule.iconField = entry.optString("iconField", defaultRule.iconField);
                rule.textField = entry.optString("textField", defaultRule.textField);
                rule.iconWidth =entry.optInt("iconWidth", defaultRule.iconWidth);
                rule.iconHeight = entry.optInt("iconHeight",defaultRule.iconHeight);
                // Colors go through ColorUtils with the default's color as fallback. The default
                // rule's outline color, by contrast, goes through Color.parseColor.
                rule.backgroundColor = ColorUtils.parseColorOrDefault(entry.optString("backGroundColor"), defaultRule.backgroundColor);
                rule.foregroundColor = ColorUtils.parseColorOrDefault(entry.optString("foreGroundColor"), defaultRule.foregroundColor);
                rule.enableOutLine = entry.optBoolean("enableOutLine", defaultRule.enableOutLine);
                rule.localIcon = entry.optString("localIcon", defaultRule.localIcon);
                rule.anchorX = (float) entry.optDouble("anchor_x", defaultRule.anchorX);
                rule.anchorY = (float) entry.optDouble("anchor_y",defaultRule.anchorY);
                // Outline fields are read only for rules that end up enabled. A disabled rule
                // keeps outline color 0 and width 0 from its initializers, whatever the default
                // holds.
                if (rule.enableOutLine) {
                    // When this rule enables the outline but the default did not, the fallbacks
                    // are the default's untouched 0 color and 0 width.
                    rule.outLineWidth = (float) entry.optDouble("outLineWidth", defaultRule.outLineWidth);
                    rule.outLineColor = ColorUtils.parseColorOrDefault(entry.optString("outLineColor"), defaultRule.outLineColor);
                }
                rules.add(rule);
            }
        }
    }

    /**
     * Non-static inner class with a package-private constructor. It is created through a TextStyle
     * instance inside this package; outside code only reads it.
     */
    public class TextRule {
        private List<String> keys = new ArrayList<String>();
        private boolean visible = true;
        private int textSize = 10;
        private String type = "";
        private String baseUrl = "";
        private String iconField = "";
        private int iconWidth = 15;
        private int iconHeight = 15;
        private String textField = "";
        private int backgroundColor = 0x00000000;
        private int foregroundColor = 0x00000000;
        private boolean enableOutLine = false;
        private int outLineColor = 0x00000000;
        private float outLineWidth = 0.0f;
        private String localIcon = "";
        private float anchorX = 0.5f;
        private float anchorY = 0.5f;

        TextRule() {

        }

        public boolean isVisible() {
            return visible;
        }

        public int getTextSize() {
            return textSize;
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

        public String getTextField() {
            return textField;
        }

        public int getIconWidth() {
            return iconWidth;
        }

        public int getIconHeight() {
            return iconHeight;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getForegroundColor() {
            return foregroundColor;
        }

        public boolean isOutLineEnabled () {
            return enableOutLine;
        }

        public int getOutLineColor() {
            return outLineColor;
        }

        public float getOutLineWidth() {
            return outLineWidth;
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
