// Stand-in for the parking app's backend server (the *_url string resources, http://127.0.0.1:8089), which
// can't be had. Plain Java on com.sun.net.httpserver, loopback only. It keeps users, cars, car parks,
// spaces with their locks, bookings and the booked cars' positions in memory, behind one lock. A booked
// car moves one step (at most 5 m) along its path towards its space on each /address.do poll.
// Start with start(port, dataDir).
package com.example.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppBackend {
    static final String BUILDING = "0A2L01";
    /** Where every car starts: the sameFloor start of the app's Constants. */
    static final String ENTRANCE_FLOOR = "0A2L01F01";
    static final double ENTRANCE_X = 13555739.510415837;
    static final double ENTRANCE_Y = 3656068.0385145093;
    /** Longest move of a car per position poll, in metres. */
    static final double STEP = 5;
    static final long BOOKING_HOLD = 30 * 60 * 1000L;

    private final HttpServer server;
    private final File dataDir;
    private final Gson gson = new Gson();

    private int latestVersion;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Depot> depots = new LinkedHashMap<>();
    /** By space id, in id order. */
    private final Map<String, Space> spaces = new TreeMap<>();
    /** By car number. */
    private final Map<String, Booking> bookings = new LinkedHashMap<>();

    static class User {
        final String um;
        final String pwd;
        final String tel;
        final List<String> cars;

        User(String um, String pwd, String tel, String... cars) {
            this.um = um;
            this.pwd = pwd;
            this.tel = tel;
            this.cars = new ArrayList<>(Arrays.asList(cars));
        }
    }

    static class Depot {
        final String code;
        final String name;
        final String addr;

        Depot(String code, String name, String addr) {
            this.code = code;
            this.name = name;
            this.addr = addr;
        }
    }

    static class Space {
        final String id;
        final String depot;
        final String floor;
        final String type;
        final String mac;
        final String key;
        final double x;
        final double y;

        Space(String id, String depot, String floor, String type, String mac, String key, double x, double y) {
            this.id = id;
            this.depot = depot;
            this.floor = floor;
            this.type = type;
            this.mac = mac;
            this.key = key;
            this.x = x;
            this.y = y;
        }
    }

    /** A point of a car's path. */
    static class Vertex {
        final String floor;
        final double x;
        final double y;

        Vertex(String floor, double x, double y) {
            this.floor = floor;
            this.x = x;
            this.y = y;
        }
    }

    static class Booking {
        final String car;
        final String space;
        final long time;
        boolean arrived;
        /** Null until first needed for a seeded booking. */
        List<Vertex> path;
        int step;

        Booking(String car, String space, long time) {
            this.car = car;
            this.space = space;
            this.time = time;
        }
    }

    /** A reply body and its content type. */
    private static class Reply {
        final String type;
        final String body;

        Reply(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    private AppBackend(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static AppBackend start(int port, File dataDir) {
        try {
            AppBackend backend = new AppBackend(port, dataDir);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("app backend: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The versionCode /version.do answers. */
    public synchronized void setLatestVersion(int version) {
        latestVersion = version;
    }

    private synchronized void seed() {
        latestVersion = 1;
        users.clear();
        users.put("test01", new User("test01", "123456", "13812345678", "A12345", "B67890"));
        users.put("other01", new User("other01", "123456", "", "C11111", "D22222"));
        depots.clear();
        depots.put("0A2L01", new Depot("0A2L01", "Car Park A", "1 Demo Road"));
        depots.put("0B2L01", new Depot("0B2L01", "Car Park B", "2 Demo Road"));
        spaces.clear();
        space("0A2L01F01P01", "0A2L01F01", "standard", "D6:70:88:98:84:11", "36362631", 13555752.7463767, 3656062.39609395);
        space("0A2L01F01P02", "0A2L01F01", "standard", "D6:70:88:98:84:12", "36362632", 13555755.2463767, 3656062.39609395);
        space("0A2L01F01P03", "0A2L01F01", "charging", "D6:70:88:98:84:13", "36362633", 13555757.7463767, 3656062.39609395);
        space("0A2L01F01P04", "0A2L01F01", "standard", "D6:70:88:98:84:14", "36362634", 13555760.2463767, 3656062.39609395);
        space("0A2L01F02P01", "0A2L01F02", "standard", "D6:70:88:98:84:21", "36362641", 13555752.7463767, 3656062.39609395);
        space("0A2L01F02P02", "0A2L01F02", "charging", "D6:70:88:98:84:22", "36362642", 13555755.2463767, 3656062.39609395);
        bookings.clear();
        long now = System.currentTimeMillis();
        // C11111 is booked and still at the entrance; its path is computed on its first poll.
        bookings.put("C11111", new Booking("C11111", "0A2L01F01P02", now));
        // D22222 has arrived at its space.
        Booking parked = new Booking("D22222", "0A2L01F02P01", now);
        Space p = spaces.get(parked.space);
        parked.path = new ArrayList<>(Arrays.asList(new Vertex(p.floor, p.x, p.y)));
        parked.arrived = true;
        bookings.put(parked.car, parked);
    }

    private void space(String id, String floor, String type, String mac, String key, double x, double y) {
        spaces.put(id, new Space(id, BUILDING, floor, type, mac, key, x, y));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            Reply reply;
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), form);
            }
            byte[] body = (reply == null ? "not found" : reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    (reply == null ? "text/plain" : reply.type) + "; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private Reply answer(String path, Map<String, String> form) {
        String car = form.get("car_num");
        String depotCode = form.get("depot_code");
        Booking booking = car == null ? null : bookings.get(car);
        Map<String, Object> json = new LinkedHashMap<>();
        switch (path) {
            case "/version.do":
                return text(String.valueOf(latestVersion));
            case "/login.do": {
                User user = users.get(form.get("car_owner_um"));
                if (user != null && user.pwd.equals(form.get("car_owner_pwd"))) {
                    json.put("login_state", "1");
                    json.put("car_owner_um", user.um);
                    json.put("car_owner_pwd", user.pwd);
                } else {
                    json.put("login_state", "0");
                }
                return json(json);
            }
            case "/register.do": {
                String um = form.get("car_owner_um");
                String pwd = form.get("car_owner_pwd");
                if (um != null && users.containsKey(um)) {
                    json.put("register_state", "1");
                } else if (um == null || um.isEmpty() || pwd == null || pwd.isEmpty()) {
                    json.put("register_state", "3");
                } else {
                    String tel = form.get("car_owner_tel");
                    users.put(um, new User(um, pwd, tel == null ? "" : tel));
                    json.put("register_state", "2");
                    json.put("car_owner_um", um);
                    json.put("car_owner_pwd", pwd);
                }
                return json(json);
            }
            case "/station.do": {
                List<Object> common = new ArrayList<>();
                for (Depot depot : depots.values()) {
                    Map<String, Object> station = new LinkedHashMap<>();
                    station.put("depot_code", depot.code);
                    station.put("depot_name", depot.name);
                    station.put("depot_addr", depot.addr);
                    int[] counts = counts(depot.code, null);
                    station.put("sumPark", counts[0]);
                    station.put("usable_park", counts[1]);
                    common.add(station);
                }
                json.put("common", common);
                return json(json);
            }
            case "/carNum.do": {
                User user = users.get(form.get("car_owner_um"));
                return new Reply("application/json", gson.toJson(user == null ? new ArrayList<String>() : user.cars));
            }
            case "/parkMessage.do": {
                Depot depot = depotCode == null ? null : depots.get(depotCode);
                if (depot != null) {
                    putDepot(json, depot);
                    int[] counts = counts(depot.code, null);
                    json.put("sumPark", counts[0]);
                    json.put("usable_park", counts[1]);
                    Map<String, Boolean> types = new LinkedHashMap<>();
                    for (Space space : spaces.values()) {
                        if (space.depot.equals(depot.code)) {
                            types.put(space.type, true);
                        }
                    }
                    List<Object> common = new ArrayList<>();
                    for (String type : types.keySet()) {
                        Map<String, Object> message = new LinkedHashMap<>();
                        counts = counts(depot.code, type);
                        message.put("type_name", type);
                        message.put("sumPark", counts[0]);
                        message.put("usable_park", counts[1]);
                        common.add(message);
                    }
                    json.put("common", common);
                }
                return json(json);
            }
            case "/checkAppoint.do": {
                Depot depot = depotCode == null ? null : depots.get(depotCode);
                Space space = booking == null ? null : spaces.get(booking.space);
                boolean here = space != null && space.depot.equals(depotCode);
                json.put("appoint_state", !here ? "0" : booking.arrived ? "3" : "1");
                json.put("car_num", car);
                json.put("depot_code", depotCode);
                json.put("depot_name", depot == null ? null : depot.name);
                if (here) {
                    json.put("park_name", space.id);
                    json.put("type_name", space.type);
                    json.put("appoint_plan_time2",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(booking.time + BOOKING_HOLD)));
                }
                return json(json);
            }
            case "/appoint.do": {
                json.put("car_num", car);
                json.put("depot_code", depotCode);
                if (booking != null) {
                    json.put("appoint_state", booking.arrived ? "3" : "1");
                    return json(json);
                }
                Space free = null;
                for (Space space : spaces.values()) {
                    if (space.depot.equals(depotCode) && !taken(space.id)) {
                        free = space;
                        break;
                    }
                }
                if (car == null || free == null) {
                    json.put("appoint_state", "2");
                    return json(json);
                }
                booking = new Booking(car, free.id, System.currentTimeMillis());
                booking.path = path(free);
                bookings.put(car, booking);
                json.put("appoint_state", "6");
                json.put("park_name", free.id);
                return json(json);
            }
            case "/cancelAppoint.do":
                return text(car != null && bookings.remove(car) != null ? "1" : "0");
            case "/navigation.do":
                if (booking != null) {
                    json.put("depot_code", spaces.get(booking.space).depot);
                    json.put("car_num", car);
                    json.put("park_name", booking.space);
                }
                return json(json);
            case "/parkNum.do":
                if (booking != null) {
                    Space space = spaces.get(booking.space);
                    json.put("park_num", space.id);
                    json.put("discern_code", space.mac);
                    json.put("lock_key", space.key);
                    json.put("park_x", space.x);
                    json.put("park_y", space.y);
                }
                return json(json);
            case "/address.do": {
                if (booking == null) {
                    json.put("codes", takenIds(BUILDING, null));
                    return json(json);
                }
                Space space = spaces.get(booking.space);
                if (booking.path == null) {
                    booking.path = path(space);
                }
                Vertex at = booking.path.get(booking.step);
                if (booking.step == booking.path.size() - 1) {
                    booking.arrived = true;
                } else {
                    booking.step++;
                }
                json.put("way_x", at.x);
                json.put("way_y", at.y);
                json.put("start_floor_num", at.floor);
                json.put("park_x", space.x);
                json.put("park_y", space.y);
                json.put("end_floor_num", space.floor);
                json.put("parkCode", space.id);
                json.put("park_num", space.id);
                json.put("codes", takenIds(space.depot, space.id));
                json.put("discern_code", space.mac);
                json.put("lock_key", space.key);
                return json(json);
            }
            case "/deleteDate.do":
                seed();
                return json(json);
            default:
                return null;
        }
    }

    private void putDepot(Map<String, Object> json, Depot depot) {
        json.put("depot_code", depot.code);
        json.put("depot_name", depot.name);
        json.put("depot_addr", depot.addr);
    }

    private boolean taken(String spaceId) {
        for (Booking booking : bookings.values()) {
            if (booking.space.equals(spaceId)) {
                return true;
            }
        }
        return false;
    }

    /** Spaces of the depot (of the type, when given): {all, not taken}. */
    private int[] counts(String depot, String type) {
        int[] counts = new int[2];
        for (Space space : spaces.values()) {
            if (space.depot.equals(depot) && (type == null || space.type.equals(type))) {
                counts[0]++;
                if (!taken(space.id)) {
                    counts[1]++;
                }
            }
        }
        return counts;
    }

    /** Ids of the depot's taken spaces, in id order, leaving out one. */
    private List<String> takenIds(String depot, String except) {
        List<String> ids = new ArrayList<>();
        for (Space space : spaces.values()) {
            if (space.depot.equals(depot) && !space.id.equals(except) && taken(space.id)) {
                ids.add(space.id);
            }
        }
        return ids;
    }

    /**
     * The car's steps from the entrance to the space: the route's vertices, each stretch on one floor cut
     * into steps of at most STEP metres. The last step is the space point itself, the very doubles that
     * park_x/park_y send, because the app compares them with ==.
     */
    private List<Vertex> path(Space space) {
        Vertex end = new Vertex(space.floor, space.x, space.y);
        List<Vertex> points = new ArrayList<>(
                routeVertices(ENTRANCE_FLOOR, ENTRANCE_X, ENTRANCE_Y, space.floor, space.x, space.y));
        Vertex last = points.isEmpty() ? null : points.get(points.size() - 1);
        if (last != null && last.floor.equals(end.floor) && distance(last, end) < 0.01) {
            points.set(points.size() - 1, end);
        } else {
            points.add(end);
        }
        List<Vertex> steps = new ArrayList<>();
        steps.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            Vertex a = steps.get(steps.size() - 1);
            Vertex b = points.get(i);
            if (!a.floor.equals(b.floor)) {
                steps.add(b);
                continue;
            }
            double d = distance(a, b);
            if (d == 0) {
                steps.set(steps.size() - 1, b);
                continue;
            }
            int n = (int) Math.ceil(d / STEP);
            for (int k = 1; k < n; k++) {
                steps.add(new Vertex(b.floor, a.x + (b.x - a.x) * k / n, a.y + (b.y - a.y) * k / n));
            }
            steps.add(b);
        }
        return steps;
    }

    /** The route's vertices in travel order, each with its floor. */
    private List<Vertex> routeVertices(String fromFloor, double fx, double fy, String toFloor, double tx, double ty) {
        List<Vertex> out = new ArrayList<>();
        for (RoutePlanner.Step s : RoutePlanner.plan(dataDir, BUILDING, fromFloor, fx, fy, toFloor, tx, ty)) {
            out.add(new Vertex(s.floorId, s.x, s.y));
        }
        return out;
    }

    private static double distance(Vertex a, Vertex b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    private Reply json(Map<String, Object> json) {
        return new Reply("application/json", gson.toJson(json));
    }

    private static Reply text(String body) {
        return new Reply("text/plain", body);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
