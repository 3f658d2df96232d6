/*
 * Exercises the Midaza view through its public API and synthetic touches under Robolectric. Each
 * test starts from a shown building, acts on the view, then checks results either directly or by
 * polling with waitUntil and waitFor. Those helpers run against the events list and other state
 * kept by MapTestSupport. Touch input goes through touch(). It keeps one down time for all events
 * of a gesture, dispatches each event to the view and advances the main looper 16 ms afterwards,
 * so gesture timers and animation frames run between events. Assertions made right after a call
 * rely on that call taking effect at once; everything else is waited for.
 */
package com.midaza.gl.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midaza.gl.MapEngine;
import com.midaza.gl.MapTestSupport;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Midaza's view jobs through the map as an app embeds it: a Midaza in an activity, the map-service
 * stand-in and the GL host stand-in.
 */
public class MidazaViewTest extends MapTestSupport {

    @Before
    public void show() {
        // The 400 ms idle lets the first load report its events before any test reads
        // events.get(0).
        showBuilding();
        idle(400);
    }

    @Test
    public void loadMapShowsDefaultFloorAndFloorViewSwitches() {
        // Holds only if "ready" is the first thing logged after the building is shown.
        assertEquals("ready", events.get(0));
        assertEquals("0A2L01F01", midaza.getCurrentFloorId());
        FloorView floors = find(FloorView.class);
        // One child per floor in floor order, labelled with the floor code: F01, then F02.
        assertEquals(2, floors.getChildCount());
        assertEquals("F01", ((TextView) floors.getChildAt(0)).getText().toString());
        assertEquals("F02", ((TextView) floors.getChildAt(1)).getText().toString());

        // Clicking the second entry starts a switch that logs a begin and an end event for the
        // target floor; both must appear before the floor id is read.
        floors.getChildAt(1).performClick();
        waitFor("begin 0A2L01F02");
        waitFor("end 0A2L01F02");
        assertEquals("0A2L01F02", midaza.getCurrentFloorId());

        // An unknown floor id is reported as the last event, using the exception's simple class
        // name, and is not thrown. It must be recorded before switchFloor returns, because no wait
        // precedes the check.
        midaza.switchFloor("0A2L01F09");
        assertEquals("error IllegalArgumentException", events.get(events.size() - 1));
        // Cleared so the coming waitFor cannot be satisfied by the "end 0A2L01F01" event logged
        // during setup.
        events.clear();
        midaza.switchFloor("0A2L01F01");
        waitFor("end 0A2L01F01");
        assertEquals("0A2L01F01", midaza.getCurrentFloorId());

        // A building without floors is reported, not thrown.
        try {
            // dataSourceCache is a static field of MapEngine, which is why cache.get(null) is
            // used. An empty floor list is planted for building 0A2L09 so that loadMap finds the
            // building but no floors in it.
            Field cache = MapEngine.class.getDeclaredField("dataSourceCache");
            cache.setAccessible(true);
            ((IDataSourceCache) cache.get(null)).putFloorDataWithBuilding("0A2L09", new ArrayList<FloorDataModel>());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Cleared so the wait can only match the error raised by this loadMap.
        events.clear();
        midaza.loadMap("0A2L09");
        waitFor("error IllegalArgumentException");
    }

    @Test
    public void widgetsFollowTheMap() {
        final double zoom = midaza.getMapZoomLevel();
        ZoomView zoomView = find(ZoomView.class);
        // Child 0 brings the map closer, which lowers getMapZoomLevel; child 1 does the reverse.
        // The 0.2 margin demands a real zoom step, not rounding noise.
        zoomView.getChildAt(0).performClick();
        waitUntil(() -> midaza.getMapZoomLevel() < zoom - 0.2);
        final double closer = midaza.getMapZoomLevel();
        zoomView.getChildAt(1).performClick();
        waitUntil(() -> midaza.getMapZoomLevel() > closer + 0.2);
        // The scale text must be a number with optional decimals, a space and "m" or "km", for
        // example "50 m" or "1.5 km".
        assertTrue(find(ScaleView.class).getText().toString().matches("\\d+(\\.\\d+)? k?m"));

        // Compass visibility is checked without waiting, so enableMapCompass must apply it at
        // once: GONE when disabled, VISIBLE again when re-enabled.
        midaza.enableMapCompass(false);
        assertEquals(View.GONE, find(CompassView.class).getVisibility());
        midaza.enableMapCompass(true);
        assertEquals(View.VISIBLE, find(CompassView.class).getVisibility());
    }

    @Test
    public void tapsAndLongPressReachTheListeners() {
        // Listeners log x truncated to int, so the expected strings can be built from the same cx
        // and compared exactly.
        midaza.setOnMapSingleTapListener((x, y) -> events.add("tap " + (int) x));
        midaza.setOnMapLongPressListener((x, y) -> events.add("long " + (int) x));
        final float cx = midaza.getWidth() / 2f;
        final float cy = midaza.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        // The tap is only looked for after this 400 ms idle, which gives it time to be reported
        // rather than held as the possible start of a double tap.
        idle(400);
        assertTrue(events.contains("tap " + (int) cx));

        final double zoom = midaza.getMapZoomLevel();
        // With no double-tap listener set, a double tap zooms the map closer, so the level drops
        // by more than 0.2.
        doubleTap(cx, cy);
        waitUntil(() -> midaza.getMapZoomLevel() < zoom - 0.2);
        idle(400);
        // A listener that returns true takes over the double tap. The map's zoom must then stay at
        // closer within 1e-6.
        midaza.setOnMapDoubleTapListener((x, y) -> {
            events.add("double");
            return true;
        });
        double closer = midaza.getMapZoomLevel();
        doubleTap(cx, cy);
        idle(400);
        assertTrue(events.contains("double"));
        assertEquals(closer, midaza.getMapZoomLevel(), 1e-6);

        // x is shifted by one pixel so the long-press string cannot be confused with the earlier
        // tap's. Holding 800 ms before lifting gives the long press time to fire.
        touch(MotionEvent.ACTION_DOWN, cx + 1, cy);
        idle(800);
        touch(MotionEvent.ACTION_UP, cx + 1, cy);
        assertTrue(events.contains("long " + (int) (cx + 1)));
    }

    @Test
    public void dragMovesTheMapUnlessDisabled() {
        midaza.setOnMapMoveListener(new OnMapMoveListener() {
            @Override
            public void onMoveBegin() {
                events.add("move begin");
            }

            @Override
            public void onMoveEnd() {
                events.add("move end");
            }
        });
        final float cx = midaza.getWidth() / 2f;
        final float cy = midaza.getHeight() / 2f;
        // World point under the screen centre, captured before the drag so its new screen position
        // shows which way the map moved.
        final Coordinate under = midaza.screenCoordinate2WorldCoordinate(cx, cy);
        // Eight moves of 10 px to the right carry the finger 80 px, so the tracked point should
        // end well over 10 px right of the centre.
        drag(cx, cy, 8, 10, 0);
        assertTrue(events.contains("move begin"));
        waitFor("move end");
        // The map follows the finger: the point that was under it moves right.
        waitUntil(() -> midaza.worldCoordinate2ScreenCoordinate(under).x > cx + 10);
        idle(400);

        // With movement disabled, the same 80 px drag must leave the centre unchanged on both
        // axes.
        midaza.setEnableMapMove(false);
        Coordinate center = midaza.getMapCenterPoint();
        drag(cx, cy, 8, 10, 0);
        idle(400);
        assertEquals(center.x, midaza.getMapCenterPoint().x, 1e-6);
        assertEquals(center.y, midaza.getMapCenterPoint().y, 1e-6);
    }

    @Test
    public void twoFingerGesturesScaleRotateAndTilt() {
        final float cx = midaza.getWidth() / 2f;
        final float cy = midaza.getHeight() / 2f;
        final double zoom = midaza.getMapZoomLevel();
        // pinch out: the fingers spread, the map comes closer
        twoFingers(t -> new float[]{cx - 30 - 100 * t, cy, cx + 30 + 100 * t, cy});
        waitUntil(() -> midaza.getMapZoomLevel() < zoom - 0.1);
        idle(400);

        // World point 100 px right of centre, captured before the twist. Afterwards it must sit
        // more than 20 px above the centre row.
        final Coordinate right = midaza.screenCoordinate2WorldCoordinate(cx + 100, cy);
        // counter-clockwise twist by 60 degrees: the map turns with the fingers
        twoFingers(t -> {
            // Screen y grows downward, so a negative angle lifts the right finger and the pair
            // turns counter-clockwise as seen. At t = 1 the right finger is at (cx + 50, cy -
            // 86.6), since cos 60° is 0.5 and sin 60° is about 0.866.
            double a = Math.toRadians(-60 * t);
            float dx = (float) (100 * Math.cos(a));
            float dy = (float) (100 * Math.sin(a));
            return new float[]{cx - dx, cy - dy, cx + dx, cy + dy};
        });
        waitUntil(() -> midaza.worldCoordinate2ScreenCoordinate(right).y < cy - 20);
        idle(400);
        // The compass view's rotation must equal getMapRotate, compared as floats within 0.01.
        assertEquals((float) midaza.getMapRotate(), find(CompassView.class).getRotation(), 0.01f);

        final float skew = midaza.getMapSkewAngle();
        // both fingers up together, side by side
        twoFingers(t -> new float[]{cx - 60, cy + 100 - 100 * t, cx + 60, cy + 100 - 100 * t});
        waitUntil(() -> midaza.getMapSkewAngle() > skew + 1);
    }

    @Test
    public void overlaysFollowTheirFloorAndLocationMarkerMoves() {
        final float cx = midaza.getWidth() / 2f;
        final float cy = midaza.getHeight() / 2f;
        // The marker is anchored at the world point under the screen centre.
        Coordinate point = midaza.screenCoordinate2WorldCoordinate(cx, cy);
        final SimpleImageMarker marker = midaza.addMapOverlay(
                new SimpleImageMarker(controller.get(), point, "0A2L01F01"));
        waitUntil(() -> marker.getVisibility() == View.VISIBLE && marker.getWidth() > 0);
        midaza.refreshMapOverlay();
        idle(100);
        // The marker's horizontal middle and its bottom edge must sit on the anchor point, within
        // 2 px.
        assertEquals(cx, marker.getX() + marker.getWidth() / 2f, 2f);
        assertEquals(cy, marker.getY() + marker.getHeight(), 2f);
        // The jump lifts the whole marker, its height kept.
        final int top = marker.getTop();
        final int height = marker.getHeight();
        ShadowChoreographer.setPaused(true); // frames come with the waits below, not all at once
        marker.startJumpAnimation(50, 1000L, false);
        // A jump of 50 over 1000 ms is caught partway: the top has risen more than 20 px, and the
        // unchanged height shows the view was moved, not stretched.
        waitUntil(() -> marker.getTop() < top - 20);
        assertEquals(height, marker.getHeight());
        // Frames run normally again for the rest of the test.
        ShadowChoreographer.setPaused(false);

        midaza.switchFloor("0A2L01F02");
        waitFor("end 0A2L01F02");
        midaza.refreshMapOverlay();
        // The marker belongs to F01. After switching to F02 and refreshing, it is hidden with
        // INVISIBLE but stays attached until removeMapOverlay detaches it.
        waitUntil(() -> marker.getVisibility() == View.INVISIBLE);
        midaza.removeMapOverlay(marker);
        idle(100);
        assertNull(marker.getParent());

        // The location marker is centred on its point vertically, unlike the image marker, which
        // rests on it with its bottom edge.
        midaza.updateLocation("0A2L01F02", false, point.x, point.y);
        final SimpleLocationMarker location = findLocationMarker();
        waitUntil(() -> location.getVisibility() == View.VISIBLE && location.getWidth() > 0);
        assertEquals(cy, location.getY() + location.getHeight() / 2f, 2f);
        final Coordinate right = midaza.screenCoordinate2WorldCoordinate(cx + 50, cy);
        // The second position is 50 px to the right. The 1200 ms idle lets the marker's move
        // finish before the refresh and the x check.
        midaza.updateLocation("0A2L01F02", false, right.x, right.y);
        idle(1200);
        midaza.refreshMapOverlay();
        idle(100);
        assertEquals(cx + 50, location.getX() + location.getWidth() / 2f, 2f);
        // The azimuth is read back as the marker's rotation with no wait in between.
        midaza.updatemAzimuth(30f);
        assertEquals(30f, location.getRotation(), 0.01f);

        midaza.removeLocationMarker();
        idle(100);
        assertNull(location.getParent());
        midaza.clearMapOverlay();

        // A marker set while the default one is shown takes its place on the map.
        midaza.updateLocation("0A2L01F02", false, point.x, point.y);
        final SimpleLocationMarker shown = findLocationMarker();
        final SimpleLocationMarker custom = new SimpleLocationMarker(controller.get());
        // A custom marker set while the default one is shown replaces it on the next location
        // update: custom attached and visible, default detached.
        midaza.setLocationMarker(custom);
        midaza.updateLocation("0A2L01F02", false, right.x, right.y);
        waitUntil(() -> custom.getParent() != null && custom.getVisibility() == View.VISIBLE);
        assertNull(shown.getParent());
        // A disabled marker stays off the map through later updates.
        midaza.enableLocationMarker(false);
        waitUntil(() -> custom.getParent() == null);
        midaza.updatemAzimuth(10f);
        midaza.updateLocation("0A2L01F02", false, point.x, point.y);
        idle(400);
        assertNull(custom.getParent());

        // The map grown after the first overlay pass: a marker in the new part shows.
        final int h = midaza.getHeight();
        // The view grows by 200 px. The wait also requires the map centre to project to the new
        // vertical middle, which shows the projection is using the new size.
        midaza.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h + 200));
        waitUntil(() -> midaza.getHeight() == h + 200
                && Math.abs(midaza.worldCoordinate2ScreenCoordinate(midaza.getMapCenterPoint()).y - (h + 200) / 2.0) < 1);
        // y = h + 150 lies below the old bottom edge, so this marker can only show in the newly
        // grown area.
        final SimpleImageMarker low = midaza.addMapOverlay(new SimpleImageMarker(controller.get(),
                midaza.screenCoordinate2WorldCoordinate(cx, h + 150), "0A2L01F02"));
        waitUntil(() -> low.getParent() != null && low.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchesFindBuildingFeatures() {
        // searchMapFeatureById covers only the floor shown, F01: F01's P01 is found and F02's P01
        // gives null.
        assertEquals("P01", midaza.searchMapFeatureById("0A2L01F01P01").getDisplay());
        assertNull(midaza.searchMapFeatureById("0A2L01F02P01"));
        assertEquals("0A2L01F01R01", midaza.searchMapFeatureByDisplay("Office").get(0).getId());
        // Polled rather than asserted once, so the all-floors result may fill in after the first
        // call; it must then cover features of both floors.
        waitUntil(() -> ids(midaza.searchMapFeatureByDisplayWithAllFloors("P0")).contains("0A2L01F02P02"));
        List<String> all = ids(midaza.searchMapFeatureByDisplayWithAllFloors("P0"));
        assertTrue(all.contains("0A2L01F01P04"));
        assertTrue(ids(midaza.searchMapFeatureByIdWithAllFloors("0A2L01F02P01")).contains("0A2L01F02P01"));
        assertTrue(ids(midaza.searchMapFeaturesByWorldCoordinate(
                new Coordinate(13555755.0, 3656062.0))).contains("0A2L01F01P02"));

        GeometryFactory gf = MapEngine.GEOMETRY_FACTORY;
        Feature aisle = new Feature();
        aisle.setId("aisle");
        // The road net is one horizontal line at y 3656069 from x 13555705 to 13555795, plus a
        // point feature with id P01 at P01's coordinates. Each Coordinate is converted to a JTS
        // coordinate for the geometry factory.
        aisle.setGeometry(gf.createMultiLineString(new LineString[]{gf.createLineString(new com.vividsolutions.jts.geom.Coordinate[]{
                new Coordinate(13555705, 3656069).toJTSCoordinate(), new Coordinate(13555795, 3656069).toJTSCoordinate()})}));
        Feature space = new Feature();
        space.setId("P01");
        space.setGeometry(gf.createPoint(new Coordinate(13555752.7463767, 3656062.39609395).toJTSCoordinate()));
        FeatureCollection roads = new FeatureCollection();
        roads.addFeature(aisle);
        roads.addFeature(space);
        midaza.submitMapRoadNetRenderer(roads, 0xFF2196F3, 4f);
        // Polled until the submitted road net can be searched. A query 0.5 above the line, with
        // tolerance 1, hits "aisle".
        waitUntil(() -> midaza.searchMapRoadNetLineByWorldCoordinate(new Coordinate(13555750, 3656069.5), 1) != null);
        assertEquals("aisle", midaza.searchMapRoadNetLineByWorldCoordinate(
                new Coordinate(13555750, 3656069.5), 1).getId());
        assertEquals("P01", midaza.searchMapRoadNetPointByWorldCoordinate(
                new Coordinate(13555752.5, 3656062.5), 1).getId());
        // The first point query lies about 0.27 from P01 and matches; this one lies about 7.25
        // away on x and misses at tolerance 1.
        assertNull(midaza.searchMapRoadNetPointByWorldCoordinate(new Coordinate(13555760, 3656062.5), 1));
    }

    @Test
    public void clearCacheMakesFloorsLoadAnew() {
        // stopMaps and startMaps bracket the test in try/finally so later tests get them back even
        // if an assertion fails. After clearCache, the switch must report an error and never log
        // its end event.
        stopMaps();
        try {
            midaza.clearCache();
            midaza.switchFloor("0A2L01F02");
            waitUntil(() -> events.toString().contains("error"));
            assertFalse(events.contains("end 0A2L01F02"));
        } finally {
            startMaps();
        }
    }

    @Test
    public void reloadStyleTellsTheListenerAndTheNextFloorTakesTheStyle() {
        final List<Boolean> heard = new ArrayList<>();
        // heard is checked without waiting, so the listener must have been called with true before
        // reloadStyle returns.
        midaza.reloadStyle(context, "stubs/data/themes/2.json", heard::add);
        assertEquals(Arrays.asList(true), heard);
        midaza.switchFloor("0A2L01F02");
        // The next floor shown must draw F02's P01 with the fill from the reloaded style, compared
        // in rgba form.
        waitUntil(() -> rgba(0xFF2E6B3A).equals(fill(midaza, "0A2L01F02P01")));
    }

    // ---------------------------------------------------------------- helpers

    private static List<String> ids(List<Feature> features) {
        List<String> ids = new ArrayList<>();
        // Null entries in a search result are skipped rather than failing the test.
        for (Feature f : features) {
            if (f != null) ids.add(f.getId());
        }
        return ids;
    }

    private <T extends View> T find(Class<T> type) {
        View v = find(midaza, type);
        // A missing widget fails with its type's simple name as the message.
        assertNotNull(type.getSimpleName(), v);
        return type.cast(v);
    }

    private SimpleLocationMarker findLocationMarker() {
        // The marker may be added after a delay, so it is polled for before being fetched.
        waitUntil(() -> find(midaza, SimpleLocationMarker.class) != null);
        return (SimpleLocationMarker) find(midaza, SimpleLocationMarker.class);
    }

    /**
     * Down time of the current gesture, set on ACTION_DOWN and reused by every later event until
     * the next one.
     */
    private long downTime;

    private void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent e = touchEvent(downTime, action, xy);
        midaza.dispatchTouchEvent(e);
        // Each event is recycled right after dispatch and never reused.
        e.recycle();
        // Advancing 16 ms after each event, about one frame, lets timers and animations run
        // between touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A 60 ms gap between the two taps keeps them close enough to count as one double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x, float y, int steps, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
        }
        touch(MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
    }

    /**
     * Two fingers go down at path(0), move in 10 steps to path(1) and lift.
     */
    private void twoFingers(Path path) {
        float[] p = path.at(0f);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The second finger's down event and every later move carry both pointers as x0, y0, x1,
        // y1 from path.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p);
        for (int i = 1; i <= 10; i++) {
            p = path.at(i / 10f);
            touch(MotionEvent.ACTION_MOVE, p);
        }
        // The second finger (index 1) lifts first; the last ACTION_UP carries only the first
        // finger's coordinates.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    private interface Path {
        float[] at(float t);
    }

    private void waitFor(final String event) {
        // Checks only that the event occurred, not its position or order in events.
        waitUntil(() -> events.contains(event));
    }
}
