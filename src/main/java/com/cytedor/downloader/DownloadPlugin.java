/*
 * Builds Intents aimed at DownloadService so that an Activity never calls the service directly.
 * The first call starts the service in the foreground and passes the persistent data path. Later
 * calls use startService with an action string and optional package or bundle extras, and the
 * platform delivers each one to the service, creating the service if needed. The EXTRA_ and
 * ACTION_ constants are the keys shared by these senders and the service.
 */
package com.cytedor.downloader;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class DownloadPlugin {

    /**
     * Extra keys: only the start intent carries the path, while task intents carry package and
     * bundle names.
     */
    public static final String EXTRA_PERSISTENT_PATH = "persistentDataPath";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_BUNDLE_NAME = "bundleName";

    /**
     * Action names that mark each task request; the start intent sets no action, which is what
     * sets it apart from these.
     */
    public static final String ACTION_START_TASK = "start_task";
    public static final String ACTION_STOP_TASK = "stop_task";
    public static final String ACTION_RETRY_TASK = "retry_task";
    public static final String ACTION_SYNC_PROGRESS = "sync_progress";

    
    /**
     * 启动下载服务
     * @param persistentDataPath 沙盒目录
     */
    public static void startDownloadService(final Activity activity, final String persistentDataPath) {
        Intent startIntent = new Intent(activity, DownloadService.class);
        startIntent.putExtra(EXTRA_PERSISTENT_PATH, persistentDataPath);
        // On Android 8.0 and later this lets the service be started from the background, but the
        // platform then expects it to call startForeground soon after.
        ContextCompat.startForegroundService(activity, startIntent);
    }

    /**
     * 停止下载服务
     */
    public static void stopDownloadService(final Activity activity) {
        Intent stopIntent = new Intent(activity, DownloadService.class);
        // stopService ends the service no matter how many start requests it has received.
        activity.stopService(stopIntent);
    }

    /**
     * 请求开始下载任务
     * @param packageName 下载的包名
     */
    public static void sendDownloadTask(final Activity activity, final String packageName) {
        Intent startIntent = new Intent(activity, DownloadService.class);
        startIntent.setAction(ACTION_START_TASK);
        startIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        activity.startService(startIntent);
    }

    /**
     * 请求停止下载任务
     * @param packageName 停止下载的包名
     */
    public static void stopDownloadTask(final Activity activity, final String packageName) {
        Intent startIntent = new Intent(activity, DownloadService.class);
        startIntent.setAction(ACTION_STOP_TASK);
        startIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        activity.startService(startIntent);
    }

    /**
     * 重试下载
     * @param packageName 下载的包名
     * @param bundleName 下载的 Bundle 名称
     */
    public static void retryDownload(final Activity activity, final String packageName, final String bundleName) {
        Intent startIntent = new Intent(activity, DownloadService.class);
        startIntent.setAction(ACTION_RETRY_TASK);
        startIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        startIntent.putExtra(EXTRA_BUNDLE_NAME, bundleName);
        activity.startService(startIntent);
    }

    /**
     * 请求同步下载进度
     */
    public static void requestSyncProgress(final Activity activity) {
        Intent startIntent = new Intent(activity, DownloadService.class);
        startIntent.setAction(ACTION_SYNC_PROGRESS);
        activity.startService(startIntent);
    }

}
