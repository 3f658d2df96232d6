/*
 * Prices each search step for A*. A segment costs its length plus a turn penalty over its own
 * vertices and over the joint with the previous segment. A junction costs a fixed amount chosen by
 * lane type and speed, and for type 1 also by whether the step before was a type 1 junction.
 */
package com.midaza.route.astar;

import com.midaza.route.model.graph.Feature2;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 适用于出行者，根据直行车道和交叉路口的限制
 */
public class TurnCostFunction implements CostFunction {

    /**
     * Collects the coordinates to score in travel order: the previous segment's second-to-last
     * vertex, then every vertex of this segment, so the turn at the joint is counted once.
     */
    private double turnCost(final SegmentNode prevNode, final SegmentNode node) {
        // 根据前一段末端与当前段的转角计算惩罚值
        List<Coordinate> travelCoords = new ArrayList<Coordinate>();

        if (prevNode != null) {
            LineString prevLine = (LineString) prevNode.getRoute().getGeometry();
            if (prevNode.isReversed()) {
                travelCoords.add(((LineString) prevLine.reverse()).getCoordinateN(prevLine.getNumPoints() - 2));
            } else {
                travelCoords.add(prevLine.getCoordinateN(prevLine.getNumPoints() - 2));
            }
        }

        if (node.isReversed()) {
            travelCoords.addAll(Arrays.asList(node.getRoute().getGeometry().reverse().getCoordinates()));
        } else {
            travelCoords.addAll(Arrays.asList(node.getRoute().getGeometry().getCoordinates()));
        }

        return this.angleSum(travelCoords);
    }

    /**
     * Adds 2*|turn between the travel directions| at each inner vertex. Example: (0,0)-(1,0)-(1,1)
     * adds 2*(PI/2) = PI and a U-turn adds 2*PI. Straight lines add 0, and fewer than 3 points
     * give 0.
     */
    private double angleSum(List<Coordinate> coordsList) {
        int size = coordsList.size();
        double sumAngle = 0d;
        if (size < 3) {
            return 0d;
        } else {
            for (int i = 0; i < coordsList.size() - 2; i++) {
                double x1 = coordsList.get(i).x;
                double y1 = coordsList.get(i).y;

                double x2 = coordsList.get(i + 1).x;
                double y2 = coordsList.get(i + 1).y;

                double x3 = coordsList.get(i + 2).x;
                double y3 = coordsList.get(i + 2).y;

                double theta1 = Math.atan2(y2 - y1, x2 - x1);
                double theta2 = Math.atan2(y3 - y2, x3 - x2);
                double turn = Math.abs(theta2 - theta1);
                // The smaller of the two ways round is used, so a jump across PI is not
                // overcounted. Example: headings of 170 and -170 degrees differ by 340, which
                // counts as 20.
                sumAngle += 2d * Math.min(turn, 2d * Math.PI - turn);

            }
        }
        return sumAngle;
    }

    @Override
    public double cost(final GraphNode prevNode, final PathItem node, double speed) {

        // This is the item that led into prevNode, found through its parent, and it stays null at
        // the start node.
        PathItem prevPathItem = null;
        if (prevNode.getParent() != null) {
            prevPathItem = prevNode.getParent().getItemTo(prevNode);
        }

        if (node instanceof SegmentNode) {
            // 线段的代价为长度加上转角惩罚
            double resultCost;
            if (prevPathItem != null && prevPathItem instanceof SegmentNode) {
                resultCost = node.cost() + this.turnCost((SegmentNode) prevPathItem, (SegmentNode) node);
            } else {
                resultCost = node.cost() + this.turnCost(null, (SegmentNode) node);
            }
            return resultCost;
        } else if (node instanceof JunctionNode) {
            int laneType = ((JunctionNode) node).getLane().getType();
            int base = 5;

            // 速度为0时，不允许走任何的线路
            if (speed == 0d) {
                // Blocked steps cost 10000. Above speed 13 only type 1 lanes are open, at a cost
                // of 60. At other nonzero speeds type 4 is blocked, and type 1 costs 30 after
                // another type 1 junction or 190 otherwise. All other lanes cost 60.
                return 10000d;
            }
            // 速度大于13时，只允许走类型为1的通道
            else if (speed > 13d) {
                if (laneType != 1) {
                    return 10000d;
                }
            }

            // 速度在正常范围内的处理
            else {
                if (laneType == 4) {
                    return 10000d;
                }
                if (laneType == 1) {
                    if (prevPathItem != null && prevPathItem instanceof JunctionNode) {
                        Feature2 laneNode = ((JunctionNode) prevPathItem).getLane();
                        int prevType = laneNode.getType();
                        // 上一段同为类型1的通道时，惩罚较小
                        if (prevType == 1) {
                            return base * 6d;
                        }
                    }
                    return base * 38d;
                }
            }
            return base * 12d;
        }
        // Items of any other kind cost nothing.
        return 0d;
    }
}
