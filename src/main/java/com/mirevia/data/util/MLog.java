/*
 * Wraps android.util.Log under the fixed tag "MLog" and joins title and text with no separator, so
 * ("shown", "1") logs "shown1". error uses Log.e, while info and success both use Log.i.
 */
package com.mirevia.data.util;

import android.util.Log;

/**
 * 日志输出
 * Writes to the Android log only while AllowLog.isAllowLog() is true.
 */
public class MLog {

    private static final String TAG = "MLog";

    public static void error(String title, String text) {
        if (AllowLog.isAllowLog()) {
            Log.e(TAG, title + text);
        }
    }

    public static void info(String title, String text) {
        if (AllowLog.isAllowLog()) {
            Log.i(TAG, title + text);
        }
    }

    public static void success(String title, String text) {
        if (AllowLog.isAllowLog()) {
            Log.i(TAG, title + text);
        }
    }
}
