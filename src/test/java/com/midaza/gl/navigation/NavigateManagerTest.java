/*
 * Drives navigation managers made by NavigateFactory against building 0A2L01's served data. listen
 * stores each manager for tearDown to destroy and wires its callbacks into thread-safe fields,
 * which tests poll with waitUntil: request results, navigation updates, mock positions, and pause
 * and resume counts. Online managers answer a route request. Local ones first load a road network
 * in the background and refuse requests until it is ready, so those tests retry in a loop with a
 * 20 s deadline. The constants are package-visible so other tests in the package can share the
 * same points.
 */
package com.midaza.gl.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midaza.gl.MapTestSupport;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The navigation manager: online and local routes over the map stand-in's road network of
 * building 0A2L01, position following, mock walking, pause and resume, stop, clear and destroy.
 */
public class NavigateManagerTest extends MapTestSupport {

    static final String F01 = "0A2L01F01";
    static final String F02 = "0A2L01F02";
    /**
     * Routes from the entrance start at ENTRANCE_X but at AISLE_Y, so the start is placed on the
     * aisle. STAIRS_X and LIFT_X are where online and local routes change floor.
     */
    static final double ENTRANCE_X = 13555739.510415837, ENTRANCE_Y = 3656068.0385145093;
    static final double P01_X = 13555752.7463767, P01_Y = 3656062.39609395;
    static final double AISLE_Y = 3656069, STAIRS_X = 13555790, LIFT_X = 13555710;

    private INavigateManager manager;
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicReference<NavigateException> failed = new AtomicReference<>();
    /**
     * Synchronized lists, so callbacks and the test thread can both use them.
     */
    private final List<NaviInfo> updates = Collections.synchronizedList(new ArrayList<NaviInfo>());
    private final List<NodeInfo> mockPositions = Collections.synchronizedList(new ArrayList<NodeInfo>());
    private final AtomicInteger pauses = new AtomicInteger();
    private final AtomicInteger resumes = new AtomicInteger();

    @After
    public void tearDown() {
        // The field is null when a test has already destroyed the manager itself.
        if (manager != null) {
            manager.destroy();
        }
    }

    private void listen(INavigateManager navigateManager) {
        manager = navigateManager;
        manager.setNavigateRequestListener(new OnNavigateRequestListener() {
            @Override
            public void onRequestSucceed() {
                succeeded.incrementAndGet();
            }

            @Override
            public void onRequestFailed(NavigateException e) {
                failed.set(e);
            }
        });
        manager.addNavigateUpdateListener(new OnNavigateUpdateListener() {
            @Override
            public void onNavigateUpdate(NaviInfo info) {
                updates.add(info);
            }

            @Override
            public void onMockPosition(NodeInfo node) {
                mockPositions.add(node);
            }

            @Override
            public void onPauseNavi() {
                pauses.incrementAndGet();
            }

            @Override
            public void onResumeNavi() {
                resumes.incrementAndGet();
            }
        });
    }

    /** Online route from the entrance on F01 to space P01 on F02 (over the stairs at speed 5). */
    private List<PartInfo> onlineRouteToF02() {
        // Each call makes a new online manager and replaces the one tearDown will destroy.
        listen(NavigateFactory.createNavigateManager(context, "key"));
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        // Either outcome ends the wait; a failure is then reported by the null check.
        waitUntil(() -> succeeded.get() == 1 || failed.get() != null);
        assertNull(failed.get());
        return manager.getAllPartInfo();
    }

    @Test
    public void onlineRouteGivesPartsOnBothFloorsWithTheirActions() throws Exception {
        List<PartInfo> parts = onlineRouteToF02();

        assertEquals(Arrays.asList(F01, F02), manager.getAllFloorId());
        // Parts 0 and 1 are on F01, with part 1 ending at the stairs and its action going
        // upstairs. F02 starts at part 2, and part 4 arrives at P01.
        assertEquals(5, parts.size());
        assertEquals(F01, parts.get(0).getFloorId());
        assertEquals(ENTRANCE_X, parts.get(0).getStartNode().getX(), 1e-6);
        assertEquals(AISLE_Y, parts.get(0).getStartNode().getY(), 1e-6);
        assertEquals(STAIRS_X, parts.get(1).getEndNode().getX(), 1e-6);
        assertEquals(ActionState.ACTION_TURN_LEFT, parts.get(0).getNextAction());
        assertEquals(ActionState.ACTION_UPSTAIRS, parts.get(1).getNextAction());
        assertEquals(F02, parts.get(2).getFloorId());
        assertEquals(ActionState.ACTION_ARRIVE, parts.get(4).getNextAction());
        assertEquals(P01_X, parts.get(4).getEndNode().getX(), 1e-6);
        assertEquals(P01_Y, parts.get(4).getEndNode().getY(), 1e-6);
        assertNotNull(manager.getRouteByFloorId(F01));
        assertEquals("0", manager.getRouteByFloorId(F02).getFeatures().get(0).getId());
        // The total route length must be over 110 and at most 117.
        assertTrue(manager.getTotalDistance() > 110 && manager.getTotalDistance() <= 117);

        // An empty floor id is refused at once and no request goes out.
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, "", P01_X, P01_Y, F02);
        // No wait comes first, so the floor error must be reported before requestRoute returns.
        assertEquals(NavigateException.FROM_FLOOR_ERROR, failed.get().getCode());
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        waitUntil(() -> succeeded.get() == 2);
        idle(500);
        // The next valid request succeeds. 500 ms later failed still holds the old code and
        // succeeded is 2, so the refused request produced nothing more.
        assertEquals(NavigateException.FROM_FLOOR_ERROR, failed.get().getCode());
        assertEquals(2, succeeded.get());
    }

    @Test
    public void localRouteGoesOverTheRoadNetworkAndItsPartsKeepTheirFloors() throws Exception {
        listen(NavigateFactory.createLocalNavigateManager(context, "key", "0A2L01"));
        // The road network loads in the background; until then the request is refused with 8.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            failed.set(null);
            manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
            waitUntil(() -> succeeded.get() == 1 || failed.get() != null);
            assertTrue(System.currentTimeMillis() < deadline);
        } while (failed.get() != null && failed.get().getCode() == NavigateException.LOCAL_ROUTE_NOT_READY);
        assertNull(failed.get());

        List<PartInfo> parts = manager.getAllPartInfo();
        assertEquals(Arrays.asList(F01, F02), manager.getAllFloorId());
        // Every floor change costs the same locally, so the shorter way over the lift is taken.
        assertEquals(LIFT_X, parts.get(0).getEndNode().getX(), 1e-6);
        // Part 1, which ends at the lift, is still on F01; F02 starts at part 2, from the lift's
        // x.
        assertEquals(F01, parts.get(1).getFloorId());
        assertEquals(F02, parts.get(2).getFloorId());
        assertEquals(LIFT_X, parts.get(2).getStartNode().getX(), 1e-6);
        PartInfo last = parts.get(parts.size() - 1);
        assertEquals(F02, last.getFloorId());
        assertEquals(P01_Y, last.getEndNode().getY(), 1e-6);
        assertNotNull(manager.getRouteByFloorId(F01));
        assertNotNull(manager.getRouteByFloorId(F02));

        // An empty floor id is refused at once and no search runs.
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, "");
        // The refusal is read with no wait. The later success must leave the code in place, so
        // nothing further failed.
        assertEquals(NavigateException.TO_FLOOR_ERROR, failed.get().getCode());
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        waitUntil(() -> succeeded.get() == 2);
        assertEquals(NavigateException.TO_FLOOR_ERROR, failed.get().getCode());
    }

    @Test
    public void unreadableRoadNetworkIsALoadFailure() throws Exception {
        // The road network served to the local manager is replaced by unparsable text.
        serve("not a road network", null);
        listen(NavigateFactory.createLocalNavigateManager(context, "key", "0A2L01"));
        // 8 while loading, then 9 for the failed load
        long deadline = System.currentTimeMillis() + 20000;
        do {
            failed.set(null);
            manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
            waitUntil(() -> failed.get() != null);
            assertTrue(System.currentTimeMillis() < deadline);
        } while (failed.get().getCode() == NavigateException.LOCAL_ROUTE_NOT_READY);
        assertEquals(NavigateException.LOCAL_ROUTE_INIT_ERROR, failed.get().getCode());
    }

    @Test
    public void positionNearTheRouteGivesRemainingLengthAndNextAction() throws Exception {
        List<PartInfo> parts = onlineRouteToF02();
        // after0 sums the lengths of parts 1 to the end, which is everything still ahead once part
        // 0 is done.
        double after0 = 0;
        for (int i = 1; i < parts.size(); i++) {
            after0 += parts.get(i).getLength();
        }

        // 8 m short of the stairs and 0.5 below the aisle, the position is placed on part 0 at
        // AISLE_Y. Remaining is 8 in the part and 8 + after0 overall. One of the route's six nodes
        // is passed and five are not.
        manager.updatePosition(F01, STAIRS_X - 8, AISLE_Y - 0.5, 90);
        waitUntil(() -> updates.size() == 1);
        NaviInfo info = updates.get(0);
        assertEquals(F01, info.getFloorId());
        assertEquals(0, info.getAdsorbPart().getIndex());
        assertEquals(AISLE_Y, info.getOnLineY(), 1e-3);
        assertEquals(8, info.getRemainLength(), 1e-3);
        assertEquals(8 + after0, info.getTotalRemainLength(), 1e-3);
        assertEquals(ActionState.ACTION_STRAIGHT, info.getNextAction());
        assertEquals("直行8米后左转", info.getNaviTip());
        assertEquals(1, info.getPassedNodes().size());
        assertEquals(5, info.getUnPassedNodes().size());

        // 2 m from the turn, the next action is the left turn itself rather than straight ahead.
        manager.updatePosition(F01, STAIRS_X - 2, AISLE_Y + 0.3, 90);
        waitUntil(() -> updates.size() == 2);
        assertEquals(ActionState.ACTION_TURN_LEFT, updates.get(1).getNextAction());
        assertEquals("左转", updates.get(1).getNaviTip());

        // Just off P01 on F02, the position is placed on the last part, index 4, with arrival as
        // the next action.
        manager.updatePosition(F02, P01_X + 0.2, P01_Y + 0.3, 180);
        waitUntil(() -> updates.size() == 3);
        assertEquals(4, updates.get(2).getAdsorbPart().getIndex());
        assertEquals(ActionState.ACTION_ARRIVE, updates.get(2).getNextAction());
        assertEquals("到达终点", updates.get(2).getNaviTip());

        // On F02 at a point that lies on part 0 of F01: a part of F02 is taken.
        manager.updatePosition(F02, ENTRANCE_X + 5, AISLE_Y, 90);
        // The position's floor decides which floor's parts it can be placed on.
        waitUntil(() -> updates.size() == 4);
        assertEquals(F02, updates.get(3).getFloorId());
    }

    @Test
    public void mockWalkResumedWithinAnIntervalKeepsItsPace() throws Exception {
        onlineRouteToF02();
        // Mock walk at speed 5 with a 1000 ms interval; the first position marks the start.
        manager.start(true, 5, 1000);
        waitUntil(() -> mockPositions.size() == 1);
        manager.pause(false, 0);
        idle(500);
        // Resuming 500 ms into the pause gives an immediate tick. The 800 ms idle ends before the
        // next one, so the count is exactly two.
        manager.resume();
        // the resume tick now, the next one 1000 ms later
        idle(800);
        assertEquals(2, mockPositions.size());

        // The same for the pause countdown: paused again 500 ms later, it resumes 3 s after that.
        manager.pause(true, 0);
        manager.resume();
        idle(500);
        manager.pause(true, 0);
        // pause(true, ...) resumes on its own after 3 s. 2200 ms after the second pause is short
        // of that, so it must still be paused.
        idle(2200);
        assertTrue(manager.isPause());
    }

    @Test
    public void mockWalkPausesResumesAndStops() throws Exception {
        onlineRouteToF02();
        // The expected mock points at speed 5 are taken before walking, to compare with the
        // positions reported.
        List<NodeInfo> expected = manager.makeMockPointArray(5);

        manager.start(true, 5, 100);
        assertTrue(manager.isNavigating());
        waitUntil(() -> mockPositions.size() >= 3);

        manager.pause(false, 0);
        assertTrue(manager.isPause());
        assertEquals(1, pauses.get());
        // 300 ms lets any tick already in flight land before counting. The next 1000 ms, ten
        // intervals, must add none.
        idle(300);
        int walked = mockPositions.size();
        idle(1000);
        assertEquals(walked, mockPositions.size());

        manager.resume();
        assertFalse(manager.isPause());
        assertEquals(1, resumes.get());
        // After resuming, the walk must report exactly the precomputed points in order, ending at
        // P01 on F02.
        waitUntil(() -> mockPositions.size() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getFloorId(), mockPositions.get(i).getFloorId());
            assertEquals(expected.get(i).getX(), mockPositions.get(i).getX(), 1e-6);
            assertEquals(expected.get(i).getY(), mockPositions.get(i).getY(), 1e-6);
        }
        NodeInfo end = mockPositions.get(mockPositions.size() - 1);
        assertEquals(F02, end.getFloorId());
        assertEquals(P01_X, end.getX(), 1e-6);

        // Paused with automatic resume: it resumes by itself after at least 3 s.
        manager.pause(true, 0);
        assertEquals(2, pauses.get());
        // Still paused after 2000 ms; waitUntil then sees the automatic resume as the second
        // resume call.
        idle(2000);
        assertTrue(manager.isPause());
        waitUntil(() -> resumes.get() == 2);
        assertFalse(manager.isPause());

        manager.stop();
        assertFalse(manager.isNavigating());
        // clear empties the parts, the floor ids and the per-floor routes.
        manager.clear();
        assertTrue(manager.getAllPartInfo().isEmpty());
        assertTrue(manager.getAllFloorId().isEmpty());
        assertNull(manager.getRouteByFloorId(F01));

        manager.destroy();
        // After destroy, a request must not succeed.
        manager.requestRoute(ENTRANCE_X, ENTRANCE_Y, F01, P01_X, P01_Y, F02);
        idle(500);
        assertEquals(1, succeeded.get());
        // Nulled so tearDown does not destroy the manager a second time.
        manager = null;
    }
}
