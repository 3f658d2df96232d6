package com.midaza.gl.navigation;

import static com.midaza.gl.navigation.NavigateManagerTest.AISLE_Y;
import static com.midaza.gl.navigation.NavigateManagerTest.ENTRANCE_X;
import static com.midaza.gl.navigation.NavigateManagerTest.ENTRANCE_Y;
import static com.midaza.gl.navigation.NavigateManagerTest.F01;
import static com.midaza.gl.navigation.NavigateManagerTest.F02;
import static com.midaza.gl.navigation.NavigateManagerTest.P01_X;
import static com.midaza.gl.navigation.NavigateManagerTest.P01_Y;
import static com.midaza.gl.navigation.NavigateManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.standin.MapServer;
import com.midaza.gl.MapEngine;
import com.midaza.gl.layer.BaseLayer;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Routes on the map view: requested, drawn for the floor shown, changed by hand, followed by the
 * camera, and walked by mock positions across a floor change.
 */
@RunWith(RobolectricTestRunner.class)
public class MidazaRouteTest {

    private MapServer server;
    private Midaza midaza;
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicReference<NavigateException> failed = new AtomicReference<>();
    private final AtomicReference<Exception> mapFailure = new AtomicReference<>();
    private final AtomicReference<String> floorShown = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = MapServer.start(18090, new File("stubs/data"));
        System.setProperty("midaza.service.url", "http://127.0.0.1:18090");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity.getApplicationContext(), "key");
        midaza = new Midaza(activity);
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception e) {
                mapFailure.set(e);
            }
        });
        midaza.addOnMapFloorChangeListener(new OnFloorChangeListener() {
            @Override
            public void onFloorChangedBegin(String floorId) {
            }

            @Override
            public void onFloorChangedEnd(String floorId) {
                floorShown.set(floorId);
            }
        });
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady() {
                midaza.loadMap("0A2L01");
            }
        });
        midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override
            public void onRequestSucceed() {
                succeeded.incrementAndGet();
            }

            @Override
            public void onRequestFailed(NavigateException e) {
                failed.set(e);
            }
        });
        activity.setContentView(midaza);
        waitFor(() -> F01.equals(floorShown.get()) || mapFailure.get() != null);
        assertNull(mapFailure.get());
    }

    @After
    public void tearDown() {
        midaza.onDestroy();
        server.stop();
        System.clearProperty("midaza.service.url");
    }

    private static Coordinate last(Feature line) {
        Coordinate[] coordinates = line.getGeometry().getCoordinates();
        return coordinates[coordinates.length - 1];
    }

    private BaseLayer navigationLayer() throws Exception {
        Field mapView = Midaza.class.getDeclaredField("mapView");
        mapView.setAccessible(true);
        Object view = mapView.get(midaza);
        Method getLayer = Class.forName("com.midaza.gl.view.GlMapView").getDeclaredMethod("getLayer", String.class);
        getLayer.setAccessible(true);
        return (BaseLayer) getLayer.invoke(view, "navigationLayer");
    }

    @Test
    public void requestedRouteIsDrawnOnTheFloorShownAndCanBeChangedByHand() throws Exception {
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F01);
        waitFor(() -> succeeded.get() == 1 || failed.get() != null);
        assertNull(failed.get());
        waitFor(() -> midaza.getNavigationRouteSize() == 1);
        Feature line = midaza.getNavigationRoute(0);
        assertEquals(ENTRANCE_X, line.getGeometry().getCoordinates()[0].x, 1e-6);
        assertEquals(AISLE_Y, line.getGeometry().getCoordinates()[0].y, 1e-6);
        assertEquals(P01_Y, last(line).y, 1e-6);

        midaza.clearNavigateRoute();
        waitFor(() -> midaza.getNavigationRouteSize() == 0);
        FeatureCollection route = midaza.getNavigateManager().getRouteByFloorId(F01);
        midaza.addNavigationRoute(route);
        waitFor(() -> midaza.getNavigationRouteSize() == 1);
        midaza.removeNavigationRouteById("0");
        waitFor(() -> midaza.getNavigationRouteSize() == 0);

        midaza.setNavigateLayerVisible(false);
        waitFor(() -> !navigationLayerVisible());
        midaza.setNavigateLayerVisible(true);
        waitFor(this::navigationLayerVisible);

        // A floor the building does not have gives no route, reported to the route listener.
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, "0A2L01F09", P01_X, P01_Y, F01);
        waitFor(() -> failed.get() != null);
        assertEquals(NavigateException.NO_ROUTE_ERROR, failed.get().getCode());
        assertEquals(1, succeeded.get());
    }

    private boolean navigationLayerVisible() {
        try {
            return navigationLayer().isVisible();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void navigationMovesTheCameraAndMockWalkFollowsTheRouteToTheOtherFloor() throws Exception {
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        waitFor(() -> succeeded.get() == 1 || failed.get() != null);
        assertNull(failed.get());
        INavigateManager manager = midaza.getNavigateManager();

        // Real positions: each update moves the camera to it at the navigation zoom level.
        midaza.setNavigateZoomLevel(2.0);
        manager.start(false, 0, 0);
        midaza.updateLocation(F01, false, 13555760, AISLE_Y - 0.5);
        // Camera frames come every 16 ms; each is applied on the GL thread, given time to keep up.
        for (int t = 0; t < 1500; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        // The camera pans in screen pixels while it zooms and turns, so it lands near the point
        // (it starts about 10 m away).
        double dx = midaza.getMapCenterPoint().x - 13555760, dy = midaza.getMapCenterPoint().y - (AISLE_Y - 0.5);
        assertTrue(Math.hypot(dx, dy) < 1.5);
        assertEquals(2.0, midaza.getMapZoomLevel(), 0.05);

        // Mock walk: the map follows to the other floor and draws that floor's part of the route.
        manager.start(true, 5, 200);
        waitFor(() -> F02.equals(midaza.getCurrentFloorId()));
        waitFor(() -> midaza.getNavigationRouteSize() > 0
                && Math.abs(last(midaza.getNavigationRoute(midaza.getNavigationRouteSize() - 1)).y - P01_Y) < 1e-6);
        assertTrue(manager.isNavigating());
        assertFalse(manager.isPause());
    }
}
