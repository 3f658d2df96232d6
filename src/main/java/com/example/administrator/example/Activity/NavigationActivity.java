/*
 * Shows a parking-lot map in a Midaza view, polls a server once per second with the car number,
 * and sends a framed payload to a Bluetooth device. onCreate sets up the toolbar, loads the map
 * once the view reports it is ready, and registers route and navigation listeners. It then starts
 * a Timer that passes the car number, this activity and type 1 to HttpTaskNavigation on each tick.
 * navigation() marks the start point and requests a route, and skips repeat calls with the same
 * start stored in the "navigation" preferences. sendBluetoothMessage connects, enables
 * notifications and then writes the frame; a successful write stops polling and leaves the screen.
 * The shared navigationFinished flag decides whether leaving asks the user to confirm first.
 */
package com.example.administrator.example.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.example.Constants;
import com.example.administrator.example.R;
import com.example.administrator.example.Tool.HttpTaskNavigation;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.overlay.impl.SimpleImageMarker;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class NavigationActivity extends BaseActivity {
    private Midaza midaza;
    private SimpleImageMarker simpleImageMarker;
    private Constants.Config config;
    /**
     * Becomes true when a route request is issued or reported successful, and false on route
     * failure or destroy; while it is false, navigation() requests again even for an unchanged
     * start.
     */
    private boolean mIsRequestSucceed = false;
    private Toolbar toolbar;
    private TextView tvNaviTip = null;
    /**
     * 0 while polling runs; the timeout branch, a successful write, a confirmed exit and onDestroy
     * set it to 1, and back and home then skip the confirm dialog.
     */
    int navigationFinished = 0;
    BluetoothManager mBluetoothManager;
    BluetoothAdapter bAdapter;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences navigationPreferences;
    Timer timer;
    BluetoothClient bluetoothClient;

    /**
     * Built during activity construction, so it uses the main thread's looper and the timer thread
     * can post the timeout toast through it; returning false lets the default handleMessage run as
     * well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Toast.makeText(NavigationActivity.this, "超时", Toast.LENGTH_SHORT).show();
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // editor and navigationPreferences use the same "navigation" file: navigation() writes
        // x1/y1 through the editor and reads them back through navigationPreferences.
        editor = getSharedPreferences("navigation", MODE_PRIVATE).edit();
        editor.apply();
        navigationPreferences = getSharedPreferences("navigation", MODE_PRIVATE);
        initView();
        initMap();
        initNavigation();
        // Must exist before connect, notify, writeNoRsp or disconnect are called.
        bluetoothClient = new BluetoothClient(this);
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bAdapter = mBluetoothManager.getAdapter();
        if (bAdapter == null) {
            System.out.print("无蓝牙");
        }
        if (bAdapter.isEnabled() == true) {
            System.out.print("有蓝牙已打开");
        } else {
            bAdapter.enable();
        }
        Intent intent = getIntent();
        // The car_num extra is expected here, because OkHttp's FormBody.Builder does not accept a
        // null value; the body is built once and reused on every tick.
        String car_num = intent.getStringExtra("car_num");
        final RequestBody requestBody = new FormBody.Builder()
                .add("car_num", car_num)
                .build();
        // Delay 0, period 1000 ms, count 1000: about 1000 requests over roughly 1000 s. On the
        // next tick the timer cancels itself, marks the run finished and posts the timeout
        // message. run() is on the Timer thread, so request() is called off the main thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Per-task countdown that is read and changed only on the timer thread.
            int count = 1000;
            @Override
            public void run() {
                if (count > 0) {
                    request(getString(R.string.address_url), requestBody, 1);
                    count--;
                } else {
                    timer.cancel();
                    navigationFinished = 1;
                    handler.sendMessage(handler.obtainMessage());
                }
            }
        }, 0, 1000);

    }

    //连接蓝牙设备
    public void connect(String mac) {
        if (bAdapter == null) {
            System.out.print("无蓝牙");
        }
        if (bAdapter.isEnabled() == true) {
            System.out.print("有蓝牙已打开");
        } else {
            bAdapter.enable();
        }
        // Each connect attempt allows 3 retries at 3 s each, plus 3 service-discovery retries at 2
        // s each.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(3000)   // 连接超时3s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(2000)  // 发现服务超时2s
                .build();

        // The response body is empty, so connection success or failure is not acted on here.
        bluetoothClient.connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {

            }
        });
    }

    //标记起点并请求导航路线
    public void navigation(double startX, double startY, double endX, double endY, String startFloor, String endFloor) {
        // Requests when no route has succeeded or when the start x or y differs from its stored
        // string. Example: after (12.5, 30.0) is stored as "12.5"/"30.0", a repeat call with
        // mIsRequestSucceed true does nothing, while x = 12.6 requests again. The end point and
        // floors are not compared.
        if (mIsRequestSucceed == false || !navigationPreferences.getString("x1", "").equals(String.valueOf(startX)) || !navigationPreferences.getString("y1", "").equals(String.valueOf(startY))) {
            editor.putString("x1", String.valueOf(startX));
            editor.putString("y1", String.valueOf(startY));
            editor.apply();
            mIsRequestSucceed = false;
            midaza.clearNavigateRoute();
            // The marker is created and added once; later calls only move it and refresh the
            // overlays.
            if (simpleImageMarker == null) {
                // 添加自定义地图覆盖物
                simpleImageMarker = new SimpleImageMarker(this, new Coordinate(startX, startY), startFloor);
                simpleImageMarker.image(R.mipmap.icon_geo);
                midaza.addMapOverlay(simpleImageMarker);
            } else {
                //重新定点
                simpleImageMarker.coordinate(new Coordinate(startX, startY));
                midaza.refreshMapOverlay();
            }

            //导航
            midaza.requestRoute(startX, startY, startFloor, endX, endY, endFloor);
            // Set right after issuing the request; onRequestFailed in initNavigation may reset it
            // to false later.
            mIsRequestSucceed = true;
        }
    }

    //发送给蓝牙设备准备
    public void sendBluetoothMessage(final String mac, final String data) {
        // Notifications are enabled on the 6E400001 service's 6E400003 characteristic, and the
        // write happens only when that call reports code 0.
        connect(mac);
        bluetoothClient.notify(mac, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    writeBluetoothMessage(mac, data);
                }
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {

            }
        });
    }

    //发送给蓝牙设备
    public void writeBluetoothMessage(final String mac, final String data) {
        byte[] head = {68, 68, 84, 67, 20, -1, 20, 1, 3};

        byte[] key = toBytes(data);

        byte[] tail = {68, 68, 84, 67, 69, 117, 10};

        // Frame is head, then the decoded data, then tail. For data "0A1B", key = {10, 27} and frame
        // is 9 + 2 + 7 = 18 bytes.
        byte[] frame = new byte[head.length + key.length + tail.length];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(key, 0, frame, head.length, key.length);
        System.arraycopy(tail, 0, frame, head.length + key.length, tail.length);

        // Writes without response to characteristic 6E400002 of the same service. On code 0 it
        // stops polling, marks the run finished, disconnects, and calls onBackPressed, which exits
        // directly because navigationFinished is now 1.
        bluetoothClient.writeNoRsp(mac, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"), frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    timer.cancel();
                    navigationFinished = 1;
                    bluetoothClient.disconnect(mac);
                    onBackPressed();
                }
            }
        });
    }

    //将十六进制字符串(每两个字符一个字节)转换为 byte[]
    public byte[] toBytes(String str) {
        // Null or blank data gives an empty array, so the frame is only head + tail (16 bytes).
        if (str == null || str.trim().equals("")) {
            return new byte[0];
        }
        // Each pair of characters is parsed as base-16 and cast to a byte. For example, "FF" gives
        // 255, which becomes -1, and "0A1" gives {10} because the odd last character is ignored. A
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    //提交导航请求
    public void request(String url, RequestBody requestBody, int type) {
        // A new HttpTaskNavigation is built per call and receives this activity along with the
        // url, body and type.
        new HttpTaskNavigation(url, requestBody, this, type).execute();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolBar);
        Intent intent = getIntent();
        String parkName = intent.getStringExtra("park_name");
        toolbar.setTitle(parkName);
        toolbar.setTitleTextColor(Color.BLACK);
        // setSupportActionBar has to run first, or getSupportActionBar has no toolbar to return.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initMap() {
        midaza = findViewById(R.id.midaza);

        //停车场地图加载
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady() {
                // Map loading waits for onMapReady; the same depot_code extra also selects the
                // Constants config.
                midaza.loadMap(getIntent().getStringExtra("depot_code"));//根据传来的地点 depot_code加载地图
                config = Constants.getConfig(getIntent().getStringExtra("depot_code"));//获取该地点的配置
            }
        });
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception e) {
                Toast.makeText(NavigationActivity.this, "Load map failure : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //绘制已获取的停车位
    public void setColor(List<String> codes, String parkCode) {
        //恢复原图颜色
        midaza.resetMapAllRendererColor();
        //车位颜色修改
        midaza.updateMapRendererColor(parkCode, Color.BLUE);
        // Each code in codes is colored red after parkCode is colored blue, so a parkCode that
        // also appears in codes ends up red.
        for (String code : codes) {
            midaza.updateMapRendererColor(code, Color.RED);
        }
    }

    //高亮并显示车位信息
    private void selectFeature(Feature feature) {
        // Resetting first leaves only this feature highlighted.
        midaza.resetMapAllRendererColor();
        midaza.updateMapRendererColor(feature.getId(), Color.BLUE);
        String name = feature.getDisplay();
        // A null or empty display name is shown as the placeholder text.
        if (TextUtils.isEmpty(name)) {
            name = "未命名";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("PoiId: ").append(feature.getId()).append("\n");
        builder.append(name).append("\n");
        builder.append("X: ").append(String.valueOf(feature.getCenter().x)).append("\n");
        builder.append("Y: ").append(String.valueOf(feature.getCenter().y)).append("\n");
        builder.append("FloorId: ").append(feature.getFloorId()).append("\n");
        builder.append("CategoryId: ").append(feature.getCategory()).append("\n");
        Log.e("***", builder.toString());
        Toast.makeText(this, builder.toString(), Toast.LENGTH_LONG).show();
    }

    private void initNavigation() {
        //确定目的地路线
        midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override
            public void onRequestSucceed() {
                mIsRequestSucceed = true;
            }

            @Override
            public void onRequestFailed(NavigateException e) {
                Toast.makeText(NavigationActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                // Clearing the flag makes the next navigation() call request a route even for the
                // same start.
                mIsRequestSucceed = false;
            }
        });

        //导航状态监听
        midaza.getNavigateManager().addNavigateUpdateListener(new OnNavigateUpdateListener() {
            @Override
            public void onMockPosition(NodeInfo dataItem) {

            }

            @Override
            public void onPauseNavi() {
                Toast.makeText(NavigationActivity.this, "导航暂停", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResumeNavi() {
                Toast.makeText(NavigationActivity.this, "导航恢复", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNavigateUpdate(NaviInfo naviInfo) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (midaza != null) {
            midaza.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (midaza != null) {
            midaza.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (midaza != null) {
            midaza.onDestroy();
        }
        // Stopping the timer here keeps it from issuing requests for a destroyed activity.
        // Clearing the flag and the marker means a new marker and route request are needed next
        // time.
        timer.cancel();
        navigationFinished = 1;
        mIsRequestSucceed = false;
        midaza.removeMapOverlay(simpleImageMarker);
        simpleImageMarker = null;
    }

    //添加退出提示框
    @Override
    public void onBackPressed() {
        // 改写按返回键事件
        if (navigationFinished == 0) {
            // Shown only while polling is still running; otherwise back exits directly.
            AlertDialog.Builder dialog = new AlertDialog.Builder(NavigationActivity.this);
            dialog.setTitle("提示");
            dialog.setMessage("正在导航是否强制退出");
            // The "否" button has an empty handler, so the dialog just closes and navigation
            // continues.
            dialog.setPositiveButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    timer.cancel();
                    navigationFinished = 1;
                    // Calls the superclass directly so this override, and its dialog, does not run
                    // again.
                    NavigationActivity.super.onBackPressed();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (midaza != null) {
            midaza.onLowMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 改写了 menu按钮  事件
        if (item.getItemId() == android.R.id.home) {
            // Same confirmation as back, but leaving uses finish().
            if (navigationFinished == 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(NavigationActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage("正在导航是否强制退出");
                dialog.setPositiveButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timer.cancel();
                        navigationFinished = 1;
                        finish();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
        }
        // Returns true for every item, so every menu selection is treated as handled.
        return true;
    }
}
