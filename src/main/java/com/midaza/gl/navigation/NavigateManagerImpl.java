/*
 * Runs a navigation session over a route of parts returned by the route engine. The engine's
 * result reaches partInfos only through the listener installed by setNavigateRequestListener, so
 * that call must come before requestRoute, and each new result clears all earlier state first. In
 * mock mode, start interpolates mock points and NaviHandler emits one per tick on a worker
 * HandlerThread; pause and resume stop and restart the ticks and can run a one-second countdown
 * that resumes automatically. updatePosition snaps each reported position to the closest part on
 * its floor on the same worker thread and delivers the resulting NaviInfo to update listeners on
 * the main thread. Floor ids, per-floor route features and part copies are cached lazily from
 * partInfos.
 */
package com.midaza.gl.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.operate.BaseRouteOperate;
import com.midaza.gl.navigation.operate.RouteFactory;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class NavigateManagerImpl implements INavigateManager {

    /**
     * Starts true, but stop() and clear() set it to false; start() sets the mode actually in use.
     */
    private boolean mockMode = true;
    private boolean paused = false;
    private boolean navigating = false;
    private boolean autoResume = false;
    private long mockTimeDuration = 1000;
    /**
     * Milliseconds of pause before auto-resume; pause() never stores less than 3000.
     */
    private long pauseTimeout = 3000;
    /**
     * Interpolated route points that NaviHandler walks through by mockIndex.
     */
    private List<NodeInfo> mockPoints = new ArrayList<>();
    private NaviHandler naviHandler = null;
    /**
     * Route parts in travel order; on a new route or clear() it is replaced by another list rather
     * than emptied.
     */
    private List<PartInfo> partInfos = new ArrayList<>();
    /**
     * Cache behind getAllPartInfo, emptied when a new route arrives.
     */
    private List<PartInfo> partInfoCopies = new ArrayList<>();
    /**
     * Cache behind getAllFloorId, rebuilt when empty.
     */
    private List<String> floorIds = new ArrayList<>();
    /**
     * Cache behind getRouteByFloorId, rebuilt when empty.
     */
    private HashMap<String, FeatureCollection> routesByFloor = new HashMap<>();
    private GeometryFactory geometryFactory = null;
    private OnNavigateRequestListener requestListener = null;
    // Ticks call the listeners on the worker thread while the main thread adds, removes or clears them.
    private List<OnNavigateUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private BaseRouteOperate navigateEngine = null;
    //工作HandlerThread
    private Handler workHandler = null;
    private HandlerThread workThread = null;
    /**
     * Delivers position-update results to listeners on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public NavigateManagerImpl(Context context, String appKey, String bdId, Type type) {
        // The engine is picked by type; bdId is null for the online engine.
        navigateEngine = RouteFactory.create(context, type, appKey, bdId);
    }

    /**
     * Started lazily and shared by workHandler and NaviHandler, so mock ticks and position updates
     * run one after another on a single thread. clear() quits it, and the next call starts a new
     * one.
     */
    private HandlerThread getWorkThread() {
        if (workThread == null) {
            workThread = new HandlerThread("NaviThread");
            workThread.start();
        }
        return workThread;
    }

    private Handler getWorkHandler() {
        if (workHandler == null) {
            workHandler = new Handler(getWorkThread().getLooper());
        }
        return workHandler;
    }

    /**
     * Recreated after stop() drops it, so each new handler begins with mockIndex 0 and elapsedMs
     * 0.
     */
    private NaviHandler getNaviHandler() {
        if (naviHandler == null) {
            naviHandler = new NaviHandler(this, getWorkThread().getLooper());
        }
        return naviHandler;
    }

    /**
     * Built once while the map is empty: each run of consecutive parts on one floor becomes one
     * Feature holding a line of every part's start and end coordinates, so shared vertices appear
     * twice. A floor visited again later gets a further feature whose id is the count before
     * adding. Example: floors A, A, B, A give A features "0" (4 coordinates) and "1" (2), and B
     * feature "0".
     */
    private HashMap<String, FeatureCollection> getRouteMap() {
        if (routesByFloor.isEmpty()) {
            List<Coordinate> coordinates = new ArrayList<>();
            Feature feature = null;
            FeatureCollection coll = null;
            String lastFloorID = "";
            for (PartInfo partInfo : partInfos) {
                if (partInfo == null) {
                    continue;
                }
                NodeInfo startNode = partInfo.getStartNode();
                NodeInfo endNode = partInfo.getEndNode();
                if (startNode == null || endNode == null) {
                    continue;
                }
                String currFloorID = partInfo.getFloorId();
                // On a floor change, the previous run's feature gets its line first, then a new
                // feature and coordinate list begin for this floor.
                if (!currFloorID.equals(lastFloorID)) {
                    FeatureCollection lastEnd = routesByFloor.get(lastFloorID);
                    if (lastEnd != null && !coordinates.isEmpty()) {
                        List<Feature> features = lastEnd.getFeatures();
                        if (features != null && !features.isEmpty()) {
                            Feature lastFeature = features.get(features.size() - 1);
                            if (lastFeature != null) {
                                lastFeature.setGeometry(getGeometryFactory().createLineString(coordinates.toArray(new Coordinate[coordinates.size()])));
                            }
                        }
                    }
                    if (!routesByFloor.containsKey(currFloorID) || routesByFloor.get(currFloorID) == null) {
                        coll = new FeatureCollection();
                        routesByFloor.put(currFloorID, coll);
                    } else {
                        coll = routesByFloor.get(currFloorID);
                    }
                    feature = new Feature();
                    feature.setId(String.valueOf(coll.getFeatures().size()));
                    coll.addFeature(feature);
                    coordinates = new ArrayList<>();
                }
                coordinates.add(new Coordinate(startNode.getX(), startNode.getY(), startNode.getZ()));
                coordinates.add(new Coordinate(endNode.getX(), endNode.getY(), endNode.getZ()));
                lastFloorID = currFloorID;
            }
            // The last run never meets a floor change, so its line is set here.
            if (feature != null && !coordinates.isEmpty()) {
                feature.setGeometry(getGeometryFactory().createLineString(coordinates.toArray(new Coordinate[coordinates.size()])));
            }
        }
        return routesByFloor;
    }

    private GeometryFactory getGeometryFactory() {
        if (geometryFactory == null) {
            geometryFactory = new GeometryFactory();
        }
        return geometryFactory;
    }

    @Override
    public void addNavigateUpdateListener(OnNavigateUpdateListener listener) {
        // Null and already-registered listeners are ignored.
        if (listener != null && !updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    @Override
    public void clear() {
        // Stopping first removes queued ticks; the handlers are then drained and the thread quit
        // before the route data is dropped.
        stop();
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (naviHandler != null) {
            naviHandler.removeCallbacksAndMessages(null);
            naviHandler = null;
        }
        if (workThread != null) {
            workThread.quit();
            workThread = null;
        }
        // New lists, not cleared ones: the worker and navi threads may still be reading the old.
        partInfos = new ArrayList<>();
        // The caches are emptied so they are rebuilt from the next route.
        routesByFloor.clear();
        floorIds.clear();
        mockPoints = new ArrayList<>();
        paused = false;
        navigating = false;
        mockMode = false;
    }

    @Override
    public void destroy() {
        // After this, requestRoute does nothing because the engine is gone, and no listener
        // receives further callbacks.
        clear();
        requestListener = null;
        updateListeners.clear();
        geometryFactory = null;
        if (null != navigateEngine) {
            navigateEngine.release();
            navigateEngine = null;
        }
    }

    @Override
    public List<String> getAllFloorId() {
        // Floor ids in route order, with consecutive repeats collapsed; a floor visited again
        // later appears again. Example: parts on A, A, B, A give [A, B, A]. The cached list itself
        // is returned.
        if (floorIds.isEmpty()) {
            if (partInfos == null) {
                return floorIds;
            }
            String lastID = "";
            for (PartInfo partInfo : partInfos) {
                if (partInfo == null) {
                    continue;
                }
                String currID = partInfo.getFloorId();
                if (!currID.equals(lastID)) {
                    floorIds.add(currID);
                }
                lastID = currID;
            }
            return floorIds;
        } else {
            return floorIds;
        }
    }

    @Override
    public List<PartInfo> getAllPartInfo() {
        // With no route, an empty immutable list is returned.
        if (partInfos == null || partInfos.size() == 0) {
            return Collections.emptyList();
        }
        // Built once per route with the PartInfo(PartInfo) constructor and reused until a new
        // route empties it.
        if (partInfoCopies.size() == 0) {
            for (PartInfo partInfo : partInfos) {
                partInfoCopies.add(new PartInfo(partInfo));
            }
        }
        return partInfoCopies;
    }

    @Override
    public FeatureCollection getRouteByFloorId(String floorId) {
        return getRouteMap().get(floorId);
    }

    @Override
    public long getTimeDuration() {
        return mockTimeDuration;
    }

    @Override
    public int getTotalDistance() {
        // Sums the lengths of the parts from getAllPartInfo; 0 when there is no route.
        int totalDistance = 0;
        for (PartInfo partInfo : getAllPartInfo()) {
            totalDistance += partInfo.getLength();
        }
        return totalDistance;
    }

    @Override
    public boolean isNavigating() {
        return navigating;
    }

    @Override
    public boolean isPause() {
        return paused;
    }

    @Override
    public List<NodeInfo> makeMockPointArray(double maxPathLength) {
        // Uses the same step for every part and leaves the stored mockPoints untouched.
        return NavigateFactory.makeMockPoints(maxPathLength, partInfos);
    }

    @Override
    public void pause(boolean autoResumeAfterMaxInterval, long maxInterval) {
        // In mock mode the elapsed count is reset even when this call is otherwise ignored.
        if (mockMode) {
            getNaviHandler().resetElapsed();
        }
        // Only acts while navigating and not already paused, so repeated pause calls have no
        // effect.
        if (navigating && !paused) {
            paused = true;
            autoResume = autoResumeAfterMaxInterval;
            // Values below 3000 ms are raised to 3000.
            pauseTimeout = maxInterval < 3000 ? 3000 : maxInterval;
            // The countdown ticks every 1000 ms even without auto-resume; in that case the handler
            // stops at the first tick. With maxInterval 3500, resume comes on the fourth tick, so
            // timeouts round up to whole seconds. A countdown still queued from an earlier pause is
            // dropped so only one runs.
            getNaviHandler().removeMessages(1);
            getNaviHandler().sendEmptyMessageDelayed(1, 1000L);
            for (OnNavigateUpdateListener listener : updateListeners) {
                listener.onPauseNavi();
            }
        }
    }

    @Override
    public void removeNavigateUpdateListener(OnNavigateUpdateListener listener) {
        // Unknown and null listeners are ignored.
        if (listener != null && updateListeners.contains(listener)) {
            updateListeners.remove(listener);
        }
    }

    @Override
    public void requestRoute(double sx, double sy, String sfID, double ex, double ey, String efID) {
        // The route comes back through the listener set in setNavigateRequestListener; after
        // destroy() the engine is null and nothing is requested.
        if (navigateEngine != null) {
            navigateEngine.navigate(sx, sy, sfID, ex, ey, efID);
        }
    }

    @Override
    public void resume() {
        // Only acts while navigating and paused. The countdown also calls this on the worker
        // thread.
        if (navigating && paused) {
            paused = false;
            // Resetting here makes a later pause count its timeout from zero.
            getNaviHandler().resetElapsed();
            if (mockMode) {
                // A tick that fires while paused does not reschedule itself, so the mock chain
                // must be restarted; a tick still queued from before the pause is dropped so only
                // one chain runs. It continues from the kept mockIndex.
                getNaviHandler().removeMessages(0);
                getNaviHandler().sendEmptyMessage(0);
            }
            for (OnNavigateUpdateListener listener : updateListeners) {
                listener.onResumeNavi();
            }
        }
    }

    @Override
    public void setMockTimeDuration(long mockTimeDuration) {
        this.mockTimeDuration = mockTimeDuration;
    }

    @Override
    public void setNavigateRequestListener(OnNavigateRequestListener listener) {
        // The engine listener is installed only here. A success discards the current session and
        // route before storing the new parts.
        requestListener = listener;
        if (null != navigateEngine) {
            navigateEngine.setListener(new BaseRouteOperate.NavigateListener() {
                @Override
                public void onError(NavigateException exception) {
                    if (requestListener != null) {
                        requestListener.onRequestFailed(exception);
                    }
                }

                @Override
                public void onSuccess(List<PartInfo> list) {
                    // clear() stops navigation, quits the worker thread and empties mock points
                    // and caches, so nothing from the old route mixes with the new one.
                    clear();
                    partInfos = list;
                    // clear() leaves these copies alone, so they are dropped here.
                    partInfoCopies.clear();
                    if (requestListener != null) {
                        requestListener.onRequestSucceed();
                    }
                }
            });
        }
    }

    @Override
    public void start(boolean mockMode, double maxPathLength, long mockInterval) {
        // Without a route, start does nothing and navigation stays off.
        if (partInfos == null || partInfos.isEmpty()) {
            return;
        }
        // stop() drops the old NaviHandler, so the ticks below run on a fresh one starting at
        // index 0.
        stop();
        this.mockMode = mockMode;
        if (this.mockMode) {
            mockPoints.clear();
            // Regenerated from maxPathLength on each start; a step of 0 or less becomes 1.
            mockPoints = NavigateFactory.interpolateMockPoints(maxPathLength, partInfos, false, 1);
            // The interval passed here replaces any value from setMockTimeDuration.
            mockTimeDuration = mockInterval;
            getNaviHandler().resetIndex();
            getNaviHandler().resetElapsed();
            // The first point is emitted at once, then one every mockTimeDuration ms.
            getNaviHandler().sendEmptyMessage(0);
        }
        // Outside mock mode no ticks run; positions arrive only through updatePosition.
        navigating = true;
        paused = false;
    }

    @Override
    public void stop() {
        // All queued ticks and countdowns are removed and the handler is dropped, so the next use
        // creates a new one.
        if (naviHandler != null) {
            naviHandler.removeCallbacksAndMessages(null);
            getNaviHandler().resetIndex();
            getNaviHandler().resetElapsed();
            naviHandler = null;
        }
        autoResume = false;
        paused = false;
        navigating = false;
        mockMode = false;
    }

    @Override
    public void updatePosition(final String floorId, final double x, final double y, final double angle) {
        // The update is computed on the worker thread; posted calls are handled in order.
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // One list for the whole update, even if clear() replaces it meanwhile.
                final List<PartInfo> partInfos = NavigateManagerImpl.this.partInfos;
                // A missing floor, or an x or y of exactly 0, is treated as no position and
                // ignored.
                if (TextUtils.isEmpty(floorId) || x == 0 || y == 0) {
                    return;
                }
                if (partInfos.isEmpty()) {
                    return;
                }

                final NaviInfo navigateInfo = new NaviInfo();
                int minIndex = 0;
                // Only parts on the position's floor compete; part 0 stays the fallback when none is.
                double minDistance = Double.MAX_VALUE;
                // The angle tie-breaker is seeded from part 0, the fallback part.
                double bestAngle = Math.abs(partInfos.get(0).getAngle() - angle);
                for (PartInfo partInfo : partInfos) {
                    if (partInfo == null || !floorId.equals(partInfo.getFloorId())) {
                        continue;
                    }
                    double newDistance = partInfo.calcDistanceFromSegment(x, y);
                    double newAngle = Math.abs(partInfo.getAngle() - angle);
                    //距离更近 或者 距离差距在一定范围内，角度更接近
                    if (newDistance < minDistance
                            || (Math.abs(newDistance - minDistance) <= 0.01 && newAngle <= bestAngle)) {
                        minDistance = newDistance;
                        bestAngle = newAngle;
                        // The part's own index is used to look it up in partInfos, so it must
                        // match its list position.
                        minIndex = partInfo.getIndex();
                    }
                }
                PartInfo adsorbPart = partInfos.get(minIndex);
                navigateInfo.setFloorId(adsorbPart.getFloorId());
                navigateInfo.setOriginalX(x);
                navigateInfo.setOriginalY(y);
                navigateInfo.setDistance(adsorbPart.calcDistanceFromSegment(x, y));
                double[] point = adsorbPart.getAdsorbPoint(x, y);
                navigateInfo.setOnLineX(point[0]);
                navigateInfo.setOnLineY(point[1]);
                // Remaining length runs from the snapped point to the chosen part's end; the total
                // adds that part's getDistance().
                navigateInfo.setRemainLength(adsorbPart.getDistanceFromEndNode(point[0], point[1]));
                navigateInfo.setTotalRemainLength(navigateInfo.getRemainLength() + adsorbPart.getDistance());
                navigateInfo.setAdsorbPart(adsorbPart);
                // Truncated to whole metres for the tip, so 10.9 becomes 10.
                int remainLength = (int) navigateInfo.getRemainLength();
                StringBuilder naviTip = new StringBuilder("");
                // Tip rules: the last part means arrival; more than 10 m means straight on; under
                // 5 m names the next action; 5 to 10 m means straight on, then the action.
                // Example: 7 gives "直行7米后" followed by the action.
                if (minIndex == partInfos.size() - 1) {
                    navigateInfo.setNextAction(ActionState.ACTION_ARRIVE);
                    naviTip.append(remainLength == 0 ? "到达终点" : "直行" + remainLength + "米后" + adsorbPart.getNextAction().toString());
                } else if (remainLength > 10) {
                    navigateInfo.setNextAction(ActionState.ACTION_STRAIGHT);
                    naviTip.append("直行" + remainLength + "米");
                } else if (remainLength < 5) {
                    navigateInfo.setNextAction(adsorbPart.getNextAction());
                    naviTip.append(adsorbPart.getNextAction().toString());
                } else if (remainLength <= 10) {
                    navigateInfo.setNextAction(ActionState.ACTION_STRAIGHT);
                    naviTip.append("直行" + remainLength + "米后" + adsorbPart.getNextAction().toString());
                }
                navigateInfo.setNaviTip(naviTip.toString());

                // Start nodes of parts up to and including the current one count as passed, and
                // end nodes from the current one onward as unpassed; null parts are skipped.
                for (int i = 0; i < partInfos.size(); i++) {
                    PartInfo partInfo = partInfos.get(i);
                    if (partInfo == null) {
                        continue;
                    }
                    if (i < minIndex) {
                        navigateInfo.addPassedNode(partInfo.getStartNode());
                    } else if (i > minIndex) {
                        navigateInfo.addUnPassedNode(partInfo.getEndNode());
                    } else {
                        navigateInfo.addPassedNode(partInfo.getStartNode());
                        navigateInfo.addUnPassedNode(partInfo.getEndNode());
                    }
                }
                // Listeners receive the result on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnNavigateUpdateListener updateListener : updateListeners) {
                            updateListener.onNavigateUpdate(navigateInfo);
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds the manager weakly, so queued messages do not keep it alive. Message 0 emits the next
     * mock point; message 1 counts paused time in one-second steps.
     */
    private static class NaviHandler extends Handler {

        private int mockIndex = 0;
        private long elapsedMs = 0;
        private WeakReference<NavigateManagerImpl> managerRef = null;

        private NaviHandler(NavigateManagerImpl manager, Looper looper) {
            super(looper);
            managerRef = new WeakReference<>(manager);
        }

        void resetIndex() {
            mockIndex = 0;
        }

        void resetElapsed() {
            elapsedMs = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (managerRef == null) {
                return;
            }
            NavigateManagerImpl manager = managerRef.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                // emit the next mock position
                case 0:
                    List<NodeInfo> mockPoints = manager.mockPoints;
                    // A tick while paused or past the last point does nothing and is not
                    // rescheduled, which ends the chain until resume() restarts it.
                    if (!manager.paused && mockIndex < mockPoints.size()) {
                        NodeInfo nodeInfo = mockPoints.get(mockIndex);
                        if (nodeInfo != null) {
                            for (OnNavigateUpdateListener listener : manager.updateListeners) {
                                listener.onMockPosition(nodeInfo);
                            }
                        }
                        // The index advances even past a null point, so a null entry is skipped
                        // rather than retried.
                        mockIndex++;
                        sendEmptyMessageDelayed(0, manager.mockTimeDuration);
                    }
                    break;
                // count paused time and resume automatically after the timeout
                case 1:
                    // The countdown stops once navigation is resumed or auto-resume is off.
                    if (manager.paused && manager.autoResume) {
                        elapsedMs += 1000L;
                        // With pauseTimeout 3000, the third tick reaches 3000 and resumes.
                        if (elapsedMs >= manager.pauseTimeout) {
                            manager.resume();
                        } else {
                            sendEmptyMessageDelayed(1, 1000L);
                        }
                    }
                    break;
            }
        }
    }
}
