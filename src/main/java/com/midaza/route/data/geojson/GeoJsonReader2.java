/*
 * Parses the whole network in the constructor, in two passes over the feature array. The results
 * go into four collections that the getters return as they are, not as copies. The first pass
 * builds every node and a local id lookup. The second pass resolves each edge's and transfer's
 * "from" and "to" through that lookup, so features may appear in any order in the file. A missing
 * "features", "properties", "geometry", "id", "from" or "to", or an unknown node id, makes the
 * constructor throw.
 */
package com.midaza.route.data.geojson;

import com.midaza.route.model.graph.Edge;
import com.midaza.route.model.graph.Feature2;
import com.midaza.route.model.graph.Node;
import com.midaza.route.parser.GeometryParser;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a road network: a GeoJSON FeatureCollection whose features are of kind "node" (Point),
 * "edge" (LineString between two nodes of one floor) or "transfer" (a lift, stairs or escalator
 * link from a node on one floor to a node on another). Edges are indexed by floor and by node,
 * transfers are filed under their from node.
 */
public class GeoJsonReader2 {

    /**
     * These are matched exactly, case included, against the "kind" property; features of any other
     * kind are ignored.
     */
    private static final String KIND_NODE = "node";
    private static final String KIND_EDGE = "edge";
    private static final String KIND_TRANSFER = "transfer";

    private final List<Node> nodes = new ArrayList<>();
    private final Map<String, Quadtree> indexes = new HashMap<>();
    private final Map<String, Map<String, List<Edge>>> edgesByLayer = new HashMap<>();
    private final Map<String, Map<String, List<Feature2>>> featuresByLayer = new HashMap<>();

    public GeoJsonReader2(String geojson, GeometryParser parser) throws JSONException {
        JSONArray features = new JSONObject(geojson).getJSONArray("features");
        // Used only while parsing. A repeated node id replaces the earlier node here, while both
        // nodes stay in the nodes list.
        Map<String, Node> nodesById = new HashMap<>();

        // nodes first, since edges and transfers refer to them
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            // optString returns "" when "kind" is absent, so such a feature is skipped in both
            // passes.
            if (!KIND_NODE.equals(properties.optString("kind"))) {
                continue;
            }
            Node node = new Node();
            node.setId(properties.getString("id"));
            node.setLayer(properties.optString("floor", null));
            node.setLevel(properties.optInt("level", 0));
            node.setName(properties.optString("name", null));
            node.setRank(properties.optInt("rank", 0));
            // The cast throws ClassCastException if a node's geometry is not a Point.
            node.setPoint((Point) parser.parse(feature.getJSONObject("geometry").toString()));
            nodes.add(node);
            nodesById.put(node.getId(), node);
        }

        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            String kind = properties.optString("kind");
            if (KIND_EDGE.equals(kind)) {
                Edge edge = new Edge();
                // The edge's own "floor" property decides its floor, not its nodes' layers. If it
                // is absent, the floor is null, which HashMap accepts as a key, so such edges are
                // grouped under a null floor.
                String floor = properties.optString("floor", null);
                Geometry geometry = parser.parse(feature.getJSONObject("geometry").toString());
                edge.setGeometry(geometry);
                edge.setStart(findNode(nodesById, properties.getString("from")));
                edge.setEnd(findNode(nodesById, properties.getString("to")));
                edge.setLayer(floor);
                edge.setFloorId(floor);
                edge.setType(properties.optString("type", "corridor"));
                edge.setLinkId(properties.optString("linkId", null));
                edge.setName(properties.optString("name", null));
                edge.setCategory(properties.optInt("category", 0));
                // optDouble gives 0 when "cost" is absent or not a number.
                edge.setCost(properties.optDouble("cost", 0));
                edge.setOneWay(properties.optBoolean("oneway", false));

                Quadtree index = indexes.get(floor);
                if (index == null) {
                    index = new Quadtree();
                    indexes.put(floor, index);
                }
                // The index holds bounding envelopes, so a query returns candidates whose boxes
                // overlap, not exact hits.
                index.insert(geometry.getEnvelopeInternal(), edge);
                // The edge is filed under both end nodes whatever its oneway flag. An edge whose
                // start and end are the same node appears twice in that node's list.
                addEdge(floor, edge.getStart().getId(), edge);
                addEdge(floor, edge.getEnd().getId(), edge);
            } else if (KIND_TRANSFER.equals(kind)) {
                Node from = findNode(nodesById, properties.getString("from"));
                Node to = findNode(nodesById, properties.getString("to"));
                Feature2 transfer = new Feature2();
                transfer.setNode(from);
                transfer.setStartNode(from);
                transfer.setEndNode(to);
                // Setting the to node as the reference is what marks this feature as a transfer.
                transfer.setReference(to);
                transfer.setFromId(from.getId());
                transfer.setToId(to.getId());
                // A missing type becomes 0.
                transfer.setType(properties.optInt("type", 0));
                transfer.setCost(properties.optDouble("cost", 0));

                // A transfer is filed only under its from node and that node's layer, so it is
                // found only from the from side.
                Map<String, List<Feature2>> byNode = featuresByLayer.get(from.getLayer());
                if (byNode == null) {
                    byNode = new HashMap<>();
                    featuresByLayer.put(from.getLayer(), byNode);
                }
                List<Feature2> filed = byNode.get(from.getId());
                if (filed == null) {
                    filed = new ArrayList<>();
                    byNode.put(from.getId(), filed);
                }
                filed.add(transfer);
            }
        }
    }

    /**
     * Throws IllegalArgumentException naming the unknown id instead of returning null.
     */
    private static Node findNode(Map<String, Node> nodesById, String id) {
        Node node = nodesById.get(id);
        if (node == null) {
            throw new IllegalArgumentException("unknown node " + id);
        }
        return node;
    }

    /**
     * Creates the floor map and the node's list on first use; edges keep their file order.
     */
    private void addEdge(String floor, String nodeId, Edge edge) {
        Map<String, List<Edge>> byNode = edgesByLayer.get(floor);
        if (byNode == null) {
            byNode = new HashMap<>();
            edgesByLayer.put(floor, byNode);
        }
        List<Edge> edges = byNode.get(nodeId);
        if (edges == null) {
            edges = new ArrayList<>();
            byNode.put(nodeId, edges);
        }
        edges.add(edge);
    }

    /**
     * All nodes of every floor.
     */
    public List<Node> getNodes() {
        // The live list is returned, so changes made by callers change the reader's own data.
        return nodes;
    }

    /**
     * Floor id to a spatial index of that floor's edges.
     */
    public Map<String, Quadtree> getIndexes() {
        return indexes;
    }

    /**
     * Floor id to node id to the edges that touch the node.
     */
    public Map<String, Map<String, List<Edge>>> getEdgesByLayer() {
        return edgesByLayer;
    }

    /**
     * Floor id to node id to the features filed under the node.
     */
    public Map<String, Map<String, List<Feature2>>> getFeaturesByLayer() {
        return featuresByLayer;
    }
}
