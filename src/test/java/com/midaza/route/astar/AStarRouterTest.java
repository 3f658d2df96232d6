package com.midaza.route.astar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midaza.gl.MapEngine;
import com.midaza.route.data.geojson.GeoJsonReader2;
import com.midaza.route.model.graph.Feature2;
import com.midaza.route.model.graph.Node;
import com.midaza.route.parser.GeometryParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The local A* router over small road networks in the road-network file format.
 */
@RunWith(RobolectricTestRunner.class)
public class AStarRouterTest {

    private static String node(String id, double x, double y, String floor, int level) {
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + x + "," + y + "]},"
                + "\"properties\":{\"kind\":\"node\",\"id\":\"" + id + "\",\"floor\":\"" + floor + "\",\"level\":" + level + "}}";
    }

    /** coordinates: x1,y1,x2,y2,... from the from node to the to node. */
    private static String edge(String from, String to, String floor, double... xy) {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) {
            c.append(i == 0 ? "" : ",").append('[').append(xy[i]).append(',').append(xy[i + 1]).append(']');
        }
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + c + "]},"
                + "\"properties\":{\"kind\":\"edge\",\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"floor\":\"" + floor
                + "\",\"linkId\":\"" + from + to + "\"}}";
    }

    private static String transfer(String from, String to, int type) {
        return "{\"type\":\"Feature\",\"geometry\":null,\"properties\":{\"kind\":\"transfer\",\"from\":\"" + from
                + "\",\"to\":\"" + to + "\",\"type\":" + type + "}}";
    }

    private static RoadGraph graph(String... features) throws Exception {
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < features.length; i++) {
            json.append(i == 0 ? "" : ",").append(features[i]);
        }
        GeoJsonReader2 reader = new GeoJsonReader2(json.append("]}").toString(), new GeometryParser() {
            @Override
            public Geometry parse(String s) {
                try {
                    return MapEngine.GEO_JSON_READER.read(s);
                } catch (Exception e) {
                    return null;
                }
            }
        });
        return new RoadGraph(reader);
    }

    private static AStarRouter router(String... features) throws Exception {
        return new AStarRouter(new TurnCostFunction(), new EuclideanHeuristic(), graph(features));
    }

    /** A node of floor F1 as the graph looks it up: by id and floor. */
    private static Node n(String id) {
        Node node = new Node();
        node.setId(id);
        node.setLayer("F1");
        return node;
    }

    /** The turn term of the cost of the step from b to c after coming from a to b. */
    private static double turn(RoadGraph graph, String a, String b, String c) {
        GraphNode from = new GraphNode(n(b), graph);
        from.setParent(new GraphNode(n(a), graph));
        PathItem step = from.getItemTo(new GraphNode(n(c), graph));
        return new TurnCostFunction().cost(from, step, 5) - step.cost();
    }

    private static Point p(double x, double y) {
        return MapEngine.GEOMETRY_FACTORY.createPoint(new Coordinate(x, y));
    }

    private static double length(List<PathItem> path) {
        double length = 0;
        for (PathItem item : path) {
            if (item instanceof SegmentNode) {
                length += ((SegmentNode) item).getRoute().getGeometry().getLength();
            }
        }
        return length;
    }

    /** Floor of each piece in order, "transfer:<type>" for a floor change. */
    private static List<String> floors(List<PathItem> path) {
        List<String> floors = new ArrayList<>();
        for (PathItem item : path) {
            floors.add(item instanceof SegmentNode
                    ? ((SegmentNode) item).getRoute().getFloorId()
                    : "transfer:" + ((JunctionNode) item).getLane().getType());
        }
        return floors;
    }

    @Test
    public void routeOnOneFloorIsTheShortestEvenWhenTheGoalIsSeenFirstOverALongerWay() throws Exception {
        // Q-R both straight (2 m) and over a bend (14 m); the end point lies on the bend near R, so
        // the goal is first reached over the bend.
        AStarRouter router = router(
                node("P", -1, 0, "F1", 1), node("S", 1, 0, "F1", 1), node("Q", 10, 0, "F1", 1), node("R", 12, 0, "F1", 1),
                edge("P", "S", "F1", -1, 0, 1, 0), edge("S", "Q", "F1", 1, 0, 10, 0),
                edge("Q", "R", "F1", 10, 0, 12, 0), edge("Q", "R", "F1", 10, 0, 10, 10, 12, 10, 12, 0));

        List<PathItem> path = router.findRoute(p(0, 0.2), "F1", null, p(12.2, 1), "F1", null, 5, false, 0, 0);

        assertEquals(13, length(path), 1e-6);
        for (String floor : floors(path)) {
            assertEquals("F1", floor);
        }
        Coordinate[] last = ((SegmentNode) path.get(path.size() - 1)).getRoute().getGeometry().getCoordinates();
        assertEquals(new Coordinate(12, 1), last[last.length - 1]);
    }

    @Test
    public void floorChangeTakesStairsOrLiftByTheTransferCostsAndEveryPieceKeepsItsFloor() throws Exception {
        // F1: A-B, B-C (lift), B-D (stairs); F2: C2-E, D2-(20,20)-E, E-F.
        String[] network = {
                node("A", 0, 0, "F1", 1), node("B", 10, 0, "F1", 1), node("C", 10, 10, "F1", 1), node("D", 20, 0, "F1", 1),
                node("C2", 10, 10, "F2", 2), node("D2", 20, 0, "F2", 2), node("E", 10, 20, "F2", 2), node("F", 0, 20, "F2", 2),
                edge("A", "B", "F1", 0, 0, 10, 0), edge("B", "C", "F1", 10, 0, 10, 10), edge("B", "D", "F1", 10, 0, 20, 0),
                edge("C2", "E", "F2", 10, 10, 10, 20), edge("D2", "E", "F2", 20, 0, 20, 20, 10, 20), edge("E", "F", "F2", 10, 20, 0, 20),
                transfer("C", "C2", 1), transfer("C2", "C", 1), transfer("D", "D2", 2), transfer("D2", "D", 2)};

        // At walking speed the lift costs more than the stairs, so the longer way over the stairs wins.
        List<PathItem> stairs = router(network).findRoute(p(2, 1), "F1", null, p(3, 21), "F2", null, 5, false, 0, 0);
        assertEquals(55, length(stairs), 1e-6);
        List<String> floors = floors(stairs);
        int change = floors.indexOf("transfer:2");
        assertTrue(change > 0);
        for (int i = 0; i < floors.size(); i++) {
            assertEquals(i < change ? "F1" : i == change ? "transfer:2" : "F2", floors.get(i));
        }
        for (PathItem item : stairs) {
            if (item instanceof SegmentNode) {
                assertTrue(((SegmentNode) item).getRoute().getLinkId() != null);
            }
        }
        Coordinate start = ((SegmentNode) stairs.get(0)).getRoute().getGeometry().getCoordinates()[0];
        assertEquals(new Coordinate(2, 0), start);

        // At speed 0 every transfer costs the same, so the shorter way over the lift wins.
        List<PathItem> lift = router(network).findRoute(p(2, 1), "F1", null, p(3, 21), "F2", null, 0, false, 0, 0);
        assertEquals(35, length(lift), 1e-6);
        assertTrue(floors(lift).contains("transfer:1"));
        assertEquals("F2", floors(lift).get(floors(lift).size() - 1));
    }

    @Test
    public void reversedTransferLeavesTheSharedLaneAsItIsAndKeepsItsFractionalCost() {
        Feature2 lane = new Feature2();
        lane.setStartNode(n("C"));
        lane.setEndNode(n("C2"));
        lane.setFromId("C");
        lane.setToId("C2");
        lane.setCost(2.7);

        JunctionNode reversed = new JunctionNode(lane, null, true);
        assertEquals("C2", reversed.getLane().getFromId());
        assertEquals("C", lane.getFromId());
        assertEquals("C2", lane.getToId());
        assertEquals(2.7, new JunctionNode(lane, null, false).cost(), 1e-9);
    }

    @Test
    public void turnCostFollowsTheTravelDirection() throws Exception {
        // A to B runs slightly east of north, B to C slightly west of north.
        RoadGraph graph = graph(node("A", 0, 0, "F1", 1), node("B", 1, 10, "F1", 1), node("C", 0.5, 20, "F1", 1),
                edge("A", "B", "F1", 0, 0, 1, 10), edge("B", "C", "F1", 1, 10, 0.5, 20));

        // twice the angle between (1,10) and (-0.5,10); a U-turn is the largest turn
        assertEquals(2 * Math.atan2(15, 99.5), turn(graph, "A", "B", "C"), 1e-9);
        assertEquals(2 * Math.PI, turn(graph, "A", "B", "A"), 1e-9);
    }

    @Test
    public void overrideListsKeepEveryEdgeOnceAcrossSnapsAndLegRequests() throws Exception {
        // A-B, B-C, B-D; the route starts on A-B and ends on B-C, so both snaps change B's list.
        RoadGraph graph = graph(node("A", 0, 0, "F1", 1), node("B", 10, 0, "F1", 1), node("C", 20, 0, "F1", 1),
                node("D", 10, 10, "F1", 1), edge("A", "B", "F1", 0, 0, 10, 0), edge("B", "C", "F1", 10, 0, 20, 0),
                edge("B", "D", "F1", 10, 0, 10, 10));
        List<PathItem> path = new AStarRouter(new TurnCostFunction(), new EuclideanHeuristic(), graph)
                .findRoute(p(5, 1), "F1", null, p(15, 1), "F1", null, 5, false, 0, 0);
        assertEquals(10, length(path), 1e-6);
        assertEquals(3, graph.getEdgesOf(n("B")).size());

        // A connector (cost 10) left out of one request is still there for the next.
        RoadGraph connected = graph(node("A", 0, 0, "F1", 1), node("B", 10, 0, "F1", 1), node("C", 0, 10, "F1", 1),
                edge("A", "B", "F1", 0, 0, 10, 0).replace("\"floor\"", "\"cost\":10,\"floor\""),
                edge("A", "C", "F1", 0, 0, 0, 10));
        assertEquals(1, connected.getRouteLegs(n("A"), false).size());
        assertEquals(2, connected.getRouteLegs(n("A"), true).size());
    }
}
