/*
 * Sends every message to Android's log under one tag; String.valueOf turns a null message into
 * "null".
 */
package com.elvinex.attendance.ucheckplusstud_hj.Util;

import android.util.Log;

/**
 * 앱 공용 로그
 */
public class ULog {

    private static final String TAG = "UCHECK";

    public static void e(String msg) { Log.e(TAG, String.valueOf(msg)); }

    public static void i(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void d(String msg) { Log.d(TAG, String.valueOf(msg)); }
}
