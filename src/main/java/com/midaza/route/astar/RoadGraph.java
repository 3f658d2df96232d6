package com.midaza.route.astar;

import android.text.TextUtils;

import com.midaza.route.GeoFactories;
import com.midaza.route.ListUtil;
import com.midaza.route.model.Location;
import com.midaza.route.model.graph.Edge;
import com.midaza.route.model.graph.EdgeType;
import com.midaza.route.model.graph.Feature2;
import com.midaza.route.data.geojson.GeoJsonReader2;
import com.midaza.route.model.graph.Node;
import com.midaza.routing.geometry.GeometryUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.index.quadtree.Quadtree;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Routing graph over a loaded road network, with temporary nodes and edges
 * added when points are snapped or junctions are connected.
 */
public class RoadGraph {

    /**
     * The source of original network
     */
    private GeoJsonReader2 network;

    /**
     * Edges attached to a node id, taking precedence over the network's lists
     */
    private Map<String, List<Edge>> edgesByKey = new HashMap<>();

    /**
     * Edges replaced by new ones
     */
    private List<Edge> replacedEdges = new ArrayList<>();

    private AtomicLong nodeIdCounter = new AtomicLong(0);

    private AtomicLong edgeIdCounter = new AtomicLong(0);

    public RoadGraph(GeoJsonReader2 network) {
        this.network = network;
    }

    /**
     * Create a node that split one of existed edge
     *
     * @param point   geo-location
     * @param endNode one end of the edge
     * @param name    name given to the new node
     * @return new split node
     */
    private Node createSplitNode(Point point, Node endNode, String name) {
        // A null point yields no node, and callers then get a null vertex.
        if (point == null) {
            return null;
        }

        // The new node takes layer, level and rank from the given end node, and its name is the
        // passed string. Edges reach it only through edgesByKey, never through the network lists.
        Node node = new Node();
        node.setName(name);
        node.setPoint(point);
        node.setLayer(endNode.getLayer());
        node.setLevel(endNode.getLevel());
        node.setRank(endNode.getRank());

        return node;
    }

    /**
     * Store edges into index by key
     *
     * @param key   vertex key
     * @param edges list of edges
     */
    private void putEdges(String key, List<Edge> edges) {
        // The given list is the key's full new list: an existing list takes its contents in place of
        // its own. A new key stores the given list itself.
        List<Edge> oldList = edgesByKey.get(key);
        if (oldList == null) {
            edgesByKey.put(key, edges);
        } else {
            oldList.clear();
            oldList.addAll(edges);
            edgesByKey.put(key, oldList);
        }
    }

    /**
     * Make sure start point of edge is near to start node
     *
     * @param edges some edges
     */
    private void orientEdges(List<Edge> edges) {

        for (Edge edge : edges) {
            Node start = edge.getStart();
            // Edges must hold LineString geometry, or this cast throws.
            LineString geom = (LineString) edge.getGeometry();
            Point startPoint = geom.getStartPoint();
            double distance = DistanceOp.distance(start.getPoint(), startPoint);
            // An edge whose line already begins within 1e-3 of its start node keeps its geometry.
            if (distance < 1e-3) {
                continue;
            }

            // reverse the line so that it begins at the start node
            LineString forward_ = (LineString) geom.clone();
            CoordinateSequence fwdCoords = new CoordinateArraySequence(forward_.getCoordinateSequence());
            Geometry reverse_ = forward_.getFactory().createLineString(fwdCoords).reverse();
            edge.setGeometry(reverse_);
        }
    }

    /**
     * Find a junction node by name
     *
     * @param name node name
     * @return the first node of the network with that name, or null
     */
    private Node findNodeByName(String name) {
        if (network == null) {
            return null;
        }
        // This is a linear scan over all network nodes. Nodes without a name are skipped, and with
        // duplicate names the first one wins.
        for (Node node : network.getNodes()) {
            if (node.getName() != null) {
                if (node.getName().equals(name)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Create a new edge by replacing start and end nodes
     *
     * @param start  start node
     * @param end    end node
     * @param origin original edge
     * @param geom   new geometry
     * @return a new edge
     */
    public Edge copyEdge(Node start, Node end, Edge origin, LineString geom) {
        // Each half keeps the original's full cost, speed and one-way flag, not a share by length.
        Edge edge = new Edge();
        edge.copyAttributes(origin);
        edge.setType(origin.getType());
        edge.setGeometry(geom);
        edge.setStart(start);
        edge.setEnd(end);
        edge.setLayer(origin.getLayer());
        edge.setSpeed(origin.getSpeed());
        edge.setLabel(origin.getLabel());
        edge.setCost(origin.getCost());
        edge.setOneWay(origin.isOneWay());
        return edge;
    }

    /**
     * Create a new edge
     *
     * @param start  start node
     * @param end    end node
     * @param geom   geometry of this edge
     * @param cost   edge cost
     * @param status edge status
     * @return new edge
     */
    public Edge createEdge(Node start, Node end, LineString geom, int cost, EdgeType status) {
        Edge edge = new Edge();
        edge.setGeometry(geom);
        edge.setStart(start);
        edge.setEnd(end);
        edge.setLayer(start.getLayer());
        edge.setSpeed(start.getLevel());
        edge.setCost(start.getRank());
        edge.setCost(cost);
        edge.setType(status);
        return edge;
    }

    /**
     * Find the nearest edge to the point
     *
     * @param point source point
     * @param layer layer where edges live in
     * @return founded edge
     */
    public Edge findNearestEdge(Point point, String layer) {
        Quadtree index = getIndex(layer);
        if (index == null) {
            return null;
        }

        // Up to 100 edges are all measured. Above that, only edges whose index cells meet the
        // point's envelope are tried, which may leave none and return null.
        List<Edge> edges = index.queryAll();
        if (edges.size() > 100) {
            edges = index.query(point.getEnvelopeInternal());
        }

        if (edges.isEmpty()) {
            return null;
        }

        // Edges are oriented before measuring, so this lookup also rewrites their stored geometry.
        orientEdges(edges);
        // sort by distance
        SortedSet<CostRecord> records = new TreeSet<>(new DistanceComparator());
        for (Edge edge : edges) {
            double distance = DistanceOp.distance(point, edge.getGeometry());
            records.add(new CostRecord(distance, edge));
        }

        return records.first().getRoute();
    }

    /**
     * Split one line
     *
     * @param point       source point
     * @param edge        one edge
     * @param newNodeName name given to a newly created split node
     * @return node at the snapped position, null for failure
     */
    public GraphNode snapToEdge(Point point, Edge edge, String newNodeName) {

        if (edge == null) {
            return null;
        }

        // find projection point of the LINE
        LineString line = (LineString) edge.getGeometry();
        Coordinate nearestCoord = GeometryUtils.nearestPointOnLine(point, line);
        Point nearestPoint = GeoFactories.getGeometryFactory().createPoint(nearestCoord);
        Node start = edge.getStart();
        Node end = edge.getEnd();

        // an end carrying features is not split; the other end is taken instead
        List<Feature2> startAttrs = getFeaturesOf(start);
        if (!startAttrs.isEmpty()) {
            return new GraphNode(end, this);
        }

        List<Feature2> endAttrs = getFeaturesOf(end);
        if (!endAttrs.isEmpty()) {
            return new GraphNode(start, this);
        }

        // Neighbour lists take earlier overrides in edgesByKey into account.
        List<Edge> startEdges = getEdgesOf(start);
        List<Edge> endEdges = getEdgesOf(end);

        // too teeny to snap
        Node split;
        // Within 0.01 of an end, that end node is reused and the graph is left unchanged.
        if (nearestPoint.distance(start.getPoint()) < 0.01) {
            split = start;
        } else if (nearestPoint.distance(end.getPoint()) < 0.01) {
            split = end;
        } else {
            split = createSplitNode(nearestPoint, start, newNodeName);
            // split current line into two parts
            List<Geometry> parts = GeometryUtils.splitLines(line, nearestPoint);
            // start-split
            Edge se = copyEdge(start, split, edge, (LineString) parts.get(0));
            // split-end
            Edge ee = copyEdge(split, end, edge, (LineString) parts.get(1));

            // Each end gets a copy of its current list with the old edge swapped for its half.
            List<Edge> startList = ListUtil.asMutableList();
            startList.addAll(startEdges);
            startList.remove(edge);
            startList.add(se);
            putEdges(start.getId(), startList);

            List<Edge> endList = ListUtil.asMutableList();
            endList.addAll(endEdges);
            endList.remove(edge);
            endList.add(ee);
            putEdges(end.getId(), endList);

            putEdges(split.getId(), ListUtil.asMutableList(se, ee));
            // Recording the old edge lets getEdgesOf drop it from every list it is still in.
            replacedEdges.add(edge);
        }
        return new GraphNode(split, this);
    }

    /**
     * Connect a junction with each other
     *
     * @param point    geographical location
     * @param junction junction locator
     * @param name     name given to the new junction node
     * @return root node of the junction
     */
    public GraphNode buildJunction(Point point, Location junction, String name) {
        Node junctionVertex = null;
        // junction without attached edges
        List<String> nodeNames = junction.getNames();
        List<Edge> junctionEdges = new ArrayList<>();
        // With null or no names there is nothing to connect, so the result is null.
        if (nodeNames == null || nodeNames.size() <= 0) {
            return null;
        }

        // get one node
        List<Node> junctionNodes = new ArrayList<>();
        for (String nodeName : nodeNames) {
            // Names that match no network node are ignored.
            if (findNodeByName(nodeName) != null) {
                junctionNodes.add(findNodeByName(nodeName));
            }
        }
        if (junctionNodes.size() > 0) {
            // The vertex copies layer, level and rank from the first node found, so its edges are
            // filed under that layer.
            junctionVertex = createSplitNode(point, junctionNodes.get(0), name);
        }

        // create edges for each node
        for (Node sub : junctionNodes) {
            // Cost 10 marks a junction connector, and getRouteLegs drops such edges unless asked
            // to keep them.
            int weight = 10;
            LineString geometry = GeoFactories.getGeometryFactory().createLineString(new Coordinate[]{
                    junctionVertex.getPoint().getCoordinate(),
                    sub.getPoint().getCoordinate()
            });
            Edge connector = createEdge(junctionVertex, sub, geometry, weight,
                    EdgeType.TWOWAY);
            junctionEdges.add(connector);

            // add new edge to isolated node
            List<Edge> subEdges = new ArrayList<>();
            subEdges.add(connector);
            subEdges.addAll(getEdgesOf(sub));
            putEdges(sub.getId(), subEdges);
        }
        if (junctionNodes.size() > 0) {
            putEdges(junctionVertex.getId(), junctionEdges);
        }

        // This is null when none of the names matched a node.
        if (junctionVertex == null) {
            return null;
        }
        return new GraphNode(junctionVertex, this);
    }

    /**
     * Get the spatial index of the edges in one layer.
     *
     * @param layer layer name
     * @return quad tree index
     */
    public Quadtree getIndex(String layer) {
        if (network == null) {
            return null;
        }
        return network.getIndexes().get(layer);
    }

    /**
     * get all edges groups according to the node
     *
     * @param node start node
     * @return edges attached on this node
     */
    public List<Edge> getEdgesOf(Node node) {
        List<Edge> edges = new ArrayList<>();
        // An override list wins over the network list, and a node with neither gets a new empty
        // list.
        if (edgesByKey.containsKey(node.getId())) {
            edges = edgesByKey.get(node.getId());
        } else if (network != null) {
            Map<String, Map<String, List<Edge>>> edgesByLayer = network.getEdgesByLayer();
            String layer = node.getLayer();
            Map<String, List<Edge>> edgesById = edgesByLayer.get(layer);
            if (edgesById != null && edgesById.get(node.getId()) != null) {
                edges = edgesById.get(node.getId());
            }
        }
        // This removes from the list that is stored, so replaced edges are taken out of the stored
        // list, not just from this result.
        edges.removeAll(replacedEdges);

        return edges;
    }

    /**
     * Collect the ways leading out of a node: its edges and its junction features.
     *
     * @param startNode             node to leave from
     * @param includeIsolatedEdges  whether edges of cost 10 (junction connectors) are kept
     * @return items reachable from the node
     */
    public List<PathItem> getRouteLegs(Node startNode, boolean includeIsolatedEdges) {
        List<PathItem> directions = new ArrayList<>();
        List<Edge> surroundingEdges = getEdgesOf(startNode);
        List<Edge> withoutConnectors = new ArrayList<>();
        if (!includeIsolatedEdges) {
            // isolated edges
            for (Edge sub : surroundingEdges) {
                // The list from getEdgesOf is the stored one, so the connectors are left out of a
                // new list and the stored one keeps them.
                if (sub.getCost() == 10) {
                    continue;
                }
                withoutConnectors.add(sub);
            }
            surroundingEdges = withoutConnectors;
        }

        // normal edges
        if (!surroundingEdges.isEmpty()) {
            orientEdges(surroundingEdges);

            for (Edge edge : surroundingEdges) {
                PathItem roadItem;
                // Travel goes against the edge when this node is not its start. After orientEdges
                // that means moving from the line's end back to its start.
                if (!TextUtils.equals(edge.getStart().getId(), startNode.getId())) {
                    roadItem = new SegmentNode(edge, this, true);
                } else {
                    roadItem = new SegmentNode(edge, this, false);
                }
                directions.add(roadItem);
            }
        }

        // junction nodes
        List<Feature2> startAttrs = getFeaturesOf(startNode);
        List<Feature2> onlyJunction = new ArrayList<>();
        for (Feature2 it : startAttrs) {
            // Only features with a reference become junction legs, and the rest are ignored.
            if (it.getReference() != null) {
                onlyJunction.add(it);
            }
        }
        if (onlyJunction.isEmpty()) {
            return directions;
        }

        // normal junction nodes
        for (Feature2 jn : onlyJunction) {
            PathItem jct;
            // The flag follows the same rule as for edges: true when the feature's node is not
            // this node.
            if (!TextUtils.equals(jn.getNode().getId(), startNode.getId())) {
                jct = new JunctionNode(jn, this, true);
            } else {
                jct = new JunctionNode(jn, this, false);
            }
            directions.add(jct);
        }

        return directions;
    }

    /**
     * Only the overrides and replaced edges are dropped. Geometry reversed by orientEdges stays as
     * it is.
     */
    public void clear() {
        if (edgesByKey != null) {
            edgesByKey.clear();
        }
        if (replacedEdges != null) {
            replacedEdges.clear();
        }
    }

    /**
     * Whether the area of the location contains an edge found near the point.
     */
    public boolean containsPoint(Location spatial, Point geo) {
        List<Edge> candidates = getIndex(spatial.getLayer()).query(geo.getEnvelopeInternal());
        for (Edge candidate : candidates) {
            // The area must fully contain an edge's geometry. An edge that only crosses it does
            // not count.
            if (spatial.getArea().contains(candidate.getGeometry())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all attributes of one node including navigation transfers
     *
     * @param node geographical node
     * @return features on the vertex, including nodes, referential connections
     */
    public List<Feature2> getFeaturesOf(Node node) {
        if (network == null) {
            return new ArrayList<>();
        }

        Map<String, Map<String, List<Feature2>>> featuresCluster = network.getFeaturesByLayer();
        String layer = node.getLayer();
        Map<String, List<Feature2>> groupByNode = featuresCluster.get(layer);

        // A missing layer or node gives a new empty list, and otherwise the stored list itself is
        // returned.
        if (groupByNode != null && groupByNode.get(node.getId()) != null) {
            return groupByNode.get(node.getId());
        }
        return new ArrayList<>();
    }

    /**
     * Sort routes according costs.
     */
    private class DistanceComparator implements Comparator {

        public int compareDistance(CostRecord o1, CostRecord o2) {
            // Costs compare in ascending order, so the smallest distance sorts first.
            return o1.getCost().compareTo(o2.getCost());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDistance((CostRecord) o1, (CostRecord) o2);
        }
    }

}
