/*
 * Utils holds shared constants: three coordinate-type identifier strings and a public array of
 * five float weights.
 */
package com.example.administrator.example.Tool;

public class Utils {
    public  final static String CoorType_BD09LL = "bd09ll";
    // 百度米制坐标
    public  final static String CoorType_BD09MC = "bd09";
    // 国测局经纬度坐标
    public final static String CoorType_GCJ02 = "gcj02";

    public static float[] EARTH_WEIGHT = { 0.1f, 0.2f, 0.4f, 0.6f, 0.8f };
}
