package com.midaza.route.model.graph;

/**
 * An attribute filed under a network node. With a reference it is a floor transfer (lift,
 * stairs, escalator) from its start node on this floor to its end node on the other floor.
 */
public class Feature2 {

    private Node node;
    private Object reference;
    private Node startNode;
    private Node endNode;
    private String fromId;
    private String toId;
    private int type;
    private Double cost = 0d;

    /**
     * A new feature with the same fields.
     */
    public Feature2 copy() {
        Feature2 copy = new Feature2();
        copy.node = node;
        copy.reference = reference;
        copy.startNode = startNode;
        copy.endNode = endNode;
        copy.fromId = fromId;
        copy.toId = toId;
        copy.type = type;
        copy.cost = cost;
        return copy;
    }

    /**
     * The node this feature is filed under.
     */
    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Object getReference() {
        return reference;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }

    public Node getStartNode() {
        return startNode;
    }

    public void setStartNode(Node startNode) {
        this.startNode = startNode;
    }

    public Node getEndNode() {
        return endNode;
    }

    public void setEndNode(Node endNode) {
        this.endNode = endNode;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    /**
     * 1 lift, 2 stairs, 3 escalator, 4 barred.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost == null ? 0d : cost;
    }
}
