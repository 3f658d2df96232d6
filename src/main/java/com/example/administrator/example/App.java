/*
 * Process-wide setup that runs once when the application starts, before any activity: it starts
 * crash reporting with the debug flag on, then the map engine, then the map SDK initializer.
 */
package com.example.administrator.example;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.midaza.gl.MapEngine;
import com.tencent.bugly.crashreport.CrashReport;

public class App extends Application{
    private static final String TAG = "App";
    /**
     * Same value as the only building ID in Constants and the depot code FunctionActivity sends.
     */
    public static String BUILD_ID="0A2L01";

    @Override
    public void onCreate() {
        super.onCreate();
        initBugly();//初始化Bugly
        initMapSDK();//初始化地图SDK
        SDKInitializer.initialize(this);

    }

    /**
     * 初始化Bugly
     */
    private void initBugly(){
        // 第三个参数为调试模式
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }


    /**
     * 初始化地图SDK
     */
    private void initMapSDK(){
        MapEngine.start(getApplicationContext(), "YOUR_MAP_ENGINE_KEY");
    }


}
