/*
 * Holds one process-wide flag saying whether logging is allowed; it starts false, is set through
 * an instance and read statically, so setting it on any instance changes what every reader sees.
 */
package com.mirevia.data.util;

/**
 * 单例类
 * 主要是用来保存、获取当前环境是否可以输出日志
 */
public class AllowLog {

    private static volatile AllowLog mInstance;

    public static synchronized AllowLog getInstance() {
        if (mInstance == null) {
            synchronized (AllowLog.class) {
                if (mInstance == null) {
                    mInstance = new AllowLog();
                }
            }
        }
        return mInstance;
    }

    public AllowLog() {
    }

    private static boolean allowLog = false;

    public void setAllowLog(boolean allowLog) {
        AllowLog.allowLog = allowLog;
    }

    public static boolean isAllowLog() {
        return allowLog;
    }

}
