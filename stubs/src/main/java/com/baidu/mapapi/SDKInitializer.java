// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer), which no registry
// serves. The app calls only initialize(Context); it does nothing here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
