package com.midaza.route.model.graph;

import com.vividsolutions.jts.geom.Point;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A vertex of the road network on one floor. Every new node gets an id of its own, which the
 * network reader replaces with the id from the data; nodes made while routing keep theirs.
 */
public class Node {

    private static final AtomicLong ID_COUNTER = new AtomicLong(0);

    private String id;
    private String name;
    private String layer;
    private int level;
    private int rank;
    private Point point;

    public Node() {
        this.id = "node-" + ID_COUNTER.incrementAndGet();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The floor id of the node.
     */
    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    /**
     * The floor number of the node.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
