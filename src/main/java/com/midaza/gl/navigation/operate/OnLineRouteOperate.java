/*
 * Fetches routes from a remote navigation service over OkHttp. navigate puts the start and
 * destination into a GET query and sends it asynchronously with an APPKEY header and a short cache
 * policy. The response body is decoded with ByteXorCodec and parsed as JSON into features. Those
 * features go through the same part building and action computation as local routing, and the
 * outcome reaches the listener on the main thread through the base class. The in-flight call is
 * kept so that release can cancel it.
 */
package com.midaza.gl.navigation.operate;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.midaza.gl.data.impl.ServiceUrlInterceptor;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.util.ByteXorCodec;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线路由Operate
 *
 */

class OnLineRouteOperate extends BaseRouteOperate {


    private OkHttpClient client = null;
    /**
     * Only the latest call is tracked; a second navigate replaces it, and release cancels only
     * that one.
     */
    private Call call = null;

    /**
     * Computed once when the class loads, under the external storage root.
     */
    private final static String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nagrandCache";


    public OnLineRouteOperate(String appKey) {
        super(appKey);
        tag = "OnLineRouteOperate";
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Disk cache of 30 × 1024 × 1024 = 31,457,280 bytes.
        Cache cache = new Cache(new File(CACHE_DIR), 30 * 1024 * 1024);
        // Requests fail after 10 seconds without a connection or data. The interceptor is added as
        // an application interceptor.
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache)
                .addInterceptor(new ServiceUrlInterceptor());
        client = builder.build();

    }

    /**
     * The request accepts a cached response up to 5 minutes old and up to 5 minutes past expiry. A
     * repeated identical query may therefore be answered from the disk cache without the network.
     */
    private Request buildRequest(String url) {
        CacheControl.Builder builder = new CacheControl.Builder();
        CacheControl cacheControl = builder.maxAge(5, TimeUnit.MINUTES)
                .maxStale(5, TimeUnit.MINUTES)
                .build();
        return new Request.Builder().get().url(url)
                .addHeader("APPKEY", appKey)
                .cacheControl(cacheControl)
                .build();
    }


    /**
     * Expects an object with an integer code (0 is success) and a data object holding a features
     * array. An empty body gives no route, a non-zero code gives a route error, and malformed or
     * missing JSON gives ANALYTIC_ROUTE_ERROR.
     */
    private void parseResponse(String response) {

        if (TextUtils.isEmpty(response)) {
            notifyError(NavigateException.NO_ROUTE_ERROR);
        } else {
            try {
                List<Feature> result = new ArrayList<>();
                JSONObject responseJson = new JSONObject(response);
                int code = responseJson.getInt("code");
                if (code != 0) {
                    notifyError(NavigateException.ROUTE_ERROR);
                    return;
                }


                JSONObject dataJson = responseJson.getJSONObject("data");
                // getJSONObject throws when data is missing or not an object, so that case ends in
                // the JSONException branch.
                if (responseJson.getJSONObject("data") == null) {
                    notifyError(NavigateException.NO_ROUTE_ERROR);
                    return;
                }

                JSONArray features = dataJson.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    // Entries that are not objects come back as null from optJSONObject; anything
                    // fromJson returns null for is skipped.
                    JSONObject obj = features.optJSONObject(i);
                    Feature feature = Feature.fromJson(obj);
                    if (feature != null) {
                        result.add(feature);
                    }
                }

                // If every entry was skipped, this is no route rather than a route error.
                if (result.isEmpty()) {
                    notifyError(NavigateException.NO_ROUTE_ERROR);
                } else {
                    buildParts(result);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                notifyError(NavigateException.ANALYTIC_ROUTE_ERROR);
            }
        }

    }

    /**
     * Features here come from the server, so altitude and category properties may be present. The
     * first invalid feature aborts with ROUTE_ERROR and delivers nothing.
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
            if (geo == null || !geo.getGeometryType().equals("LineString")) {
                notifyError(NavigateException.ROUTE_ERROR);
                return;
            }

            PartInfo part = new PartInfo();
            part.setIndex(index);

            // floor
            String floor = feature.getStringProperty("floor");
            if (!TextUtils.isEmpty(floor)) {
                part.setFloorId(floor);
            }

            // node
            Coordinate[] coordinates = geo.getCoordinates();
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
                    // A category goes to the start for the first part or after a floor change, and
                    // to the end otherwise.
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

        // Runs from last to first, so each distance adds the next part's length to that part's own
        // remaining distance; the last part gets 0 and ARRIVE.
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

                if (!next.getFloorId().equals(one.getFloorId())) {

                    actionState = next.getFloorHeight() > one.getFloorHeight() ?
                            ActionState.ACTION_UPSTAIRS :
                            ActionState.ACTION_DOWNSTAIRS;

                } else {
                    // Wrapped once by 360. For example, 20 − 300 = -280 becomes 80, which is front
                    // right.
                    float angle = next.getAngle() - one.getAngle();


                    if (angle > 180) {
                        angle -= 360;
                    } else if (angle < -180) {
                        angle += 360;
                    }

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
                        // Only an angle still outside ±180 after one wrap, or NaN, gets here; the
                        // part then gets no action.
                        continue;
                    }
                }
            }

            one.setNextAction(actionState);

        }

    }

    @Override
    public void release() {
        // The base release nulls the main handler first. When the cancelled call then fails, its
        // notifyError is silently dropped.
        super.release();
        if (call != null) {
            call.cancel();
            call = null;
        }
        client = null;

    }

    @Override
    public void navigate(final double sx, final double sy, final String sFloorId, final double dx, final double dy, final String dFloorId) {
        super.navigate(sx, sy, sFloorId, dx, dy, dFloorId);
        // The base check has already reported a missing floor id.
        if (TextUtils.isEmpty(sFloorId) || TextUtils.isEmpty(dFloorId)) {
            return;
        }
        // Locale.CHINA fixes '.' as the decimal separator, and %f gives six decimals, so 12.5
        // becomes "12.500000". Floor ids are inserted as given.
        String url = String.format(Locale.CHINA,
                "https://new-sdkpath.indoorsdk.example:18090/navi?from_x=%f&from_y=%f&from_floor=%s&to_x=%f&to_y=%f&to_floor=%s"
                , sx, sy, sFloorId, dx, dy, dFloorId);

        // Turns any %xx sequences and '+' characters in the formatted string, including those in
        // floor ids, into their decoded characters before the request is built.
        url = URLDecoder.decode(url);
        call = client.newCall(buildRequest(url));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Any transport failure, cancellation included, is reported as INTERNET_ERROR.
                notifyError(NavigateException.INTERNET_ERROR);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Any status other than 200 is a server error; the body is closed because it is
                // not read.
                if (response.code() != 200) {
                    response.close();
                    notifyError(NavigateException.SERVER_ERROR);
                } else {
                    if (response.body() == null) {
                        notifyError(NavigateException.NO_ROUTE_ERROR);
                        return;
                    }
                    // bytes() reads the whole body and closes it. The bytes are decoded before
                    // being read as UTF-8 text.
                    byte[] decoded = ByteXorCodec.decode(response.body().bytes());
                    // Parsing runs on the OkHttp callback thread; only listener delivery moves to
                    // the main thread.
                    parseResponse(new String(decoded, "UTF-8"));
                }
            }
        });
    }
}
