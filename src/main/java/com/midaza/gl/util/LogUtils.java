/*
 * The overloads without a tag pass a null tag to the two-argument forms, whose bodies are empty,
 * so error reports from ShaderUtils go nowhere.
 */
package com.midaza.gl.util;

// All log output is a no-op.
public class LogUtils {

    public static void logInfo(String msg) {
        logInfo(null, msg);
    }

    public static void logInfo(String tag, String msg) {
    }


    public static void logError(String message) {
        logError(null, message);
    }

    public static void logError(String tag, String message) {
    }

    public static void logDebug(String tag, String msg) {
    }
}
