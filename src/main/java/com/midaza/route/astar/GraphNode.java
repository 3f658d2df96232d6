package com.midaza.route.astar;

import com.midaza.route.model.graph.Node;

import java.util.List;

/**
 * Search state of one network node. Instances of the same node are equal, so a fresh instance
 * finds the queued or closed one.
 */
public class GraphNode implements Comparable<GraphNode> {

    private final Node node;
    private final RoadGraph graph;
    private GraphNode parent;
    private double gCost;
    private double hCost;

    public GraphNode(Node node, RoadGraph graph) {
        this.node = node;
        this.graph = graph;
    }

    public Node getNode() {
        return node;
    }

    public GraphNode getParent() {
        return parent;
    }

    public void setParent(GraphNode parent) {
        this.parent = parent;
    }

    public double getGCost() {
        return gCost;
    }

    public void setGCost(double gCost) {
        this.gCost = gCost;
    }

    public double getHCost() {
        return hCost;
    }

    public void setHCost(double hCost) {
        this.hCost = hCost;
    }

    /**
     * The items leading out of this node, junction connectors included.
     */
    public List<PathItem> getAdjacent() {
        return graph.getRouteLegs(node, true);
    }

    /**
     * The cheapest item leading from this node to the target, or null.
     */
    public PathItem getItemTo(GraphNode target) {
        PathItem best = null;
        for (PathItem item : getAdjacent()) {
            if (item.getEnd().equals(target) && (best == null || item.cost() < best.cost())) {
                best = item;
            }
        }
        return best;
    }

    @Override
    public int compareTo(GraphNode o) {
        return Double.compare(gCost + hCost, o.gCost + o.hCost);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GraphNode)) {
            return false;
        }
        GraphNode that = (GraphNode) o;
        if (node == null || that.node == null || node.getId() == null) {
            return false;
        }
        return node.getId().equals(that.node.getId());
    }

    @Override
    public int hashCode() {
        return node == null || node.getId() == null ? System.identityHashCode(this) : node.getId().hashCode();
    }
}
