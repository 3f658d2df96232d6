package com.midaza.route.astar;

/**
 * Cost of taking an item from a node already reached.
 */
public interface CostFunction {

    double cost(GraphNode prevNode, PathItem node, double speed);
}
