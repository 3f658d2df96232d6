package com.midaza.route.astar;

import com.midaza.route.model.graph.Feature2;

/**
 * 路口节点
 */
public class JunctionNode extends PathItem {

	private Feature2 lane;

	/**
	 * A link between two graph nodes. When reversed, start and end are swapped and so are the
	 * lane's from and to ids.
	 */
	public JunctionNode(final Feature2 lane, RoadGraph network,
			boolean reversed) {
		this.lane = lane;
		if (!reversed) {
			this.start = new GraphNode(lane.getStartNode(), network);
			this.end = new GraphNode(lane.getEndNode(), network);
		} else {
			// This changes the shared lane itself, so each reversed construction flips its ids
			// again.
			String tmp = lane.getFromId();
			lane.setFromId(lane.getToId());
			lane.setToId(tmp);
			this.start = new GraphNode(lane.getEndNode(), network);
			this.end = new GraphNode(lane.getStartNode(), network);
		}
	}

	@Override
	public double cost() {
		// The fractional part of the lane cost is dropped.
		return this.lane.getCost().intValue();
	}

	public Feature2 getLane() {
		return lane;
	}

}
