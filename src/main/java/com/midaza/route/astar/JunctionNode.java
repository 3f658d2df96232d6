package com.midaza.route.astar;

import com.midaza.route.model.graph.Feature2;

/**
 * 路口节点
 */
public class JunctionNode extends PathItem {

	private Feature2 lane;

	/**
	 * A link between two graph nodes. When reversed, start and end are swapped and so are the
	 * from and to ids of this node's lane, a copy of the given one.
	 */
	public JunctionNode(final Feature2 lane, RoadGraph network,
			boolean reversed) {
		this.lane = lane;
		if (!reversed) {
			this.start = new GraphNode(lane.getStartNode(), network);
			this.end = new GraphNode(lane.getEndNode(), network);
		} else {
			// The ids are swapped on this node's own copy of the lane; the shared lane stays as it is.
			this.lane = lane.copy();
			this.lane.setFromId(lane.getToId());
			this.lane.setToId(lane.getFromId());
			this.start = new GraphNode(lane.getEndNode(), network);
			this.end = new GraphNode(lane.getStartNode(), network);
		}
	}

	@Override
	public double cost() {
		return this.lane.getCost().doubleValue();
	}

	public Feature2 getLane() {
		return lane;
	}

}
