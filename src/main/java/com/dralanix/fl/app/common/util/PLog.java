/*
 * Thin wrappers that log info and error messages under the one tag "FL".
 */
package com.dralanix.fl.app.common.util;

import android.util.Log;

/**
 * 日志输出
 */
public class PLog {

    private static final String TAG = "FL";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
