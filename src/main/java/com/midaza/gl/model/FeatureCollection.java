/*
 * Keeps features in insertion order in a list that callers can reach directly. The static builders
 * make new collections whose lists are their own, but they add the same Feature objects, so a
 * change to a feature shows in every collection that holds it.
 */
package com.midaza.gl.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of features.
 */
public class FeatureCollection {

    /**
     * getFeatures returns this list itself, so changes made through it change the collection.
     */
    private final ArrayList<Feature> features = new ArrayList<>();

    public FeatureCollection() {
    }

    /**
     * A copy with its own list; null gives an empty collection.
     */
    public static FeatureCollection fromFeatureCollection(FeatureCollection collection) {
        FeatureCollection copy = new FeatureCollection();
        if (collection != null) {
            // addAll copies references, so the copy shares its Feature objects with the source.
            copy.addFeatures(collection.getFeatures());
        }
        return copy;
    }

    /**
     * The features of all collections in order; null collections are skipped.
     */
    public static FeatureCollection fromMultiFeatureCollection(FeatureCollection... collections) {
        FeatureCollection merged = new FeatureCollection();
        if (collections != null) {
            for (FeatureCollection collection : collections) {
                if (collection != null) {
                    // Duplicates are kept; a feature in two collections appears twice.
                    merged.addFeatures(collection.getFeatures());
                }
            }
        }
        return merged;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public void addFeature(Feature feature) {
        features.add(feature);
    }

    public void addFeatures(List<Feature> list) {
        // A null list throws NullPointerException from addAll.
        features.addAll(list);
    }

    /**
     * Removes every feature with that id.
     */
    public void removeFeature(String id) {
        for (Iterator<Feature> iterator = features.iterator(); iterator.hasNext(); ) {
            Feature feature = iterator.next();
            // A null id removes the features that have no "id" property.
            if (id == null ? feature.getId() == null : id.equals(feature.getId())) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // loop runs.
                iterator.remove();
            }
        }
    }

    public void clearAllFeature() {
        features.clear();
    }
}
