package com.midaza.route.astar;

/**
 * Estimated remaining cost between two nodes.
 */
public interface HeuristicFunction {

    double estimate(GraphNode start, GraphNode end);
}
