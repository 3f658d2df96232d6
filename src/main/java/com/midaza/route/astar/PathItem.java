package com.midaza.route.astar;

/**
 * One step of a route between two graph nodes: a road segment or a floor transfer.
 */
public abstract class PathItem {

    protected GraphNode start;
    protected GraphNode end;

    public GraphNode getStart() {
        return start;
    }

    public GraphNode getEnd() {
        return end;
    }

    /**
     * The base cost of walking this item.
     */
    public abstract double cost();
}
