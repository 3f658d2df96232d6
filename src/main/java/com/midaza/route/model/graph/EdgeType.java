package com.midaza.route.model.graph;

/**
 * Direction kind of an edge.
 */
public enum EdgeType {
    TWOWAY,
    ONEWAY
}
