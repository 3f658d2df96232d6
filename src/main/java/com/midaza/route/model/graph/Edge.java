package com.midaza.route.model.graph;

import com.vividsolutions.jts.geom.Geometry;

/**
 * A piece of road between two nodes on one floor. Edges are compared by identity.
 */
public class Edge {

    private Geometry geometry;
    private Node start;
    private Node end;
    private String type = "";
    private String name;
    private String roadClass;
    private String layer;
    private String floorId;
    private String linkId;
    private int category;
    private double cost;
    private double speed;
    private String label;
    private boolean oneWay;

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Node getStart() {
        return start;
    }

    public void setStart(Node start) {
        this.start = start;
    }

    public Node getEnd() {
        return end;
    }

    public void setEnd(Node end) {
        this.end = end;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setType(EdgeType type) {
        this.type = type.name();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoadClass() {
        return roadClass;
    }

    public void setRoadClass(String roadClass) {
        this.roadClass = roadClass;
    }

    /**
     * The floor id the edge lies on.
     */
    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    /**
     * The floor id given to route features; the layer when none was set.
     */
    public String getFloorId() {
        return floorId != null ? floorId : layer;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * 10 marks an end connector, dropped when it is the first or last item of a route.
     */
    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    /**
     * Takes every attribute of the given edge except its geometry and its end nodes.
     */
    public void copyAttributes(Edge from) {
        this.type = from.type;
        this.name = from.name;
        this.roadClass = from.roadClass;
        this.layer = from.layer;
        this.floorId = from.floorId;
        this.linkId = from.linkId;
        this.category = from.category;
        this.cost = from.cost;
        this.speed = from.speed;
        this.label = from.label;
        this.oneWay = from.oneWay;
    }
}
