/*
 * Estimates the remaining cost as the planar distance between the two nodes' points plus the
 * absolute difference of their levels.
 */
package com.midaza.route.astar;

/**
 * 直线距离映射
 */
public class EuclideanHeuristic implements HeuristicFunction {

	@Override
	public double estimate(GraphNode start, GraphNode end) {
		return Math.abs(end.getNode().getLevel() - start.getNode().getLevel())
				+ start.getNode().getPoint().distance(end.getNode().getPoint());
	}

}
