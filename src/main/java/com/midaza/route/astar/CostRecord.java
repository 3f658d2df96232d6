/*
 * Holds a cost together with its Edge and has no setters. equals and hashCode both use the two
 * fields and accept nulls, so two records are equal when their costs and routes are equal or both
 * null.
 */
package com.midaza.route.astar;

import com.midaza.route.model.graph.Edge;

public class CostRecord {
	private Double cost;
	private Edge route;

	public CostRecord(Double cost, Edge route) {
		super();
		this.cost = cost;
		this.route = route;
	}

	public Double getCost() {
		return cost;
	}

	public Edge getRoute() {
		return route;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CostRecord that = (CostRecord) o;

		if (cost != null ? !cost.equals(that.cost) : that.cost != null) {
			return false;
		}
		return route != null ? route.equals(that.route) : that.route == null;

	}

	@Override
	public int hashCode() {
		int result = cost != null ? cost.hashCode() : 0;
		result = 31 * result + (route != null ? route.hashCode() : 0);
		return result;
	}
}
