/*
 * Builds one label per feature of the merged collections whose label style passes the layer's
 * filters, keeps those labels ordered by LabelManager.priorityComparator, and draws them with a
 * textured shader whose fragment stage scales the texture alpha by an opacity uniform. updateLevel
 * and setLabelText change labels by releasing the old one, appending a rebuilt one and re-sorting,
 * so the list order holds after every change. draw gives the same shader to each label before
 * calling its update, and release frees every label and then deletes the shader program.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.label.LabelManager;
import com.midaza.gl.render.feature.FeatureLabel;
import com.midaza.gl.label.sprite.TextSpriteLoader;
import com.midaza.gl.shader.TextureShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelLayer extends BaseLayer {
    private final TextSpriteLoader spriteLoader;
    /**
     * Holds labels in priority order; every add is followed by a sort so the order holds.
     */
    private List<FeatureLabel> labels = new ArrayList<>();
    private FeatureCollection collection;
    private TextureShader program;

    public LabelLayer(GLMapContext map, IBitmapLoader loader, String name, FeatureCollection... collections) {
        super(map, name);
        this.collection = FeatureCollection.fromMultiFeatureCollection(collections);
        this.spriteLoader = new TextSpriteLoader(map.getContext(), loader);

        for (Feature feature : collection.getFeatures()) {
            FeatureLabel featureLabel;
            // Returns null when no label style applies to this layer name and feature, and the
            // feature then gets no label.
            StyleData.MarkerStyleData markerStyle = map.getStyleManager().getLabelStyle(this.name, feature);
            if (markerStyle == null) {
                continue;
            }

            // The "areaText" layer needs only non-empty display text. Other layers need a
            // renderable style and, unless the style's source is LOCAL, a non-empty symbol type
            // property.
            if (name.equals("areaText")) {
                String labelText = feature.getStringProperty(markerStyle.displayType);
                if (StringUtils.isEmpty(labelText)) {
                    continue;
                }

                featureLabel = new FeatureLabel(this, markerStyle, feature);
                labels.add(featureLabel);
            } else {
                if (!markerStyle.isRenderable()) {
                    continue;
                }

                if (StringUtils.isEqual(markerStyle.source, StyleProvider.DataSource.LOCAL.toString())) {
                    featureLabel = new FeatureLabel(this, markerStyle, feature);
                    labels.add(featureLabel);
                } else {
                    String styleType = feature.getStringProperty(markerStyle.symbolType);
                    if (StringUtils.isEmpty(styleType)) {
                        continue;
                    }

                    featureLabel = new FeatureLabel(this, markerStyle, feature);
                    labels.add(featureLabel);
                }
            }
        }

        // Sorted once after all labels exist rather than on each add.
        Collections.sort(labels, LabelManager.priorityComparator);

        String vs = "uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "attribute vec2 a_Position;\n" +
                "attribute vec2 a_TextureCoordinates;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void main()\n" +
                "{\n" +
                "    v_TextureCoordinates = a_TextureCoordinates;\n" +
                "    gl_Position = projectionMatrix * viewMatrix * modelMatrix * vec4(a_Position,0,1);\n" +
                "}";

        // Texture RGB passes through and only alpha is scaled, e.g. texture alpha 0.8 with
        // u_Opacity 0.5 gives 0.4.
        String fs = "precision mediump float;\n" +
                "uniform sampler2D u_TextureUnit;\n" +
                "uniform float u_Opacity;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 textureColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n" +
                "    float textureOpacity = textureColor.w;\n" +
                "    gl_FragColor = vec4(textureColor.x,textureColor.y,textureColor.z,textureOpacity * u_Opacity);\n" +
                "}";
        program = new TextureShader(vs, fs);
    }

    /**
     * Linear scan returning the first label whose feature id matches; null for an empty id or no
     * match.
     */
    public FeatureLabel findLabel(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        for (FeatureLabel label : labels) {
            Feature feature = label.getFeature();

            if (feature == null) {
                continue;
            }

            if (StringUtils.isEqual(feature.getId(), id)) {
                return label;
            }
        }

        return null;
    }

    /**
     * Returns true whenever the list is non-empty, even if no label needed a rebuild. The new size
     * is written into the textSize of the style object returned by getLabelStyle.
     */
    public boolean updateLevel(int level) {
        List<FeatureLabel> labels = getLabels();

        if (labels == null || labels.isEmpty()) {
            return false;
        }

        // iterate over a copy, the label list is changed inside the loop
        for (FeatureLabel label : new ArrayList<>(labels)) {
            Feature feature = label.getFeature();

            if (feature == null) {
                continue;
            }

            StyleData.MarkerStyleData markerStyle = map.getStyleManager().getLabelStyle(name, feature);
            // A label already at this size is left alone, so a repeated call with the same level
            // rebuilds nothing.
            if (markerStyle == null || !markerStyle.visible || markerStyle.textSize == level) {
                continue;
            }

            markerStyle.textSize = level;
            this.labels.remove(label);
            label.release();
            // The replacement is appended at the end, so the sort on the next line is needed to
            // restore priority order.
            this.labels.add(new FeatureLabel(this, markerStyle, feature, true));
            Collections.sort(this.labels, LabelManager.priorityComparator);

        }

        return true;
    }

    /**
     * Returns false for an unknown id, a missing feature, an absent or invisible style, or
     * unchanged text. Otherwise it stores the text on the feature and swaps in a rebuilt label.
     */
    public boolean setLabelText(String id, String labelText) {
        FeatureLabel label = findLabel(id);

        if (label == null) {
            return false;
        }

        Feature feature = label.getFeature();

        if (feature == null) {
            return false;
        }

        StyleData.MarkerStyleData markerStyle = map.getStyleManager().getLabelStyle(name, feature);
        if (markerStyle == null || !markerStyle.visible) {
            return false;
        }

        String oldLabelText = feature.getStringProperty(markerStyle.displayType);
        if (StringUtils.isEqual(oldLabelText, labelText)) {
            return false;
        }

        // The feature's properties are changed in place before the replacement label is built from
        // that same feature.
        feature.getProperties().put(markerStyle.displayType, labelText);
        labels.remove(label);
        label.release();

        labels.add(new FeatureLabel(this, markerStyle, feature, true));
        Collections.sort(labels, LabelManager.priorityComparator);

        return true;
    }

    @Override
    protected void draw(GLMapContext map) {
        if (map.getCamera().getDistanceSquared() > 110 && !name.equals("areaText")) {
            // above this camera value only the area text layer is drawn
            return;
        }

        // With depth testing off, label quads are not hidden by geometry already in the depth
        // buffer.
        map.disableDepthTest();

        program.useProgram();

        // Labels are updated in priority order, each given the shared shader first.
        for (FeatureLabel label : labels) {
            label.setRenderer(program);
            label.update(map);
        }
    }

    @Override
    public void release() {
        // Labels are released before the shader program they render with is deleted.
        super.release();
        for (FeatureLabel label : labels) {
            label.release();
        }
        program.deleteProgram();
    }

    public TextSpriteLoader getSpriteLoader() {
        return spriteLoader;
    }

    /**
     * Returns the live list rather than a copy, which is why updateLevel iterates over a copy
     * while it edits this list.
     */
    public List<FeatureLabel> getLabels() {
        return labels;
    }
}
