/*
 * Finds a route between two points on a RoadGraph with A* search and then reshapes the result into
 * a list of path items for display. findRoute attaches both points to the graph, either as
 * junctions or as nodes snapped onto an edge. It runs the search with the injected CostFunction
 * and HeuristicFunction and backtracks parent links into segments and junctions. The raw path then
 * goes, in order, through end trimming, splitting into two-point pieces, merging of nearly
 * collinear neighbours, smoothing of short middle pieces and, on request, curve resampling near
 * corners. Most helpers rewrite Edge geometries in place, and every new SegmentNode is built
 * against the shared network field.
 */
package com.midaza.route.astar;

import android.util.Log;

import com.midaza.route.GeoFactories;
import com.midaza.route.ListUtil;
import com.midaza.routing.geometry.GeometryUtils;
import com.midaza.route.model.Location;
import com.midaza.route.model.graph.Edge;
import com.midaza.route.model.graph.Node;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

public class AStarRouter {
    private final CostFunction costFunction;

    private final HeuristicFunction heuristic;
    /**
     * Mutable graph shared by every search and by each SegmentNode this class builds; findRoute
     * clears it before adding its own start and end nodes.
     */
    private RoadGraph network;
    /**
     * Log tag for the debug message written at the end of findRoute.
     */
    public static final String TAG = "AStarRouter";

    public AStarRouter(CostFunction costFunction, HeuristicFunction heuristic, RoadGraph network) {
        this.costFunction = costFunction;
        this.heuristic = heuristic;
        this.network = network;
    }

    /**
     * 计算该边的斜率
     *
     * @param line
     * @return
     */
    private double slope(LineString line) {
        // Uses only the first and last point, so inner vertices are ignored. Under Java double
        // division a vertical line gives positive or negative infinity, and a zero-length line
        // gives NaN.
        double p1x = line.getStartPoint().getX();
        double p1y = line.getStartPoint().getY();
        double p2x = line.getEndPoint().getX();
        double p2y = line.getEndPoint().getY();

        return (p2y - p1y) / (p2x - p1x);
    }

    /**
     * Builds a segment for travel from n1 to n2 along one lane that holds both. The lane is split
     * at n1, then the first piece is split at n2. An empty result means n2 is not on that piece,
     * so the second piece is split instead. Returns null when no piece has both ends within 1E-2
     * of the two nodes.
     */
    private SegmentNode connectDirect(final Node n1, final Node n2, final Edge lane) {
        Point nearestStart = n1.getPoint();
        Point nearestEnd = n2.getPoint();

        List<Geometry> firstSplit = GeometryUtils.splitLines(lane.getGeometry(), nearestStart);
        LineString splitLine = null;
        List<Geometry> secondSplit = GeometryUtils.splitLines(firstSplit.get(0), nearestEnd);
        if (secondSplit.isEmpty()) {
            secondSplit = GeometryUtils.splitLines(firstSplit.get(1), nearestEnd);
        }
        // 找到两个分段中，端点相符的一条线
        for (Geometry candidate : secondSplit) {
            // 判断是否和真实路线方向一致，不一致需要调整线方向
            if (((LineString) candidate).getStartPoint().distance(nearestStart) < 1E-2
                    && ((LineString) candidate).getEndPoint().distance(nearestEnd) < 1E-2) {
                // A piece running from n1 to n2 is taken as it is, and one running from n2 to n1
                // is reversed so the geometry follows travel direction. If several pieces match,
                // the last one wins.
                splitLine = (LineString) candidate;
            } else if (((LineString) candidate).getEndPoint().distance(nearestStart) < 1E-2
                    && ((LineString) candidate).getStartPoint().distance(nearestEnd) < 1E-2) {
                splitLine = (LineString) (((LineString) candidate).reverse());
            }
        }
        if (splitLine == null) {
            return null;
        }
        // 复制边，并将端点的置为新分割端点
        Edge newEdge = network.copyEdge(n1, n2, lane, splitLine);
        // The geometry was oriented from n1 to n2 above, so the segment is not marked reversed.
        return new SegmentNode(newEdge, network, false);
    }

    /**
     * 把两个段组合成一个段
     *
     * @param c1
     * @param c2
     * @return
     */
    private SegmentNode mergeSegments(SegmentNode c1, SegmentNode c2) {
        // The joined Edge copies c1's attributes, road class, type and name; c2's attributes are
        // dropped. Both geometries are cloned, so the originals stay untouched.
        String roadClass = c1.getRoute().getRoadClass();
        String type = c1.getRoute().getType();
        String name = c1.getRoute().getName();

        LineString route1 = (LineString) c1.getRoute().getGeometry().clone();
        LineString route2 = (LineString) c2.getRoute().getGeometry().clone();
        // When only one of the two is reversed, c2's geometry is flipped so that both run the same
        // way before joining.
        if (c1.isReversed() != c2.isReversed()) {
            route2 = (LineString) route2.reverse();
        }

        // The joined segment keeps c1's reversed flag, which also decides which ends makeJoinLine
        // connects.
        LineString newRoute = makeJoinLine(route1, route2, c1.isReversed());
        Edge joint = new Edge();
        joint.copyAttributes(c1.getRoute());
        joint.setRoadClass(roadClass);
        joint.setType(type);
        joint.setName(name);
        joint.setGeometry(newRoute);

        return new SegmentNode(joint, network, c1.isReversed());
    }

    /**
     * 把两条相同方向的线合并成一条
     *
     * @param route1
     * @param route2
     * @return
     */
    private LineString makeJoinLine(LineString route1, LineString route2, boolean reversed) {
        // Keeps only the two outer endpoints, so a shared middle vertex is dropped. Example:
        // route1 (0,0)-(5,0) and route2 (5,0)-(9,0), not reversed, give (0,0)-(9,0); when
        // reversed, the line runs from route2's start to route1's end instead.
        LineString newRoute = null;
        if (!reversed) {
            newRoute = GeoFactories.getGeometryFactory().createLineString(new CoordinateArraySequence(
                    new Coordinate[] { route1.getStartPoint().getCoordinate(),
                            route2.getEndPoint().getCoordinate() }));
        } else {
            newRoute = GeoFactories.getGeometryFactory().createLineString(new CoordinateArraySequence(
                    new Coordinate[] { route2.getStartPoint().getCoordinate(),
                            route1.getEndPoint().getCoordinate() }));
        }
        return newRoute;
    }

    /**
     * 把原有点沿theta方向偏移distance
     *
     * @param startPoint
     * @param theta
     * @param distance
     * @return
     */
    private Point offsetPoint(Point startPoint, double theta, double distance) {
        // theta is in radians counterclockwise from the +x axis, as headingOf returns it. Example:
        // (10,0) with theta PI and distance 2 gives (8,0), up to rounding.
        double x = startPoint.getX() + distance * Math.cos(theta);
        double y = startPoint.getY() + distance * Math.sin(theta);

        return GeoFactories.getGeometryFactory().createPoint(new Coordinate(x, y));
    }

    /**
     * Replaces the corner at line1's end with a quadratic Bezier curve from line1's start to
     * midLine2's end, with line1's end as the control point; midLine2's start is never read.
     * Returns iterations straight pieces, or a single straight piece from start to end when
     * iterations is 1 or less.
     */
    private List<LineString> interpolateCurve(LineString line1, LineString midLine2, int iterations) {
        double x1 = line1.getStartPoint().getX();
        double y1 = line1.getStartPoint().getY();

        double x2 = line1.getEndPoint().getX();
        double y2 = line1.getEndPoint().getY();

        double x3 = midLine2.getEndPoint().getX();
        double y3 = midLine2.getEndPoint().getY();

        // use the "de Casteljau's algorithm to generate the curve"
        List<Point> controlPointList = new ArrayList<Point>();
        controlPointList.add(line1.getStartPoint());
        for (int i = 1; i < iterations; i++) {
            // With u = 1 - t, the expression expands to u*u*P1 + 2*u*t*P2 + t*t*P3. Example:
            // iterations 2 with P1 (0,0), P2 (5,0) and P3 (5,5) gives one inner point at t = 0.5,
            // namely (3.75, 1.25).
            double u = (iterations - i) * 1.0 / iterations * 1.0;
            double t = 1.0 * i / iterations * 1.0;
            double mx = u * (u * x1 + t * x2) + t * (u * x2 + t * x3);
            double my = u * (u * y1 + t * y2) + t * (u * y2 + t * y3);
            Point newPoint = GeoFactories.getGeometryFactory().createPoint(new Coordinate(mx, my));
            controlPointList.add(newPoint);
        }
        controlPointList.add(midLine2.getEndPoint());

        List<LineString> segment = new ArrayList<LineString>();
        // Consecutive points are joined pairwise, so iterations + 1 points yield iterations
        // segments.
        for (int i = 0; i < controlPointList.size() - 1; i++) {
            segment.add(GeoFactories.getGeometryFactory().createLineString(
                    new Coordinate[] { controlPointList.get(i).getCoordinate(),
                            controlPointList.get(i + 1).getCoordinate() }));
        }

        return segment;
    }

    /**
     * Joins adjacent SegmentNodes that canMerge accepts and leaves JunctionNodes in place,
     * repeating until hasMergeable finds no pair. Example: collinear pieces A-B, B-C and C-D of
     * the same type become A-C and C-D after one pass, then A-D after the next; the third call
     * returns early because fewer than two items remain.
     */
    private List<PathItem> mergeConsecutive(List<PathItem> path) {
        int size = path.size();
        if (size < 2) {
            return path;
        }

        if (!hasMergeable(path)) {
            return path;
        }

        List<PathItem> raw = new ArrayList<PathItem>();

        // The second item of a merged pair is removed from the input list, so the next index
        // already points past it. The bound re-reads path.size() because the list shrinks during
        // the pass.
        for (int i = 0; i < size && i < path.size(); i++) {
            PathItem segmentNode1 = path.get(i);

            // path的最后一段直接添加
            if (i == path.size() - 1) {
                raw.add(segmentNode1);
                break;
            }

            // path的中间段，当前段不是JunctionNode，下一段也不是，且能合并时
            if (segmentNode1 instanceof JunctionNode) {
                raw.add(segmentNode1);
                continue;
            }
            PathItem segmentNode2 = path.get(i + 1);
            if (segmentNode2 instanceof JunctionNode) {
                raw.add(segmentNode1);
                continue;
            }

            if (canMerge((SegmentNode) segmentNode1, (SegmentNode) segmentNode2)) {

                PathItem merged = mergeSegments((SegmentNode) segmentNode1, (SegmentNode) segmentNode2);
                raw.add(merged);
                path.remove(segmentNode2);
            } else {
                raw.add(segmentNode1);
            }

        }
        // Recursing on the new list lets a freshly merged segment join its next neighbour in the
        // following pass.
        return mergeConsecutive(raw);

    }

    /**
     * 平滑Path中path.get(i)与前一段和后一段的关系
     *
     * @param path
     * @return
     */
    private List<PathItem> smoothAround(List<PathItem> path, int i) {
        // Expects SegmentNodes at i-1, i and i+1, which removeSpikes checks before calling. Only
        // the start and end of the neighbouring lines are read. The Edge objects held by all three
        // segments get new geometries in place.
        SegmentNode midSeg = (SegmentNode) (path.get(i));
        SegmentNode preSeg = (SegmentNode) (path.get(i - 1));
        SegmentNode postSeg = (SegmentNode) (path.get(i + 1));

        LineString preLine = (LineString) preSeg.getRoute().getGeometry();
        LineString postLine = (LineString) postSeg.getRoute().getGeometry();

        Point middleStartPoint = preLine.getEndPoint();
        // The heading of the reversed previous line points back toward its start, so the new point
        // lies 2 units before the corner. Example: pre (0,0)-(10,0) and post (10,1)-(20,1) give
        // points (8,0) and (12,1), and the middle becomes (8,0)-(12,1).
        double theta = headingOf((LineString) preLine.reverse());

        Point newStartPoint = this.offsetPoint(middleStartPoint, theta, 2);
        Point newEndPoint = this.offsetPoint(postLine.getStartPoint(), headingOf(postLine), 2);

        // 前一段和中间段组合成新的前一段和中间段
        LineString newPreLine = GeoFactories.getGeometryFactory()
                .createLineString(new Coordinate[] { preLine.getStartPoint().getCoordinate(),
                        newStartPoint.getCoordinate() });
        LineString newMidLine = GeoFactories.getGeometryFactory().createLineString(
                new Coordinate[] { newStartPoint.getCoordinate(), newEndPoint.getCoordinate() });

        LineString newPostLine = GeoFactories.getGeometryFactory().createLineString(
                new Coordinate[] { newEndPoint.getCoordinate(), postLine.getEndPoint().getCoordinate() });

        preSeg.getRoute().setGeometry(newPreLine);
        midSeg.getRoute().setGeometry(newMidLine);
        postSeg.getRoute().setGeometry(newPostLine);

        path.set(i - 1, preSeg);
        path.set(i, midSeg);
        path.set(i + 1, postSeg);
        return path;
    }

    /**
     * Rebuilds the path so that each corner between consecutive SegmentNodes becomes a curve of
     * perSegmentLevel pieces. It works on a stack with the path's first item on top. Each round
     * pops a previous and a middle item and emits all of the previous item up to the curve. It
     * then pushes the unused rest of the middle item back, to serve as the previous item in the
     * next round. Items next to a JunctionNode are copied through unchanged.
     */
    private List<PathItem> resampleSegments(List<PathItem> rawPath, int perSegmentLevel, int nearPointBuffer) {
        List<PathItem> adjust = new ArrayList<PathItem>();
        // 在两段相邻线段的连接处各截取nearPointBuffer长度，用曲线插值细分为perSegmentLevel段
        reverseBackward(rawPath);
        Stack<PathItem> pathStack = new Stack<PathItem>();
        for (int i = rawPath.size() - 1; i > -1; i--) {
            pathStack.push(rawPath.get(i));
        }

        // Each round needs two items; a lone leftover is handled after the loop.
        while (pathStack.size() > 1) {
            PathItem segmentNode1 = pathStack.pop();
            PathItem segmentNode2 = pathStack.pop();

            // 当第一段是JunctionNode，或者第二段是JunctionNode，或者第三段是JunctionNode
            if (segmentNode1 instanceof JunctionNode || segmentNode2 instanceof JunctionNode
                    || (pathStack.size() > 0 && pathStack.peek() instanceof JunctionNode)) {
                // Both items are emitted as they are and nothing is pushed back, so the next round
                // starts with the item after them.
                adjust.add(segmentNode1);
                adjust.add(segmentNode2);
            }
            // 前中三段都不是JunctionNode的情况
            else {

                SegmentNode prev = (SegmentNode) segmentNode1;
                SegmentNode mid = (SegmentNode) segmentNode2;

                LineString line1 = (LineString) (prev.getRoute().getGeometry());
                LineString midline2 = (LineString) (mid.getRoute().getGeometry());

                String label = prev.getRoute().getName();
                String type = prev.getRoute().getType();

                double len1 = line1.getLength();
                double len2 = midline2.getLength();

                // When the previous line is no longer than nearPointBuffer, it serves whole as the
                // first leg of the curve and nothing is emitted for it first.
                double targetLength = nearPointBuffer;
                // 如果前一段小于截取长度
                if (len1 <= targetLength) {

                } else {
                    // Cuts the previous line nearPointBuffer before its end. The part before the
                    // cut is emitted as a plain segment, and the last nearPointBuffer units become
                    // line1, the first leg of the curve. Example: a 20-unit line with buffer 5
                    // emits 15 units and keeps 5.
                    Point middleStartPoint = line1.getEndPoint();
                    double theta = headingOf((LineString) line1.reverse());
                    Point newEndPoint = this.offsetPoint(middleStartPoint, theta, targetLength);
                    // 前一段插值点之后的部分
                    LineString embedBegin = GeoFactories.getGeometryFactory().createLineString(
                            new Coordinate[] { newEndPoint.getCoordinate(), line1.getEndPoint().getCoordinate() });

                    // 把前一段截取点之前的线段添加至结果中
                    LineString embedSeg = GeoFactories.getGeometryFactory().createLineString(
                            new Coordinate[] { line1.getStartPoint().getCoordinate(), newEndPoint.getCoordinate() });
                    Edge embedEdge = new Edge();
                    embedEdge.setName(label);
                    embedEdge.setType(type);
                    embedEdge.setGeometry(embedSeg);
                    // This plain piece gets no label or index range, unlike the curve pieces.
                    SegmentNode embedSegmentNode = new SegmentNode(embedEdge, network, false);
                    adjust.add(embedSegmentNode);
                    // 前一段变为插值点之后的部分
                    line1 = embedBegin;
                }

                // 如果线段两端都与路口临近
                if (len2 <= nearPointBuffer * 2) {
                    // A middle line no longer than twice the buffer has no room for a straight
                    // part between two curves. The curve therefore ends at its midpoint, and the
                    // second half is pushed back to start the next corner. Example: buffer 5 and
                    // an 8-unit middle line curve up to 4 units in and push the other 4.
                    Point startPoint = midline2.getStartPoint();
                    Point endPoint = midline2.getEndPoint();

                    double midPointX = (startPoint.getX() + endPoint.getX()) / 2d;
                    double midPointY = (startPoint.getY() + endPoint.getY()) / 2d;
                    LineString midSegment = GeoFactories.getGeometryFactory().createLineString(new Coordinate[] {
                            startPoint.getCoordinate(), new Coordinate(midPointX, midPointY) });

                    // 进行分割处理，然后先把处理后的内部点添加上
                    Integer startIndex = countSegments(adjust);
                    List<LineString> divideLines = this.interpolateCurve(line1, midSegment, perSegmentLevel);
                    adjust.addAll(this.buildSegments(divideLines, label, type, startIndex));

                    // 把除了中点的后半段处理，添加到原始队列中供下一轮调整
                    LineString embedSeg = GeoFactories.getGeometryFactory().createLineString(
                            new Coordinate[] { new Coordinate(midPointX, midPointY),
                                    midline2.getEndPoint().getCoordinate() });

                    Edge embedEdge = new Edge();
                    embedEdge.setType(type);
                    embedEdge.setName(label);
                    embedEdge.setGeometry(embedSeg);
                    SegmentNode embedSegmentNode = new SegmentNode(embedEdge, network, false);
                    // The pushed half carries the previous segment's name and type, and it becomes
                    // the previous item in the next round.
                    pathStack.push(embedSegmentNode);
                } else {
                    // 前中半段处理
                    Point middleStartPoint = midline2.getStartPoint();
                    double theta = headingOf(midline2);
                    Point newEndPoint = this.offsetPoint(middleStartPoint, theta, targetLength);

                    // 对中段与第一段进行分割
                    LineString newMidLine = GeoFactories.getGeometryFactory()
                            .createLineString(new Coordinate[] { midline2.getStartPoint().getCoordinate(),
                                    newEndPoint.getCoordinate() });

                    Integer i = countSegments(adjust);
                    adjust.addAll(this.buildSegments(interpolateCurve(line1, newMidLine, perSegmentLevel),
                                    label, type, i));

                    LineString embedSeg = GeoFactories.getGeometryFactory().createLineString(
                            new Coordinate[] { newEndPoint.getCoordinate(),
                                    midline2.getEndPoint().getCoordinate() });

                    Edge embedEdge = new Edge();
                    embedEdge.setType(type);
                    embedEdge.setName(label);
                    embedEdge.setGeometry(embedSeg);
                    SegmentNode embedSegmentNode = new SegmentNode(embedEdge, network, false);
                    pathStack.push(embedSegmentNode);
                }

            }
        }

        // 如果路径中只有一段线，不会落入上面的计算循环中
        if (pathStack.size() == 1) {
            adjust.add(pathStack.pop());
        }
        return adjust;
    }

    /**
     * Wraps curve pieces as SegmentNodes tagged start, in or end by position, all sharing the
     * index range from startIndex to startIndex + lines.size() - 1. Example: 4 pieces from
     * startIndex 6 get the labels start, in, in, end and the range 6 to 9. A single piece is
     * labelled start.
     */
    private List<SegmentNode> buildSegments(List<LineString> lines, String label, String type, Integer startIndex) {
        List<SegmentNode> segments = new ArrayList<SegmentNode>();
        for (int i = 0; i < lines.size(); i++) {
            Edge edge = new Edge();
            edge.setName(label);
            edge.setType(type);
            edge.setGeometry(lines.get(i));
            SegmentNode node = new SegmentNode(edge, network, false);
            node.setLabel(i == 0 ? "start" : (i == lines.size() - 1 ? "end" : "in"));

            node.setStartIndex(startIndex);
            node.setEndIndex(startIndex + lines.size() - 1);
            segments.add(node);
        }
        return segments;

    }

    /**
     * Counts the items that are not JunctionNodes; the count is the starting index for the next
     * curve group.
     */
    private Integer countSegments(List<PathItem> segments) {
        int count = 0;
        for (PathItem item : segments) {
            if (item instanceof JunctionNode) {
                count++;
            }
        }

        return segments.size() - count;
    }

    /**
     * 修整Path的第一段和最后一段，移除类别为10的线段
     *
     * @param rawPath
     */
    private void trimEnds(List<PathItem> rawPath) {
        if (rawPath == null || rawPath.size() == 0) {
            return;
        }
        PathItem firstItem = rawPath.get(0);
        PathItem endItem = null;
        // With a single item, endItem stays null, so that item is not checked twice.
        if (rawPath.size() > 1) {
            endItem = rawPath.get(rawPath.size() - 1);
        }

        trimEndpoint(rawPath, firstItem);
        trimEndpoint(rawPath, endItem);
    }

    private void trimEndpoint(List<PathItem> rawPath, PathItem segmentNode) {

        if (segmentNode == null) {
            return;
        }

        if (segmentNode instanceof SegmentNode) {
            // Only SegmentNodes can be removed here, and List.remove(Object) drops the first
            // element equal to the given one.
            int category = ((SegmentNode) segmentNode).getRoute().getCategory();
            if (category == 10) {
                rawPath.remove(segmentNode);
            }
        }

    }

    /**
     * True for polylines with inner vertices; canMerge only joins two-point segments.
     */
    private boolean hasManyVertices(SegmentNode segment) {
        return segment.getRoute().getGeometry().getCoordinates().length > 2;
    }

    /**
     * 计算整条线的方位角
     *
     * @param line
     * @return
     */
    private double headingOf(LineString line) {
        // atan yields values from -PI/2 to PI/2, so PI is added when the line runs toward smaller
        // x. Example: (0,0) to (-1,-1) has slope 1, atan PI/4 and heading 5PI/4. A vertical line
        // keeps PI/2 or -PI/2 from its infinite slope.
        Point p1 = line.getStartPoint();
        Point p2 = line.getEndPoint();

        double heading = Math.atan(slope(line));
        if (p1.getX() > p2.getX()) {
            heading += Math.PI;
        }
        return heading;
    }

    /**
     * Splits a segment into one two-point segment per pair of consecutive vertices, in travel
     * direction. Example: 4 vertices give 3 pieces. Each piece takes the attributes of its edge.
     */
    private List<SegmentNode> explodeSegment(SegmentNode sc) {
        List<SegmentNode> pieces = new ArrayList<SegmentNode>();
        // 将边的每一个点都作为一个边分割
        LineString wholeLine = (LineString) sc.getRoute().getGeometry().clone();
        int numPoints = sc.getRoute().getGeometry().getCoordinates().length;
        if (!sc.isReversed()) {
            for (int i = 0; i < numPoints - 1; i++) {
                LineString divideLine = GeoFactories.getGeometryFactory().createLineString(
                        new CoordinateArraySequence(
                                new Coordinate[] { wholeLine.getPointN(i).getCoordinate(),
                                        wholeLine.getPointN(i + 1).getCoordinate() }));
                Edge edge = new Edge();
                edge.copyAttributes(sc.getRoute());
                edge.setRoadClass(sc.getRoute().getRoadClass());
                edge.setType(sc.getRoute().getType());
                edge.setName(sc.getRoute().getName());
                edge.setGeometry(divideLine);
                // Direction now lives in the coordinate order, so each piece is marked not
                // reversed.
                SegmentNode segmentNode = new SegmentNode(edge, network, false);
                pieces.add(segmentNode);
            }
        } else {
            // For a reversed segment the vertices are walked from last to first, so the pieces
            // still come out in travel order.
            for (int i = numPoints - 1; i > 0; i--) {
                LineString divideLine = GeoFactories.getGeometryFactory().createLineString(
                        new CoordinateArraySequence(
                                new Coordinate[] { wholeLine.getPointN(i).getCoordinate(),
                                        wholeLine.getPointN(i - 1).getCoordinate() }));
                Edge edge = new Edge();
                edge.copyAttributes(sc.getRoute());
                edge.setRoadClass(sc.getRoute().getRoadClass());
                edge.setType(sc.getRoute().getType());
                edge.setName(sc.getRoute().getName());
                edge.setGeometry(divideLine);
                SegmentNode segmentNode = new SegmentNode(edge, network, false);
                pieces.add(segmentNode);
            }
        }
        return pieces;
    }

    /**
     * 如果两条线段类型相同、都只有两个点且方向近似共线，则返回true,否则false
     *
     * @param sn1
     * @param sn2
     * @return
     */
    private boolean canMerge(SegmentNode sn1, SegmentNode sn2) {
        // 线段类型必须相同
        if (!sn1.getRoute().getType().equals(sn2.getRoute().getType())) {
            return false;
        }

        // 不能是多点复合线
        if (hasManyVertices(sn1) || hasManyVertices(sn2)) {
            return false;
        }

        // Type and vertex count have passed, so the last test is on direction only.
        return isSmoothJoin(sn1, sn2);
    }

    /**
     * 判断最后两条线是陡峭还是平缓，如果是陡峭则返回false
     *
     * @param sn1
     * @param sn2
     * @return
     */
    private boolean isSmoothJoin(SegmentNode sn1, SegmentNode sn2) {
        // Compares the undirected angles of the two lines, taken from their slopes. Two vertical
        // lines pass at once. Otherwise the angles must differ by under 0.05 radians, or by within
        // 0.05 of PI, which covers lines near vertical on opposite sides. Example: slopes 1 and
        // 1.05 give atan values 0.785 and 0.810, a difference of 0.024, so the join counts as
        // smooth.
        LineString line1 = (LineString) sn1.getRoute().getGeometry();
        LineString line2 = (LineString) sn2.getRoute().getGeometry();

        double slope1 = slope(line1);
        double slope2 = slope(line2);

        // 无穷大的处理
        if (Double.isInfinite(slope1) && Double.isInfinite(slope2)) {
            return true;
        }

        // 获取角度
        double theta1 = Math.atan(slope1);
        double theta2 = Math.atan(slope2);
        double sub = theta2 - theta1;

        // 角度为两个连续点组成的角度
        return Math.abs(sub) < 0.05d || (Math.PI - Math.abs(sub)) < 0.05d;
    }

    /**
     * Applies the same pair test as mergeConsecutive, and a false result ends its recursion.
     */
    private boolean hasMergeable(List<PathItem> path) {
        for (int i = 0; i < path.size() - 1; i++) {
            PathItem item1 = path.get(i);
            if (!(item1 instanceof JunctionNode)) {
                PathItem item2 = path.get(i + 1);
                if (!(item2 instanceof JunctionNode) && canMerge((SegmentNode) item1, (SegmentNode) item2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each SegmentNode is replaced by its two-point pieces, and JunctionNodes pass through
     * unchanged.
     */
    private List<PathItem> explodeAll(List<PathItem> rawPath) {
        List<PathItem> newPath = new ArrayList<PathItem>();
        // 将路线path的每个节点进行分解，分解为单独的单线目标对象
        for (PathItem segmentNode : rawPath) {
            if (segmentNode instanceof SegmentNode) {
                List<SegmentNode> childSegmentCollection = this.explodeSegment((SegmentNode) segmentNode);
                newPath.addAll(childSegmentCollection);
            } else {
                newPath.add(segmentNode);
            }
        }
        return newPath;
    }

    /**
     * Looks at every inner position and smooths a SegmentNode whose length-based cost is under 3
     * and smaller than both neighbours, when all three are SegmentNodes. Example: lengths 10, 1
     * and 10 trigger smoothAround at the 1-unit piece. The list changes in place, and since
     * smoothing rewrites the next segment too, later checks see the new lengths.
     */
    private List<PathItem> removeSpikes(List<PathItem> rawPath) {

        // 不包括起点和终点更换线的节点
        for (int i = 1; i < rawPath.size() - 1; i++) {
            int last = i - 1;
            int next = i + 1;
            PathItem segmentNode1 = rawPath.get(last);
            PathItem segmentNode2 = rawPath.get(i);
            PathItem segmentNode3 = rawPath.get(next);

            // 三段中任一段是JunctionNode时跳过
            if (segmentNode1 instanceof JunctionNode || segmentNode2 instanceof JunctionNode
                    || segmentNode3 instanceof JunctionNode) {
                continue;
            }

            if (segmentNode2.cost() < 3 && segmentNode2.cost() < segmentNode1.cost()
                    && segmentNode2.cost() < segmentNode3.cost()) {
                smoothAround(rawPath, i);
            }
        }
        return rawPath;
    }

    /**
     * Flips the geometry of each reversed SegmentNode in place but leaves its reversed flag set.
     */
    private void reverseBackward(List<PathItem> path) {
        for (PathItem segmentNode : path) {
            if (segmentNode instanceof SegmentNode) {
                SegmentNode item = (SegmentNode) segmentNode;
                LineString line = (LineString) item.getRoute().getGeometry();
                if (item.isReversed()) {
                    item.getRoute().setGeometry(line.reverse());
                }
            }
        }
    }

    /**
     * Returns the path from straightStart to straightEnd as SegmentNodes and JunctionNodes. A
     * non-null Location whose point is not in the network gets a junction node; otherwise the
     * point is snapped to the nearest edge found with the given id. speed goes to the cost
     * function, and perSegmentLevel and nearPointBuffer are used only when resample is true. The
     * result is an empty modifiable list when the points are within 1E-2, an immutable empty list
     * when a node cannot be made, and empty when no path reaches the end.
     */
    public List<PathItem> findRoute(final Point straightStart, final String startId, Location startLocation,
            final Point straightEnd, final String endId, Location endLocation, double speed, boolean resample,
            int perSegmentLevel, int nearPointBuffer) throws IOException {
        /*
         * 最优路径计算过的网络，不能再使用这个网络进行计算
         */
        if (this.network != null) {
            this.network.clear();
        }

        List<PathItem> rawPath = new ArrayList<PathItem>();
        // 起点终点重合时直接返回空路径
        if (DistanceOp.distance(straightStart, straightEnd) < 1E-2) {
            return rawPath;
        }

        PriorityQueue<GraphNode> open = new PriorityQueue<GraphNode>();
        Set<GraphNode> closed = new HashSet<GraphNode>();

        // 起点或终点不在路网中时，为其建立路口节点
        GraphNode startNode = null;
        // startEdge and endEdge stay null for points that get a junction, which turns off the
        // same-edge shortcut below.
        if (startLocation != null && !this.network.containsPoint(startLocation, straightStart)) {
            startNode = this.network.buildJunction(straightStart, startLocation, "起点专用id");
        }
        GraphNode endNode = null;
        if (endLocation != null && !this.network.containsPoint(endLocation, straightEnd)) {
            endNode = this.network.buildJunction(straightEnd, endLocation, "终点专用id");
        }

        // 否则查找最近的边，把起点和终点吸附到该边上作为节点
        Edge startEdge = null, endEdge = null;
        if (startNode == null) {
            startEdge = this.network.findNearestEdge(straightStart, startId);
            startNode = this.network.snapToEdge(straightStart, startEdge, "起点专用id");
        }
        if (endNode == null) {
            endEdge = this.network.findNearestEdge(straightEnd, endId);
            endNode = this.network.snapToEdge(straightEnd, endEdge, "终点专用id");
        }

        // 起点和终点都至少获取到了相交的第一条线
        if (startNode == null || endNode == null) {
            return Collections.emptyList();
        }

        // 起始点处于同一条边
        if (startEdge != null && endEdge != null && startEdge.equals(endEdge)) {
            // Both points lie on one edge, so the search is skipped. The path is that edge's piece
            // between them, or empty when connectDirect finds none.
            List<PathItem> path = new ArrayList<PathItem>();
            SegmentNode newEdge = this.connectDirect(startNode.getNode(), endNode.getNode(), startEdge);
            if (newEdge != null) {
                path.add(newEdge);
            }
            return path;
        }

        if (!startNode.equals(endNode)) {
            // 开放列表添加起点
            open.offer(startNode);
            // The labelled loop lets the backtracking below leave the whole search at once.
            search:
            while (open.size() > 0) {
                // poll takes the head of the queue in the order GraphNode defines. The node is
                // closed at once, so later neighbours never reopen it.
                GraphNode curNode = open.poll();
                closed.add(curNode);

                // The search ends when the goal is taken from the open set, so a cheaper way
                // found after the goal was first seen is kept.
                if (curNode.equals(endNode)) {
                    // 回溯父节点
                    GraphNode pathNode = curNode;
                    // Walks parent links from the goal back to startNode and collects the item
                    // used for each step, goal first.
                    while (true) {
                        PathItem stepItem = pathNode.getParent().getItemTo(pathNode);
                        rawPath.add(stepItem);
                        pathNode = pathNode.getParent();

                        if (pathNode.equals(startNode)) {
                            break;
                        }
                    }
                    break search;
                }

                // 遍历curNode的所有相邻路径项
                for (PathItem neighbor : curNode.getAdjacent()) {
                    GraphNode neighbourNode = neighbor.getEnd();
                    // Closed nodes are final. Lookups in closed and open go through equals, so a
                    // neighbour object equal to a stored node counts as that node.
                    if (closed.contains(neighbourNode)) {
                        continue;
                    }

                    // The neighbour's g is the current node's g plus the cost of the connecting
                    // item. TurnCostFunction reads curNode's parent link to price turns.
                    double trialG = this.costFunction.cost(curNode, neighbor, speed)
                            + curNode.getGCost();
                    double trialH = this.heuristic.estimate(neighbourNode, endNode);

                    // 开放列表不包括该邻居
                    if (!open.contains(neighbourNode)) {
                        // On first sighting, the node's costs and parent are recorded, and then it
                        // is queued.
                        neighbourNode.setGCost(trialG);
                        neighbourNode.setHCost(trialH);
                        neighbourNode.setParent(curNode);

                        open.add(neighbourNode);
                    }
                    // 如果开放列表包括该节点
                    else {
                        // The queued instance is found by equals in an array copy, so that its
                        // current g and h can be read.
                        ArrayList<GraphNode> arrayList = ListUtil.toArrayList(open.toArray(new GraphNode[open.size()]));
                        GraphNode inOpenNode = arrayList.get(arrayList.indexOf(neighbourNode));

                        double currentF = trialG + trialH;
                        // 邻居在开放列表的F值
                        double openF = inOpenNode.getGCost() + inOpenNode.getHCost();

                        if (currentF < openF) {
                            // The cheaper values are stored on the neighbour object, which then
                            // replaces the equal queued entry. PriorityQueue does not reorder an
                            // element whose fields change, so the entry has to be removed and
                            // added again.
                            neighbourNode.setGCost(trialG);
                            neighbourNode.setHCost(trialH);
                            neighbourNode.setParent(curNode);

                            // 队列发生变化，需要重新排序
                            open.remove(neighbourNode);
                            open.add(neighbourNode);

                        }
                    }
                }
            }
        }

        // Reversing puts the backtracked items in travel order for the steps below.
        Collections.reverse(rawPath);

        // 剪除起点和终点处类别为10的线段
        trimEnds(rawPath);

        // Trimming comes first, so it removes whole connector edges. Merging needs the
        // two-vertex pieces that explodeAll produces.
        rawPath = explodeAll(rawPath);
        rawPath = mergeConsecutive(rawPath);
        // Runs on the merged list, so the spike checks see the final segment lengths.
        rawPath = removeSpikes(rawPath);

        // 按需在路口附近重新细分路径
        if (resample) {
            rawPath = this.resampleSegments(rawPath, perSegmentLevel, nearPointBuffer);
        }

        Log.d(TAG, "astar:  ");
        return rawPath;
    }
}
