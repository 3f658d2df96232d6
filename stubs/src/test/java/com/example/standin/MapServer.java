// Stand-in for the engine's map services (indoor-service.example:18090, styles-service.example,
// path.indoorsdk.example, new-sdkpath.indoorsdk.example:18090), which can't be had. Plain Java on
// com.sun.net.httpserver, loopback only; the engine reaches it through the system property
// midaza.service.url. It serves building floors, floor GeoJSON layers, map themes and the road network
// from the files under dataDir, and online routes computed by RoutePlanner over that road network.
// Start with start(port, dataDir).
package com.example.standin;

import com.midaza.gl.util.ByteXorCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MapServer {

    private final HttpServer server;
    private final File dataDir;

    private MapServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static MapServer start(int port, File dataDir) {
        try {
            MapServer mapServer = new MapServer(port, dataDir);
            mapServer.server.start();
            return mapServer;
        } catch (IOException e) {
            throw new IllegalStateException("map server: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            // parts[0] is the empty text before the leading slash.
            String first = parts.length > 1 ? parts[1] : "";
            boolean keyed = "floor".equals(first) || "geojson".equals(first) || "navi".equals(first);
            String appKey = exchange.getRequestHeaders().getFirst("APPKEY");
            if (keyed && (appKey == null || appKey.isEmpty())) {
                status = 401;
            } else {
                String text = answer(parts, exchange.getRequestURI().getRawQuery());
                if (text == null) {
                    status = 404;
                } else {
                    body = text.getBytes(StandardCharsets.UTF_8);
                    // The engine XOR-decodes these bodies; the codec is its own inverse and keys on
                    // the whole body's length.
                    if (keyed) {
                        body = ByteXorCodec.decode(body);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (body.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * The plain reply text for the path, or null for an unknown path or id.
     */
    private String answer(String[] parts, String rawQuery) throws IOException {
        String first = parts.length > 1 ? parts[1] : "";
        if (parts.length == 4 && "floor".equals(first)
                && ("bybuilding".equals(parts[2]) || "bymap".equals(parts[2]))) {
            return read("floors", parts[3]);
        }
        if (parts.length == 3 && "geojson".equals(first)) {
            return read("geojson", parts[2]);
        }
        if (parts.length == 4 && "path".equals(first) && "treated".equals(parts[2])) {
            return read("path", parts[3]);
        }
        if (parts.length == 3 && "mapTheme".equals(first) && "getMapStyle".equals(parts[2])) {
            return read("themes", "list");
        }
        if (parts.length == 4 && "mapTheme".equals(first) && "getMapStyleJson".equals(parts[2])) {
            String style = parts[3].matches("\\d+") ? read("themes", parts[3]) : null;
            return style == null ? null : "{\"code\":0,\"data\":" + style + "}";
        }
        if (parts.length == 2 && "navi".equals(first)) {
            String route = RoutePlanner.navi(dataDir, query(rawQuery));
            return route != null ? route : "{\"code\":0,\"data\":{\"features\":[]}}";
        }
        return null;
    }

    /**
     * dataDir/folder/id.json as text, or null when the id is not a plain name or there is no file.
     */
    private String read(String folder, String id) throws IOException {
        if (!id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(new File(dataDir, folder), id + ".json");
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
