/*
 * Implements StyleProvider over a single StyleConfig parsed from a JSON style file. The file is
 * loaded in the constructor and again by loadStyle. It is read as an app asset first and as a
 * filesystem path on failure, then handed to StyleParser. Per-feature lookups turn the feature's
 * property values into a rule key, match it in the section for that layer (frame, area, areaText
 * or facility) and copy the rule into a StyleData holder. Icon styles come from the navigation
 * section. Each style lookup can return null, so callers must handle it.
 */
package com.midaza.gl.style;

import android.content.Context;
import android.text.TextUtils;

import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData.IconStyleData;
import com.midaza.gl.style.StyleData.MarkerStyleData;
import com.midaza.gl.style.StyleData.PolygonStyleData;
import com.midaza.gl.style2.FillStyle;
import com.midaza.gl.style2.IconStyle;
import com.midaza.gl.style2.IconStyle.IconRule;
import com.midaza.gl.style2.LineStyle;
import com.midaza.gl.style2.PolygonStyle;
import com.midaza.gl.style2.PolygonStyle.PolygonRule;
import com.midaza.gl.style2.StyleConfig;
import com.midaza.gl.style2.TextStyle;
import com.midaza.gl.style2.TextStyle.TextRule;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextFileReader;

import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StyleManager implements StyleProvider {
    /**
     * Replaced on every load and set to null when parsing fails; if loading throws before parsing,
     * the previous config is kept.
     */
    private StyleConfig styleConfig;

    /**
     * Throws from loadStyleFile when the path is empty or the file cannot be read.
     */
    StyleManager(Context context, String stylePath) {
        loadStyleFile(context, stylePath);
    }

    /**
     * Read failures throw instead of returning false; false means only that parsing produced no
     * config.
     */
    @Override
    public boolean loadStyle(Context context, String stylePath) {
        loadStyleFile(context, stylePath);
        if (styleConfig != null) {
            return true;
        }
        return false;
    }

    /**
     * 返回背景颜色
     */
    @Override
    public int getBackgroundColor() {
        // The default 0xFFFFFF has white RGB bits and a zero alpha byte.
        if (styleConfig != null) {
            return styleConfig.getBackgroundColor();
        }
        return 0xFFFFFF;
    }

    /**
     * 返回背景图片地址
     */
    @Override
    public String getBackgroundImage() {
        if (styleConfig != null) {
            return styleConfig.getBackgroundImage();
        }
        return "";
    }

    /**
     * 返回图标样式
     */
    @Override
    public IconStyleData getIconStyle(String rule) {
        // The navigation section supplies icon styles, and the rule string is passed unchanged to
        // each LineStyle getter.
        if (styleConfig == null) {
            return null;
        }
        LineStyle navigationStyle = styleConfig.getNavigationStyle();
        if (navigationStyle != null) {
            IconStyleData iconStyleData = new IconStyleData();
            iconStyleData.color = navigationStyle.getColor(rule);
            iconStyleData.width = navigationStyle.getWidth(rule);
            iconStyleData.height = navigationStyle.getHeight(rule);
            iconStyleData.iconName = navigationStyle.getImage(rule);
            return iconStyleData;
        }
        return null;
    }

    @Override
    public PolygonStyleData getPolygonStyle(String layerName, Feature feature) {
        // A null or empty name, or any name starting with "frame" such as "frame_2", gets the one
        // frame style and ignores the feature; all other layers use area rules.
        if (StringUtils.isEmpty(layerName) || layerName.startsWith("frame")) {
            return buildFrameStyle();
        }
        return buildPolygonStyle(feature);
    }

    @Override
    public MarkerStyleData getLabelStyle(String layerName, Feature feature) {
        // Only the exact name "areaText" uses text rules; every other layer name goes to facility
        // rules.
        if (StringUtils.isEqual("areaText", layerName)) {
            return buildAreaTextStyle(feature);
        } else {
            return buildFacilityStyle(feature);
        }
    }

    private PolygonStyleData buildPolygonStyle(Feature feature) {
        if (feature == null || styleConfig == null) {
            return null;
        }
        PolygonStyle polygonStyle = styleConfig.getAreaStyle();
        if (polygonStyle == null) {
            return null;
        }
        // Builds the rule key from the section's key list in order. Keys that are empty, or whose
        // property value is empty, are skipped. For keys ["type","subType"] with type "shop" and
        // no subType, values is ["shop"] and rule is "shop_".
        List<String> styleKeys = polygonStyle.getKeys();
        PolygonRule polygonRule = null;
        Map<String, Object> properties = feature.getProperties();
        if (properties != null && !properties.isEmpty()) {
            StringBuilder ruleBuilder = new StringBuilder();
            List<String> values = new ArrayList<>();
            for (String key : styleKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = feature.getStringProperty(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                values.add(value);
                ruleBuilder.append(value)
                        .append("_");
            }
            String rule = ruleBuilder.toString();
            polygonRule = polygonStyle.findRule(values, rule);
        } else {
            // A feature with no properties is looked up with null values and an empty rule.
            polygonRule = polygonStyle.findRule(null, "");
        }
        // No matching rule means no style, and null is returned rather than a default.
        if (polygonRule == null) {
            return null;
        }
        PolygonStyleData polygonStyleData = new PolygonStyleData();
        polygonStyleData.visible = polygonRule.isVisible();
        polygonStyleData.height = polygonRule.getHeight();
        polygonStyleData.fillColor = polygonRule.getFillColor();
        polygonStyleData.enableOutLine = polygonRule.isOutLineEnabled();
        polygonStyleData.outLineColor = polygonRule.getOutLineColor();
        polygonStyleData.outLineWidth = polygonRule.getOutLineWidth();
        return polygonStyleData;
    }

    private MarkerStyleData buildAreaTextStyle(Feature feature) {
        if (feature == null || styleConfig == null) {
            return null;
        }
        TextStyle textStyle = styleConfig.getAreaTextStyle();
        if (textStyle == null) {
            return null;
        }
        // Same key-building scheme as buildPolygonStyle, but over the areaText section's keys.
        List<String> styleKeys = textStyle.getKeys();
        TextRule textRule = null;
        Map<String, Object> properties = feature.getProperties();
        if (properties != null && !properties.isEmpty()) {
            StringBuilder ruleBuilder = new StringBuilder();
            List<String> values = new ArrayList<>();
            for (String key : styleKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = feature.getStringProperty(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                values.add(value);
                ruleBuilder.append(value)
                        .append("_");
            }
            String rule = ruleBuilder.toString();
            textRule = textStyle.findRule(values, rule);
        } else {
            textRule = textStyle.findRule(null, "");
        }
        if (textRule == null) {
            return null;
        }
        // The rule's type becomes source, and isRenderable later checks it against "local". The
        // local icon becomes url, so a local rule without one is not rendered.
        MarkerStyleData markerStyleData = new MarkerStyleData();
        markerStyleData.visible = textRule.isVisible();
        markerStyleData.textSize = textRule.getTextSize();
        markerStyleData.source = textRule.getType();
        markerStyleData.label = textRule.getBaseUrl();
        // The text field goes to displayType and the icon field to symbolType, replacing the
        // "display" and "logo" defaults.
        markerStyleData.displayType = textRule.getTextField();
        markerStyleData.symbolType = textRule.getIconField();
        markerStyleData.width = textRule.getIconWidth();
        markerStyleData.height = textRule.getIconHeight();
        markerStyleData.backgroundColor = textRule.getBackgroundColor();
        markerStyleData.textColor = textRule.getForegroundColor();
        markerStyleData.strokeEnabled = textRule.isOutLineEnabled();
        markerStyleData.strokeColor = textRule.getOutLineColor();
        markerStyleData.strokeWidth = textRule.getOutLineWidth();
        markerStyleData.url = textRule.getLocalIcon();
        markerStyleData.anchorX = textRule.getAnchorX();
        markerStyleData.anchorY = textRule.getAnchorY();
        return markerStyleData;
    }

    private MarkerStyleData buildFacilityStyle(Feature feature) {
        if (feature == null || styleConfig == null) {
            return null;
        }
        IconStyle iconStyle = styleConfig.getFacilityStyle();
        if (iconStyle == null) {
            return null;
        }
        // Same key-building scheme again, over the facility section's keys.
        List<String> styleKeys = iconStyle.getKeys();
        IconRule iconRule = null;
        Map<String, Object> properties = feature.getProperties();
        if (properties != null && !properties.isEmpty()) {
            StringBuilder ruleBuilder = new StringBuilder();
            List<String> values = new ArrayList<>();
            for (String key : styleKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = feature.getStringProperty(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                values.add(value);
                ruleBuilder.append(value)
                        .append("_");
            }
            String rule = ruleBuilder.toString();
            iconRule = iconStyle.findRule(values, rule);
        } else {
            iconRule = iconStyle.findRule(null, "");
        }
        if (iconRule == null) {
            return null;
        }
        // Only icon fields are copied. textSize, colours and stroke keep 0 and false, and
        // displayType keeps "display".
        MarkerStyleData markerStyleData = new MarkerStyleData();
        markerStyleData.visible = iconRule.isVisible();
        markerStyleData.source = iconRule.getType();
        markerStyleData.label = iconRule.getBaseUrl();
        markerStyleData.symbolType = iconRule.getIconField();
        markerStyleData.width = iconRule.getIconWidth();
        markerStyleData.height = iconRule.getIconHeight();
        markerStyleData.url = iconRule.getLocalIcon();
        markerStyleData.anchorX = iconRule.getAnchorX();
        markerStyleData.anchorY = iconRule.getAnchorY();
        return markerStyleData;
    }

    /**
     * Frame styling has no per-feature rules, so every frame feature gets identical values.
     */
    private PolygonStyleData buildFrameStyle() {
        if (styleConfig == null) {
            return null;
        }
        FillStyle frameStyle = styleConfig.getFrameStyle();
        if (frameStyle == null) {
            return null;
        }
        PolygonStyleData polygonStyleData = new PolygonStyleData();
        polygonStyleData.visible = frameStyle.isVisible();
        polygonStyleData.height = frameStyle.getHeight();
        polygonStyleData.fillColor = frameStyle.getFillColor();
        polygonStyleData.outLineColor = frameStyle.getOutLineColor();
        polygonStyleData.outLineWidth = frameStyle.getOutLineWidth();
        polygonStyleData.enableOutLine = frameStyle.isOutLineEnabled();
        return polygonStyleData;
    }

    /**
     * An empty path is rejected before any read. Any exception from the asset read triggers the
     * filesystem read. From that second read, a missing file becomes IllegalArgumentException and
     * an interrupted lock becomes RuntimeException.
     */
    private void loadStyleFile(Context context, String stylePath) {
        if (TextUtils.isEmpty(stylePath)) {
            throw new IllegalArgumentException("StyleManager : filePath not allow empty");
        }
        String styleIn = "";
        try {
            styleIn = TextFileReader.readAssetFile(context, stylePath);
        } catch (Exception e) {
            try {
                styleIn = TextFileReader.readFile(stylePath);
            } catch (FileNotFoundException ex) {
                throw new IllegalArgumentException("StyleManager : file not found");
            } catch (FileLockInterruptionException innerEx) {
                throw new RuntimeException("StyleManager : file can not read");
            }
        }
        // Null content is rejected here. An empty string passes, but parseStyle returns null for
        // it, which leaves styleConfig null.
        if (styleIn == null) {
            throw new IllegalArgumentException("StyleManager : file read failed");
        }
        styleConfig = StyleParser.parseStyle(styleIn);
    }

}
