/*
 * Wraps an Edge as a path step whose start and end GraphNodes follow travel direction. When
 * reversed is true the two are swapped, while the geometry is left as stored. cost() returns the
 * geometry length. The label and index range are set only for the curve pieces that AStarRouter
 * builds.
 */
package com.midaza.route.astar;

import com.midaza.route.model.graph.Edge;

/**
 * 路线段落
 */
public class SegmentNode extends PathItem {

	private Edge route;
	private boolean reversed;

	private Integer startIndex;
	private Integer endIndex;
	private String label;

	public SegmentNode(Edge route, RoadGraph graph, boolean reversed) {
		this.route = route;
		if (!reversed) {
			this.start = new GraphNode(route.getStart(), graph);
			this.end = new GraphNode(route.getEnd(), graph);
		} else {
			this.start = new GraphNode(route.getEnd(), graph);
			this.end = new GraphNode(route.getStart(), graph);
		}
		this.reversed = reversed;
	}

	@Override
	public double cost() {
		return route.getGeometry().getLength();
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isReversed() {
		return reversed;
	}

	public void setEndIndex(Integer endIndex) {
		this.endIndex = endIndex;
	}

	public Edge getRoute() {
		return route;
	}

}
