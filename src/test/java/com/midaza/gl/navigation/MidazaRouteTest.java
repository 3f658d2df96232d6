package com.midaza.gl.navigation;

import static com.midaza.gl.navigation.NavigateManagerTest.AISLE_Y;
import static com.midaza.gl.navigation.NavigateManagerTest.ENTRANCE_X;
import static com.midaza.gl.navigation.NavigateManagerTest.ENTRANCE_Y;
import static com.midaza.gl.navigation.NavigateManagerTest.F01;
import static com.midaza.gl.navigation.NavigateManagerTest.F02;
import static com.midaza.gl.navigation.NavigateManagerTest.P01_X;
import static com.midaza.gl.navigation.NavigateManagerTest.P01_Y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.MapTestSupport;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.exception.NavigateException;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Routes on the map view: requested, drawn for the floor shown, changed by hand, followed by the
 * camera, and walked by mock positions across a floor change.
 */
public class MidazaRouteTest extends MapTestSupport {
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicReference<NavigateException> failed = new AtomicReference<>();

    @Before
    public void show() {
        showBuilding();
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
    }

    private static Coordinate last(Feature line) {
        Coordinate[] coordinates = line.getGeometry().getCoordinates();
        return coordinates[coordinates.length - 1];
    }

    @Test
    public void requestedRouteIsDrawnOnTheFloorShownAndCanBeChangedByHand() throws Exception {
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F01);
        waitUntil(() -> succeeded.get() == 1 || failed.get() != null);
        assertNull(failed.get());
        waitUntil(() -> midaza.getNavigationRouteSize() == 1);
        Feature line = midaza.getNavigationRoute(0);
        assertEquals(ENTRANCE_X, line.getGeometry().getCoordinates()[0].x, 1e-6);
        assertEquals(AISLE_Y, line.getGeometry().getCoordinates()[0].y, 1e-6);
        assertEquals(P01_Y, last(line).y, 1e-6);

        midaza.clearNavigateRoute();
        waitUntil(() -> midaza.getNavigationRouteSize() == 0);
        FeatureCollection route = midaza.getNavigateManager().getRouteByFloorId(F01);
        midaza.addNavigationRoute(route);
        waitUntil(() -> midaza.getNavigationRouteSize() == 1);
        midaza.removeNavigationRouteById("0");
        waitUntil(() -> midaza.getNavigationRouteSize() == 0);

        midaza.setNavigateLayerVisible(false);
        waitUntil(() -> !layer(midaza, "navigationLayer").isVisible());
        midaza.setNavigateLayerVisible(true);
        waitUntil(() -> layer(midaza, "navigationLayer").isVisible());

        // A floor the building does not have gives no route, reported to the route listener.
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, "0A2L01F09", P01_X, P01_Y, F01);
        waitUntil(() -> failed.get() != null);
        assertEquals(NavigateException.NO_ROUTE_ERROR, failed.get().getCode());
        assertEquals(1, succeeded.get());
    }

    @Test
    public void navigationMovesTheCameraAndMockWalkFollowsTheRouteToTheOtherFloor() throws Exception {
        midaza.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        waitUntil(() -> succeeded.get() == 1 || failed.get() != null);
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
        waitUntil(() -> F02.equals(midaza.getCurrentFloorId()));
        waitUntil(() -> midaza.getNavigationRouteSize() > 0
                && Math.abs(last(midaza.getNavigationRoute(midaza.getNavigationRouteSize() - 1)).y - P01_Y) < 1e-6);
        assertTrue(manager.isNavigating());
        assertFalse(manager.isPause());
    }
}
