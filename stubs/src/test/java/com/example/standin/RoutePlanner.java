// Stand-in part: the route computation behind the map stand-in's GET /navi and the app backend stand-in's
// car paths, in place of the route service; it runs the engine's own router (details below).
package com.example.standin;

import com.midaza.gl.MapEngine;
import com.midaza.route.astar.AStarRouter;
import com.midaza.route.astar.EuclideanHeuristic;
import com.midaza.route.astar.PathItem;
import com.midaza.route.astar.RoadGraph;
import com.midaza.route.astar.SegmentNode;
import com.midaza.route.astar.TurnCostFunction;
import com.midaza.route.data.geojson.GeoJsonReader2;
import com.midaza.route.model.graph.Edge;
import com.midaza.route.parser.GeometryParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in part: the route computation of the stand-in servers, in place of the route service
 * behind GET /navi (map stand-in) and of the backend's own path planning (app backend stand-in,
 * moving the car). It runs the project's own router (AStarRouter over RoadGraph, speed 5) on the
 * road network file {@code dataDir/path/<building>.json}, in-process under Robolectric, since the
 * router logs through android.util.Log.
 */
public final class RoutePlanner {

    /**
     * One route vertex with its floor, in travel order.
     */
    public static final class Step {
        public final String floorId;
        public final double x, y;

        public Step(String floorId, double x, double y) {
            this.floorId = floorId;
            this.x = x;
            this.y = y;
        }
    }

    private RoutePlanner() {
    }

    /**
     * The plain JSON reply of GET /navi for the query from_x, from_y, from_floor, to_x, to_y,
     * to_floor: {"code":0,"data":{"features":[...]}}, one two-vertex LineString per straight piece
     * with its floor, the floor's altitude and the edge category. No route gives no features; an
     * unusable query gives code 1.
     */
    public static String navi(File dataDir, Map<String, String> query) {
        String fromFloor = query.get("from_floor");
        String toFloor = query.get("to_floor");
        double fx, fy, tx, ty;
        try {
            fx = Double.parseDouble(query.get("from_x"));
            fy = Double.parseDouble(query.get("from_y"));
            tx = Double.parseDouble(query.get("to_x"));
            ty = Double.parseDouble(query.get("to_y"));
        } catch (NumberFormatException | NullPointerException e) {
            return "{\"code\":1,\"message\":\"bad query\"}";
        }
        if (fromFloor == null || toFloor == null) {
            return "{\"code\":1,\"message\":\"bad query\"}";
        }
        String buildingId = fromFloor.replaceAll("F\\d+$", "");
        Map<String, Double> altitudes = readAltitudes(dataDir, buildingId);

        StringBuilder out = new StringBuilder("{\"code\":0,\"data\":{\"features\":[");
        boolean first = true;
        for (SegmentNode piece : route(dataDir, buildingId, fromFloor, fx, fy, toFloor, tx, ty)) {
            Edge edge = piece.getRoute();
            Coordinate[] coordinates = edge.getGeometry().getCoordinates();
            Coordinate a = coordinates[0];
            Coordinate b = coordinates[coordinates.length - 1];
            Double altitude = altitudes.get(edge.getFloorId());
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[")
                    .append(num(a.x)).append(',').append(num(a.y)).append("],[")
                    .append(num(b.x)).append(',').append(num(b.y)).append("]]},\"properties\":{\"floor\":")
                    .append(JSONObject.quote(edge.getFloorId()))
                    .append(",\"altitude\":").append(num(altitude == null ? 0 : altitude))
                    .append(",\"category\":").append(edge.getCategory()).append("}}");
        }
        return out.append("]}}").toString();
    }

    /**
     * The route's vertices with their floors, in travel order; empty when there is no route.
     */
    public static List<Step> plan(File dataDir, String buildingId, String fromFloor, double fx, double fy,
                                  String toFloor, double tx, double ty) {
        List<Step> steps = new ArrayList<>();
        for (SegmentNode piece : route(dataDir, buildingId, fromFloor, fx, fy, toFloor, tx, ty)) {
            String floorId = piece.getRoute().getFloorId();
            for (Coordinate c : piece.getRoute().getGeometry().getCoordinates()) {
                Step last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
                if (last == null || !last.floorId.equals(floorId) || last.x != c.x || last.y != c.y) {
                    steps.add(new Step(floorId, c.x, c.y));
                }
            }
        }
        return steps;
    }

    /**
     * The straight pieces of the route, each running in travel direction; floor transfers have
     * no piece of their own. A building without a network file has no route.
     */
    private static List<SegmentNode> route(File dataDir, String buildingId, String fromFloor, double fx, double fy,
                                           String toFloor, double tx, double ty) {
        List<SegmentNode> pieces = new ArrayList<>();
        File file = new File(dataDir, "path/" + buildingId + ".json");
        if (!file.isFile()) {
            return pieces;
        }
        GeoJsonReader2 reader;
        List<PathItem> items;
        try {
            String network = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            reader = new GeoJsonReader2(network, new GeometryParser() {
                @Override
                public Geometry parse(String s) {
                    try {
                        return MapEngine.GEO_JSON_READER.read(s);
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            AStarRouter router = new AStarRouter(new TurnCostFunction(), new EuclideanHeuristic(),
                    new RoadGraph(reader));
            items = router.findRoute(
                    MapEngine.GEOMETRY_FACTORY.createPoint(new Coordinate(fx, fy)), fromFloor, null,
                    MapEngine.GEOMETRY_FACTORY.createPoint(new Coordinate(tx, ty)), toFloor, null,
                    5, false, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException("road network of " + buildingId + " unusable", e);
        }
        for (PathItem item : items) {
            if (item instanceof SegmentNode) {
                pieces.add((SegmentNode) item);
            }
        }
        return pieces;
    }

    /**
     * Floor id to altitude from {@code dataDir/floors/<building>.json}; empty when there is none.
     */
    private static Map<String, Double> readAltitudes(File dataDir, String buildingId) {
        Map<String, Double> altitudes = new HashMap<>();
        File file = new File(dataDir, "floors/" + buildingId + ".json");
        if (!file.isFile()) {
            return altitudes;
        }
        try {
            JSONArray floors = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("data");
            for (int i = 0; i < floors.length(); i++) {
                JSONObject floor = floors.getJSONObject(i);
                altitudes.put(floor.getString("floorId"), floor.optDouble("altitude", 0));
            }
        } catch (Exception e) {
            throw new IllegalStateException("floor list of " + buildingId + " unusable", e);
        }
        return altitudes;
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }
}
