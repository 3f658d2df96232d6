/*
 * Computes routes on the device with an A* router that an AStarProvider loads asynchronously,
 * starting in the constructor. Each navigate call posts a search to a dedicated HandlerThread.
 * There the router's path items become line features, then PartInfo records with floor, end nodes,
 * floor height and category, and finally each part gets its distance to arrival and its next turn
 * action. The result reaches the listener on the main thread through the base class. The provider
 * callback and navigate share the aStarRouter field and the loadFailed flag.
 */
package com.midaza.gl.navigation.operate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.midaza.route.model.graph.Edge;
import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.provider.AStarProvider;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.util.LogUtils;
import com.midaza.route.astar.AStarRouter;
import com.midaza.route.astar.PathItem;
import com.midaza.route.astar.SegmentNode;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本地路由Operate
 *
 */

class LocalRouteOperate extends BaseRouteOperate {

    private Context context;

    /**
     * Null until the provider succeeds, and null again after release. It is set from whatever
     * thread the provider calls back on.
     */
    private AStarRouter aStarRouter;
    /**
     * Searches run one at a time on this thread, in the order navigate posted them, and off the
     * main thread.
     */
    private HandlerThread workerThread;
    private Handler handler;

    /**
     * Only ever flips from false to true, so a failed load makes this instance unusable for
     * routing.
     */
    private AtomicBoolean loadFailed = new AtomicBoolean(false);

    /**
     * Throws when aStarProvider is null, before any thread is started. The worker thread and
     * handler exist before loading begins, so a router arriving early still finds them.
     */
    public LocalRouteOperate(Context context, AStarProvider aStarProvider, String appKey) {
        super(appKey);
        this.context = context;
        tag = "LocalRouteOperate";
        if (aStarProvider == null) {
            throw new NullPointerException("AStarProvider could not null !");
        }
        // The thread must be started before getLooper, which otherwise returns null.
        workerThread = new HandlerThread("aStartThread");
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper());
        // The callback holds only a weak reference, so a pending load does not keep this instance
        // alive.
        aStarProvider.loadPath(this.context, new ProviderCallback(this));
    }

    /**
     * Only SegmentNode items carry an edge, and other path items are skipped. An exception while
     * reading one edge drops just that item, so the result can be shorter than the input or empty.
     * Only floor and linkId are put into the properties here.
     */
    private List<Feature> toFeatures(List<PathItem> pathItems) {
        List<Feature> result = new ArrayList<>();
        for (PathItem pathItem : pathItems) {
            try {
                if (pathItem instanceof SegmentNode) {
                    Edge route = ((SegmentNode) pathItem).getRoute();
                    Geometry geometry = route.getGeometry();
                    String floorId = route.getFloorId();
                    String linkId = route.getLinkId();
                    Feature feature = new Feature();
                    feature.setGeometry(geometry);
                    feature.getProperties().put("floor", floorId);
                    feature.getProperties().put("linkId", linkId);
                    result.add(feature);
                }
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * An empty list, for example when every path item was skipped, is reported as no route rather
     * than as a route error.
     */
    private void processFeatures(List<Feature> features) {
        if (features == null || features.isEmpty()) {
            notifyError(NavigateException.NO_ROUTE_ERROR);
            return;
        }
        buildParts(features);
    }

    /**
     * Stops at the first invalid feature with ROUTE_ERROR and discards the parts already built, so
     * either an error or a complete list is delivered, never both. index counts parts from 0 in
     * route order.
     */
    private void buildParts(List<Feature> features) {

        List<PartInfo> parts = new ArrayList<>();
        String lastFloorId = "";
        int index = 0;
        for (Feature feature : features) {

            if (feature == null) {
                notifyError(NavigateException.ROUTE_ERROR);
                return;
            }

            Geometry geo = feature.getGeometry();
            // Only a LineString is accepted; any other geometry type fails the whole route.
            if (geo == null || !geo.getGeometryType().equals("LineString")) {
                notifyError(NavigateException.ROUTE_ERROR);
                return;
            }

            PartInfo part = new PartInfo();
            part.setIndex(index);

            // floor
            String floor = feature.getStringProperty("floor");
            // Without a floor property the part keeps whatever floor id PartInfo starts with.
            if (!TextUtils.isEmpty(floor)) {
                part.setFloorId(floor);
            }

            // node
            Coordinate[] coordinates = geo.getCoordinates();
            // Only the first and last coordinates become nodes; intermediate vertices are not kept
            // on the part.
            if (coordinates != null && coordinates.length >= 2) {
                int endIndex = coordinates.length - 1;
                NodeInfo startNode = new NodeInfo(part.getFloorId(), coordinates[0].x, coordinates[0].y);
                NodeInfo endNode = new NodeInfo(part.getFloorId(), coordinates[endIndex].x, coordinates[endIndex].y);
                part.setStartNode(startNode);
                part.setEndNode(endNode);
            } else {
                notifyError(NavigateException.ROUTE_ERROR);
                return;
            }

            // floorHeight
            String altitude = feature.getStringProperty("altitude");
            // An altitude that does not parse is logged and leaves the default floor height.
            if (!TextUtils.isEmpty(altitude)) {
                try {
                    int floorHeight = toFloorHeight(Double.parseDouble(altitude));
                    part.setFloorHeight(floorHeight);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // category
            String category = feature.getStringProperty("category");
            if (!TextUtils.isEmpty(category)) {
                try {
                    long c = Long.parseLong(category);
                    // A category becomes the start category for the first part or when the floor
                    // changes from the previous part, and the end category otherwise. For example,
                    // parts on floors A, A, B give start, end, start.
                    if (index == 0 || !lastFloorId.equals(floor)) {
                        part.setStartCategoryId(c);
                    } else {
                        part.setEndCategoryId(c);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            lastFloorId = part.getFloorId();
            parts.add(part);
            ++index;
        }

        // 根据角度算出 actions
        computeActions(parts);

        onSuccess(parts);
    }

    private void computeActions(List<PartInfo> list) {

        // Walks backwards so that the following part's distance is already set. For lengths 10, 20
        // and 30, the last part gets 0, the middle 30+0 = 30 and the first 20+30 = 50.
        for (int i = list.size() - 1; i >= 0; --i) {
            PartInfo one = list.get(i);
            if (one == null) {
                continue;
            }

            ActionState actionState;

            int nextIndex = i + 1;
            if (nextIndex >= list.size()) {
                one.setDistance(0);
                actionState = ActionState.ACTION_ARRIVE;
            } else {
                PartInfo next = list.get(nextIndex);
                double dis = next.getLength() + next.getDistance();
                one.setDistance(dis);

                // A floor change decides up or down by comparing floor heights alone; equal
                // heights give downstairs.
                if (!next.getFloorId().equals(one.getFloorId())) {

                    actionState = next.getFloorHeight() > one.getFloorHeight() ?
                            ActionState.ACTION_UPSTAIRS :
                            ActionState.ACTION_DOWNSTAIRS;

                } else {
                    // One ±360 step brings the heading difference into [-180, 180]. For example,
                    // 350 − 10 = 340 becomes -20, which is front left.
                    float angle = next.getAngle() - one.getAngle();


                    if (angle > 180) {
                        angle -= 360;
                    } else if (angle < -180) {
                        angle += 360;
                    }

                    // Positive differences are right turns and negative are left. Bands of 5, 80,
                    // 100 and 175 degrees separate straight, front, full, back and turn-back.
                    if (angle >= -5 && angle <= 5) {
                        //考虑浮点数误差的直行
                        actionState = ActionState.ACTION_STRAIGHT;
                    } else if (angle > 5 && angle <= 80) {
                        actionState = ActionState.ACTION_FRONT_RIGHT;
                    } else if (angle > 80 && angle <= 100) {
                        actionState = ActionState.ACTION_TURN_RIGHT;
                    } else if (angle > 100 && angle <= 175) {
                        actionState = ActionState.ACTION_BACK_RIGHT;
                    } else if ((angle > 175 && angle <= 180) || (angle < -175 && angle >= -180)) {
                        actionState = ActionState.ACTION_TURN_BACK;
                    } else if (angle < -100 && angle >= -175) {
                        actionState = ActionState.ACTION_BACK_LEFT;
                    } else if (angle < -80 && angle >= -100) {
                        actionState = ActionState.ACTION_TURN_LEFT;
                    } else if (angle < -5 && angle >= -80) {
                        actionState = ActionState.ACTION_FRONT_LEFT;
                    } else {
                        // Reached only when one adjustment still leaves the angle outside ±180
                        // (600 becomes 240) or it is NaN. The part keeps its distance but gets no
                        // action.
                        continue;
                    }
                }
            }

            one.setNextAction(actionState);

        }

    }

    @Override
    public void release() {
        // Runs first so the listener and main handler are cleared; a search already running then
        // finishes with its result dropped.
        super.release();
        aStarRouter = null;
        this.context = null;
        this.handler.removeCallbacksAndMessages(null);
        handler = null;
        // Quitting the looper discards any queued searches and ends the thread.
        workerThread.quit();
    }

    @Override
    public void navigate(final double sx, final double sy, final String sFloorId, final double dx, final double dy, final String dFloorId) {
        // The base check reports problems synchronously on the caller's thread; the check below
        // only stops this method.
        super.navigate(sx, sy, sFloorId, dx, dy, dFloorId);
        // The base check has already reported a missing floor id.
        if (TextUtils.isEmpty(sFloorId) || TextUtils.isEmpty(dFloorId)) {
            return;
        }
        // Error 9 follows release or a failed load, unreadable data included. Error 8 means no
        // router is set yet.
        if (handler == null || loadFailed.get()) {
            notifyError(NavigateException.LOCAL_ROUTE_INIT_ERROR);
            return;
        }
        if (aStarRouter == null) {
            notifyError(NavigateException.LOCAL_ROUTE_NOT_READY);
            return;
        }

        // Search and conversion run on the worker thread; only the listener call hops to the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {


                final Point startPoint = MapEngine.GEOMETRY_FACTORY.createPoint(new Coordinate(sx, sy));
                final Point endPoint = MapEngine.GEOMETRY_FACTORY.createPoint(new Coordinate(dx, dy));

                try {
                    // An IOException from the search is reported as no route, while a failure
                    // during conversion below gets its own code.
                    List<PathItem> aStarPaths = aStarRouter.findRoute(startPoint, sFloorId, null,
                            endPoint, dFloorId, null,
                            0, false, 0, 0);
                    if (aStarPaths == null || aStarPaths.size() == 0) {
                        LogUtils.logError("aStarPaths == null or size == 0");
                        notifyError(NavigateException.NO_ROUTE_ERROR);
                        return;
                    }

                    try {
                        List<Feature> features = toFeatures(aStarPaths);
                        processFeatures(features);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any runtime failure while turning path items into parts is reported as
                        // ANALYTIC_ROUTE_ERROR.
                        notifyError(NavigateException.ANALYTIC_ROUTE_ERROR);
                    }
                } catch (IOException e) {
                    notifyError(NavigateException.NO_ROUTE_ERROR);
                }

            }
        });
    }

    //  AStarProvider 的回调类
    private static class ProviderCallback implements CallBack<AStarRouter> {

        /**
         * If the operate has been collected before loading ends, the result is discarded.
         */
        private final WeakReference<LocalRouteOperate> operateRef;

        public ProviderCallback(LocalRouteOperate operate) {
            operateRef = new WeakReference<>(operate);
        }

        /**
         * Once stored, later navigate calls pass the not-ready check.
         */
        public void setRouter(AStarRouter router) {
            if (operateRef.get() != null) {
                operateRef.get().aStarRouter = router;
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (operateRef.get() != null) {
                // navigate checks this flag before the router, so a failure recorded here wins
                // even if a router were set.
                operateRef.get().loadFailed.compareAndSet(false, true);
            }
        }

        @Override
        public void onResponse(AStarRouter result) {
            setRouter(result);
        }
    }
}
