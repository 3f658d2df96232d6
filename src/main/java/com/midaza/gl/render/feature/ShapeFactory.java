package com.midaza.gl.render.feature;

import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData;

import java.util.List;

/**
 * Creates the shapes of a FeatureLayer: one feature becomes a FeaturePolygon, a group of features
 * sharing a style a FeatureRenderer.
 */
public final class ShapeFactory {

    private ShapeFactory() {
    }

    public static BufferedShape create(FeatureLayer layer, StyleData.PolygonStyleData style, Feature feature) {
        return new FeaturePolygon(layer, style, feature);
    }

    public static BufferedShape create(FeatureLayer layer, StyleData.PolygonStyleData style, List<Feature> features) {
        return new FeatureRenderer(layer, style, features);
    }
}
