package com.midaza.gl;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.standin.MapServer;
import com.example.standin.ShadowGLSurfaceView;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.label.vertex.Vertex;
import com.midaza.gl.label.vertex.VertexCache;
import com.midaza.gl.layer.BaseLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.view.event.OnFloorChangeListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the engine against the in-process map-service stand-in on 127.0.0.1:18090 (and the GL host
 * stand-in): the engine started afresh for each test, waits that idle the paused main looper with a
 * deadline, a Midaza showing building 0A2L01, and reads of GL-side state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestSupport {
    private static MapServer server;
    protected Context context;
    protected ActivityController<Activity> controller;
    protected Midaza midaza;
    private final List<ServerSocket> servers = new ArrayList<>();
    /** "ready", "begin floorId", "end floorId" and "error ExceptionClass" of the Midaza shown. */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startMaps() {
        server = MapServer.start(18090, new File("stubs/data"));
        System.setProperty("midaza.service.url", "http://127.0.0.1:18090");
    }

    @AfterClass
    public static void stopMaps() {
        server.stop();
        System.clearProperty("midaza.service.url");
    }

    @Before
    public void startEngine() {
        System.setProperty("midaza.service.url", "http://127.0.0.1:18090");
        context = RuntimeEnvironment.getApplication();
        MapEngine.start(context, "key");
        // the floors other tests loaded in this JVM, and may have changed, are fetched anew
        MapEngine.clearMemoryCache();
    }

    @After
    public void closeMap() {
        if (midaza != null) {
            midaza.onDestroy();
            controller.pause().stop().destroy();
        }
        ShadowGLSurfaceView.reset();
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /**
     * Points the engine at a loopback server that answers each request with that body, status 200
     * and Content-Length (declared, or the body's own length), and then closes the connection.
     */
    protected void serve(final String body, final Integer declaredLength) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // the request's headers
                    }
                    byte[] bytes = body.getBytes("UTF-8");
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nCache-Control: no-store\r\nContent-Length: "
                            + (declaredLength != null ? declaredLength : bytes.length) + "\r\n\r\n").getBytes("UTF-8"));
                    socket.getOutputStream().write(bytes);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty("midaza.service.url", "http://127.0.0.1:" + server.getLocalPort());
    }

    /** Puts a Midaza into a new activity, loads building 0A2L01 when ready and waits for its default floor. */
    protected void showBuilding() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        midaza = new Midaza(controller.get(), null);
        midaza.setOnMapReadyListener(() -> {
            events.add("ready");
            midaza.loadMap("0A2L01");
        });
        midaza.addOnMapFloorChangeListener(new OnFloorChangeListener() {
            @Override
            public void onFloorChangedBegin(String floorId) {
                events.add("begin " + floorId);
            }

            @Override
            public void onFloorChangedEnd(String floorId) {
                events.add("end " + floorId);
            }
        });
        midaza.setOnMidazaErrorListener(e -> events.add("error " + e.getClass().getSimpleName()));
        assertFalse(midaza.checkMapInitCompleted());
        controller.get().setContentView(midaza);
        waitUntil(() -> events.contains("end 0A2L01F01") || events.toString().contains("error"));
        assertFalse(events.toString(), events.toString().contains("error"));
    }

    /** Idles the main looper in 16 ms steps until the condition holds; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                if (condition.call()) {
                    return;
                }
                assertFalse("timed out", System.currentTimeMillis() > deadline);
                sleep(2);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper for that long in 20 ms steps, giving other threads time between them. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(2);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds what a CallBack received; filled on the main looper. */
    public static class Result<T> implements CallBack<T> {
        public T value;
        public Exception error;
        private boolean done;

        @Override
        public void onResponse(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done = true;
        }

        public Result<T> await() {
            waitUntil(() -> done);
            return this;
        }

        public T get() {
            if (error != null) {
                throw new AssertionError("failed: " + error, error);
            }
            return value;
        }
    }

    /** A touch-screen event with one finger at each x, y pair, pointer ids from 0. */
    public static MotionEvent touchEvent(long downTime, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The first view of that type at or below root, or null. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** A layer of the map view inside midaza. */
    public static BaseLayer layer(Midaza midaza, String name) {
        try {
            Method getLayer = Class.forName("com.midaza.gl.view.GlMapView").getDeclaredMethod("getLayer", String.class);
            getLayer.setAccessible(true);
            return (BaseLayer) getLayer.invoke(midaza.getChildAt(0), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static List<Float> rgba(int argb) {
        return Arrays.asList(ColorUtils.getRed(argb), ColorUtils.getGreen(argb), ColorUtils.getBlue(argb),
                ColorUtils.getAlpha(argb));
    }

    /**
     * The colour of a feature's first vertex of the "area" layer as last uploaded to its shape's colour
     * buffer (a shape of several features labels its vertices with their ids), once the GL thread is
     * idle; null while it is busy or the feature is not drawn.
     */
    public static List<Float> fill(Midaza midaza, String id) {
        try {
            if (!((ShadowGLSurfaceView) Shadow.extract(midaza.getChildAt(0))).waitForIdle(20)) {
                return null;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        FeatureLayer area = (FeatureLayer) layer(midaza, "area");
        Object shape = area == null ? null : area.findItemById(id);
        VertexCache geometry = shape == null ? null : (VertexCache) field(shape, "primaryGeometry");
        FloatBuffer buffer = shape == null ? null : (FloatBuffer) field(shape, "auxBuffer");
        if (geometry == null || buffer == null) {
            return null;
        }
        int index = 0;
        for (Vertex vertex : geometry.vertices()) {
            if (vertex.label == null || vertex.label.equals(id)) {
                break;
            }
            index++;
        }
        List<Float> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(buffer.get(index * 4 + i));
        }
        return out;
    }

    /** A field of owner or of its superclasses, whatever its access. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
