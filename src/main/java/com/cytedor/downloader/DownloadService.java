/*
 * Runs a foreground Android service that downloads bundle files for named packages, stores them in
 * a per-package cache directory, and reports progress, completions and errors to Unity through
 * UnitySendMessage. An intent with no action stores the persistent data path and puts the service
 * in the foreground. Later intents start, stop or retry packages, or resend progress. Starting a
 * package reads a pipe-separated download list, counts files already valid on disk as done, and
 * queues the rest on a three-thread pool. Each attempt there streams to a temp file, checks size
 * and CRC, renames the file into place and writes a small binary info file beside it. Per-package
 * byte counters and completed-name sets are shared between the worker threads and a main-thread
 * loop that refreshes one notification every second while any package is active.
 */
package com.cytedor.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String CHANNEL_ID = "download_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Size of the fixed pool. Retry attempts run on the same pool, and each one holds a worker
     * thread asleep for RETRY_DELAY before it downloads.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 3;
    private static final int UPDATE_NOTIFICATION_INTERVAL = 1000; // 每秒更新一次通知
    
    /**
     * One client is shared by all worker threads, and each call runs synchronously on the worker
     * that makes it.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Root of every cache path. Only the action-less start intent sets it, so that intent must
     * arrive before any start_task for paths to point inside it.
     */
    private String persistentDataPath;
    
    // 通知更新器
    private Handler notificationHandler;
    private Runnable notificationUpdateRunnable;
    
    // 下载任务管理
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS);
    /**
     * Keyed by package name. An entry is created when a package's list is loaded and removed when
     * the package is stopped, and workers look it up on every attempt, so a removed entry ends
     * them.
     */
    private final Map<String, PackageDownloadInfo> packageDownloadInfoMap = new HashMap<>();
    /**
     * Holds the names of packages started and not yet stopped. Only onStartCommand and the
     * main-looper runnable touch it, and when it is empty the notification loop ends and the
     * service stops.
     */
    private final Set<String> activeDownloads = new HashSet<>();
    
    // 下载任务信息
    static class DownloadTask {
        /**
         * Number of attempts per task. handleDownloadError schedules another attempt only while
         * retryCount + 1 stays below this, so counts 0, 1 and 2 are tried and the third failure is
         * reported.
         */
        static final int MAX_RETRY = 3;
        static final long RETRY_DELAY = 1000; // 重试延迟时间(ms)
        
        String bundleName;
        long fileSize;
        String mainUrl;
        String fallbackUrl;
        String fileCRC;
        String fileHash;
        String cacheGUID;
        String fileExtension;
        /**
         * Selects the URL through getCurrentUrl. It is reset to 0 after a success and by
         * retry_task.
         */
        int retryCount = 0;
        
        DownloadTask(String bundleName, long fileSize, String mainUrl, String fallbackUrl, 
                    String fileCRC, String fileHash, String cacheGUID, String fileExtension) {
            this.bundleName = bundleName;
            this.fileSize = fileSize;
            this.mainUrl = mainUrl;
            this.fallbackUrl = fallbackUrl;
            this.fileCRC = fileCRC;
            this.fileHash = fileHash;
            this.cacheGUID = cacheGUID;
            this.fileExtension = fileExtension;
        }
        
        /**
         * With retryCount 0 and 2 the main URL is used, and with 1 the fallback, so the
         * MAX_RETRY attempts go main, fallback, main.
         */
        String getCurrentUrl() {
            // 重试次数为偶数时用主地址，奇数时用备用地址
            return (retryCount % 2 == 0) ? mainUrl : fallbackUrl;
        }
    }
    
    // 包的下载信息
    static class PackageDownloadInfo {
        List<DownloadTask> tasks = new ArrayList<>();
        /**
         * Bytes counted as done: the full sizes of files found valid plus the bytes streamed by
         * attempts in progress, with a failed attempt's bytes subtracted again, so it can be
         * compared with totalBytes.
         */
        AtomicLong currentBytes = new AtomicLong(0);
        AtomicLong totalBytes = new AtomicLong(0);
        /**
         * Synchronized because worker threads add names while syncAllProgress copies the set on
         * the main thread.
         */
        Set<String> completedTasks = Collections.synchronizedSet(new HashSet<>());
        /**
         * Volatile so that a stop on the main thread is seen by workers inside their read loop.
         */
        volatile boolean isActive = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Only builds the handler and runnable here. The loop itself starts with the first
        // start_task.
        setupNotificationUpdater();
    }

    private void setupNotificationUpdater() {
        notificationHandler = new Handler(Looper.getMainLooper());
        notificationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself every second while any package is active. Once
                // activeDownloads is empty the loop ends after this call, which then returns
                // early.
                updateNotification();
                if (!activeDownloads.isEmpty()) {
                    notificationHandler.postDelayed(this, UPDATE_NOTIFICATION_INTERVAL);
                }
            }
        };
    }

    private void startNotificationUpdates() {
        // Removing pending posts first keeps repeated start_task intents from running more than
        // one loop at a time.
        notificationHandler.removeCallbacks(notificationUpdateRunnable);
        notificationHandler.post(notificationUpdateRunnable);
    }

    private void stopNotificationUpdates() {
        if (notificationHandler != null) {
            notificationHandler.removeCallbacks(notificationUpdateRunnable);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (action == null) {
            // 初始启动，获取持久化数据路径
            persistentDataPath = intent.getStringExtra("persistentDataPath");
            startForegroundService();
            return START_NOT_STICKY;
        }

        String packageName = intent.getStringExtra("packageName");
        switch (action) {
            case "start_task":
                if (packageName != null) {
                    handleNewDownloadTask(packageName);
                    startNotificationUpdates(); // 开始通知更新
                }
                break;
            case "stop_task":
                if (packageName != null) {
                    handleStopTask(packageName);
                    // Updates stop only when this was the last active package. Otherwise the loop
                    // keeps showing the remaining ones.
                    if (activeDownloads.isEmpty()) {
                        stopNotificationUpdates(); // 停止通知更新
                    }
                }
                break;
            case "retry_task":
                String bundleName = intent.getStringExtra("bundleName");
                if (packageName != null && bundleName != null) {
                    handleRetryTask(packageName, bundleName);
                }
                break;
            case "sync_progress":
                syncAllProgress();
                break;
        }

        // Refreshes the notification at once for every action, including sync_progress. It returns
        // early when nothing is active.
        updateNotification();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopNotificationUpdates();
        // shutdown rejects new submissions, while work already queued on the pool still runs.
        downloadExecutor.shutdown();
    }

    private void startForegroundService() {
        // Tapping the notification brings the app's launch activity to the front. FLAG_IMMUTABLE
        // is set alongside UPDATE_CURRENT.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification;
        // Channel-based builders exist only from API 26, matching createNotificationChannel. Older
        // versions use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.download_notification_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .build();
        } else {
            notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.download_notification_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .build();
        }
        
        // 禁止清除通知
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Shows the notification that updateNotification later replaces by reusing
        // NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void handleNewDownloadTask(String packageName) {
        // A package already running is not loaded twice, so a repeated start_task does not queue
        // duplicate downloads.
        if (activeDownloads.contains(packageName)) {
            return;
        }

        activeDownloads.add(packageName);
        loadDownloadList(packageName);
    }

    private void loadDownloadList(String packageName) {
        // Each package has its own list file in the app's external files directory.
        String downloadListPath = getExternalFilesDir(null) + "/download_list_" + packageName + ".txt";
        
        // A fresh info replaces any earlier entry for this package, which resets its counters.
        PackageDownloadInfo info = new PackageDownloadInfo();
        packageDownloadInfoMap.put(packageName, info);

        try (BufferedReader reader = new BufferedReader(new FileReader(downloadListPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields by index: 0 the literal "file", 1 bundle name, 2 CRC, 3 size, 4
                // extension, 5 main URL, 6 fallback URL, 7 hash, 8 cache GUID. Shorter lines and
                // other record types are skipped.
                String[] parts = line.split("\\|");
                if (parts.length >= 9 && "file".equals(parts[0])) {
                    try {
                        DownloadTask task = new DownloadTask(
                            parts[1],      // bundleName
                            Long.parseLong(parts[3]),  // fileSize
                            parts[5],      // mainUrl
                            parts[6],      // fallbackUrl
                            parts[2],      // fileCRC
                            parts[7],      // fileHash
                            parts[8],      // cacheGUID
                            parts[4]       // fileExtension
                        );
                        // The task is added before the disk check, so files that are already
                        // complete stay in the list and retry_task can still find them.
                        info.tasks.add(task);
                        
                        // 检查文件是否已存在并且完整
                        File cacheDataFile = getCacheDataFile(packageName, task);
                        // A file already cached with the right size and CRC counts as done at
                        // once. For example, sizes 100 and 300 with only the first cached give
                        // currentBytes 100 and totalBytes 400.
                        if (cacheDataFile.exists() && verifyFile(cacheDataFile, task)) {
                            info.currentBytes.addAndGet(task.fileSize);
                            info.completedTasks.add(task.bundleName);
                            notifyUnityFileCompleted(packageName, task.bundleName);
                        }
                        
                        info.totalBytes.addAndGet(task.fileSize);
                    } catch (NumberFormatException ne) {
                        // A line whose size is not a number is logged and skipped, and is left out
                        // of both the tasks and the totals.
                        Log.e(TAG, "Error parsing numbers in line: " + line, ne);
                    }
                }
            }

            // Set only after the whole list is read, so startDownloading and the notification see
            // a finished totalBytes.
            info.isActive = true;
            startDownloading(packageName);

        } catch (IOException e) {
            // If the list cannot be read, the info stays in the map inactive, so no downloads
            // start and its bytes stay out of the notification.
            Log.e(TAG, "Error reading download list for package: " + packageName, e);
            // 下载列表读取错误不通知Unity
        }
    }

    private File getCacheDataFile(String packageName, DownloadTask task) {
        // Builds <persistentDataPath>/yoo/<package>/BundleFiles/<first two hash
        // characters>/<cacheGUID>/__data. fileHash needs at least two characters, or substring
        // throws.
        String path = String.format("%s/yoo/%s/BundleFiles/%s/%s/__data",
            persistentDataPath,
            packageName,
            task.fileHash.substring(0, 2),
            task.cacheGUID
        );
        return new File(path);
    }

    private File getCacheInfoFile(String packageName, DownloadTask task) {
        // Same directory as the data file with __info as the last name, so the two files sit
        // together and downloadFile replaces them together.
        String path = String.format("%s/yoo/%s/BundleFiles/%s/%s/__info",
            persistentDataPath,
            packageName,
            task.fileHash.substring(0, 2),
            task.cacheGUID
        );
        return new File(path);
    }

    /**
     * Writes a two-byte little-endian length of the UTF-8 CRC string, then the string bytes, then
     * the file size as eight little-endian bytes. For example, an eight-character CRC and size 300
     * give 08 00, the eight characters, 2C 01 and six zero bytes.
     */
    private void writeInfoFile(File infoFile, DownloadTask task) throws IOException {
        File parentDir = infoFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        try (FileOutputStream fos = new FileOutputStream(infoFile)) {
            // 写入CRC信息
            if (task.fileCRC != null && !task.fileCRC.isEmpty()) {
                byte[] crcBytes = task.fileCRC.getBytes("UTF-8");
                // The length field has two bytes, so a longer string cannot be recorded.
                if (crcBytes.length > 0xFFFF) {
                    throw new IOException("CRC string length cannot be greater than 65535!");
                }
                // 低字节在前
                fos.write(crcBytes.length & 0xFF);
                fos.write((crcBytes.length >> 8) & 0xFF);
                // 写入CRC字符串
                fos.write(crcBytes);
            } else {
                // 写入空CRC长度
                fos.write(0);
                fos.write(0);
            }

            // 写入文件大小
            for (int i = 0; i < 8; i++) {
                // i runs from the low byte up, so byte i holds bits 8i to 8i+7 of the size.
                fos.write((int) ((task.fileSize >> (i * 8)) & 0xFF));
            }
        }
    }

    private void startDownloading(String packageName) {
        PackageDownloadInfo info = packageDownloadInfoMap.get(packageName);
        // Returns if the list failed to load or the package was stopped.
        if (info == null || !info.isActive) return;

        for (DownloadTask task : info.tasks) {
            // Files already counted as done are skipped. Every other task gets its own pool job,
            // and with three threads the rest wait in the pool's queue.
            if (info.completedTasks.contains(task.bundleName)) {
                continue;
            }

            downloadExecutor.execute(() -> downloadFile(packageName, task));
        }
    }

    private void downloadFile(String packageName, DownloadTask task) {
        PackageDownloadInfo info = packageDownloadInfoMap.get(packageName);
        // Runs on a pool thread. A missing or inactive entry means the package was stopped, so a
        // queued or retried attempt ends here without any report.
        if (info == null || !info.isActive) return;

        // 检查重试次数
        if (task.retryCount >= DownloadTask.MAX_RETRY) {
            Log.e(TAG, String.format("Download failed after %d retries: %s", 
                task.retryCount, task.bundleName));
            return;
        }

        File cacheDataFile = getCacheDataFile(packageName, task);
        File cacheInfoFile = getCacheInfoFile(packageName, task);
        // The temp file sits beside the final file, so the rename below stays within one
        // directory.
        File tempFile = new File(cacheDataFile.getPath() + ".temp");

        // 如果文件已存在且完整，直接标记为完成
        if (cacheDataFile.exists() && verifyFile(cacheDataFile, task)) {
            if (!info.completedTasks.contains(task.bundleName)) {
                info.currentBytes.addAndGet(task.fileSize);
                info.completedTasks.add(task.bundleName);
                notifyUnityFileCompleted(packageName, task.bundleName);
            }
            return;
        }

        // 确保父目录存在
        File parentDir = tempFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        Response response = null;
        try {
            Request request = new Request.Builder()
                .url(task.getCurrentUrl())
                .build();

            // execute blocks this worker for the whole request. The outer finally closes the
            // response on every path.
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-2xx status is passed on with its code so handleDownloadError can classify
                // it. No temp file exists yet at this point.
                handleDownloadError(packageName, task, response.code(), null);
                return;
            }

            byte[] buffer = new byte[8192];
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null");
            }
            InputStream is = body.byteStream();
            FileOutputStream fos = new FileOutputStream(tempFile);
            long bytesDownloadedThisAttempt = 0;
            
            try {
                int read;
                while ((read = is.read(buffer)) != -1) {
                    // 任务已停止时中断读取，交由后续校验处理
                    if (!info.isActive) {
                        break;
                    }

                    fos.write(buffer, 0, read);
                    bytesDownloadedThisAttempt += read;
                    
                    // Progress is counted as bytes arrive rather than after verification, and
                    // Unity gets a message for every buffer read.
                    info.currentBytes.addAndGet(read);
                    notifyUnityProgress(packageName, 
                        info.currentBytes.get(),
                        info.totalBytes.get());
                }
            } catch (IOException e) {
                // A broken attempt takes back the bytes it added, as a failed verification does.
                info.currentBytes.addAndGet(-bytesDownloadedThisAttempt);
                throw e;
            } finally {
                try {
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing streams", e);
                }
            }

            // 验证文件完整性和CRC
            if (info.isActive && verifyFile(tempFile, task)) {
                // 确保cache目录中不存在要替换的文件
                if (cacheDataFile.exists()) {
                    // Deleting the old data and info files first lets the rename and the fresh
                    // info file take their place.
                    cacheDataFile.delete();
                }
                if (cacheInfoFile.exists()) {
                    cacheInfoFile.delete();
                }
                
                // 移动文件到最终位置
                if (!tempFile.renameTo(cacheDataFile)) {
                    throw new IOException("Failed to move temp file to cache");
                }
                
                // 创建 __info 文件
                writeInfoFile(cacheInfoFile, task);

                // The bytes were already added while streaming, so only the name is recorded here.
                info.completedTasks.add(task.bundleName);
                notifyUnityFileCompleted(packageName, task.bundleName);
                
                // 重置重试计数
                task.retryCount = 0;
            } else {
                // 文件验证失败，清理临时文件并更新进度
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // 减去本次尝试下载的字节数
                info.currentBytes.addAndGet(-bytesDownloadedThisAttempt);
                // When the package was stopped, any retry scheduled here ends at the map lookup,
                // because handleStopTask removed the entry.
                handleDownloadError(packageName, task, 0, new IOException("File verification failed"));
            }
        } catch (SocketTimeoutException e) {
            // Passed on so handleDownloadError reports it as Timeout. If the failure happened
            // mid-stream, the inner catch has already taken back the bytes.
            Log.e(TAG, "Timeout downloading file: " + task.bundleName, e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            handleDownloadError(packageName, task, 0, e);
        } catch (IOException e) {
            // Covers connection failures, a null body, a failed rename and info-file errors.
            // UnknownHostException also arrives here and is told apart in handleDownloadError.
            Log.e(TAG, "Error downloading file: " + task.bundleName, e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            handleDownloadError(packageName, task, 0, e);
        } finally {
            if (response != null) {
                // Closes the response on every outcome, including the early return on a bad
                // status.
                response.close();
            }
        }
    }
    
    /**
     * A positive httpCode means an HTTP status. Zero means e holds the cause, which may be null.
     */
    private void handleDownloadError(String packageName, DownloadTask task, int httpCode, Exception e) {
        String errorType;
        String errorMessage;
        boolean canRetry = true;
        
        if (httpCode > 0) {
            // HTTP错误处理
            if (httpCode == 404) {
                errorType = "FileNotFound";
                errorMessage = "文件不存在";
                // A 404 is reported after its first attempt, without trying the fallback URL.
                canRetry = false;
            } else if (httpCode >= 500) {
                errorType = "ServerError";
                errorMessage = "下载服务不可用";
            } else {
                // Any other status below 500 is reported as HttpError with its code.
                errorType = "HttpError";
                errorMessage = "HTTP错误: " + httpCode;
            }
        } else {
            // 网络错误处理
            if (e instanceof SocketTimeoutException) {
                errorType = "Timeout";
                errorMessage = "网络连接超时";
            } else if (e instanceof UnknownHostException) {
                errorType = "NetworkError";
                errorMessage = "无法连接到服务器";
            } else {
                errorType = "Unknown";
                errorMessage = e != null ? e.getMessage() : "未知错误";
            }
        }
        
        // 只有在重试次数未达到上限且错误可以重试时才进行重试
        if (canRetry && task.retryCount + 1 < DownloadTask.MAX_RETRY) {
            task.retryCount++;
            // 延迟后进行重试
            try {
                downloadExecutor.execute(() -> {
                    try {
                        // The delay sleeps on a pool thread, so one of the three workers is busy
                        // while it waits.
                        Thread.sleep(DownloadTask.RETRY_DELAY);
                        downloadFile(packageName, task);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                });
            } catch (RejectedExecutionException ree) {
                // The service was destroyed and its pool shut down, so the retry ends with it.
            }
        } else {
            // 只在达到最大重试次数或不可重试的错误时通知Unity
            notifyUnityError(packageName, task.bundleName, errorType, errorMessage);
        }
    }
    
    private void notifyUnityError(String packageName, String bundleName, String errorType, String errorMessage) {
        Log.e(TAG, String.format("Download error: %s - [%s] %s", bundleName, errorType, errorMessage));
        // Sends package, bundle, type and message joined with '|' to the OnDownloadError method of
        // the named GameObject.
        UnityPlayer.UnitySendMessage(
            "AndroidNativeListenner",
            "OnDownloadError",
            String.format("%s|%s|%s|%s", packageName, bundleName, errorType, errorMessage)
        );
    }

    private void handleStopTask(String packageName) {
        PackageDownloadInfo info = packageDownloadInfoMap.get(packageName);
        if (info != null) {
            // Clearing the flag makes running workers leave their read loop. Removing the entry
            // below makes queued and retried jobs return at their map lookup.
            info.isActive = false;
        }

        activeDownloads.remove(packageName);
        packageDownloadInfoMap.remove(packageName);

        if (activeDownloads.isEmpty()) {
            // The service stops itself once no package is active. onDestroy then ends the
            // notification loop and shuts down the pool.
            stopSelf();
        }
    }

    private void handleRetryTask(String packageName, String bundleName) {
        PackageDownloadInfo info = packageDownloadInfoMap.get(packageName);
        if (info == null) {
            return;
        }
        
        // 重置任务状态
        info.completedTasks.remove(bundleName);
        
        // 找到对应的下载任务并重新下载
        for (DownloadTask task : info.tasks) {
            if (task.bundleName.equals(bundleName)) {
                // Reset so the new attempt starts on the main URL with the full retry budget.
                task.retryCount = 0;
                // Only the first task with this name is queued. A name not in the list does
                // nothing, and a stopped package returns above.
                downloadExecutor.execute(() -> downloadFile(packageName, task));
                break;
            }
        }
    }

    private void notifyUnityProgress(String packageName, long currentBytes, long totalBytes) {
        // Carries package|currentBytes|totalBytes, with the numbers in decimal.
        UnityPlayer.UnitySendMessage(
            "AndroidNativeListenner",
            "OnDownloadProgress",
            packageName + "|" + currentBytes + "|" + totalBytes
        );
    }

    private void notifyUnityFileCompleted(String packageName, String bundleName) {
        // Sent for files found valid at load, for new downloads, and again for each completed name
        // by syncAllProgress, so the same pair can arrive more than once.
        UnityPlayer.UnitySendMessage(
            "AndroidNativeListenner",
            "OnFileDownloaded",
            packageName + "|" + bundleName
        );
    }

    private void updateNotification() {
        // Returning here leaves the last notification as it was.
        if (activeDownloads.isEmpty()) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 计算总进度
        long totalCurrentBytes = 0;
        long totalBytes = 0;

        // Sums every active package. For example, 50 MB of 120 MB plus 10 MB of 80 MB gives 60 MB
        // of 200 MB.
        synchronized (packageDownloadInfoMap) {
            for (PackageDownloadInfo info : packageDownloadInfoMap.values()) {
                if (info.isActive) {
                    totalBytes += info.totalBytes.get();
                    totalCurrentBytes += info.currentBytes.get();
                }
            }
        }

        int progress = 0;
        if (totalBytes > 0) {
            // Multiplying before dividing keeps the fraction in a whole percent: 60 MB of 200 MB
            // gives 6000 / 200 = 30.
            progress = (int) ((totalCurrentBytes * 100) / totalBytes);
        }

        // 格式化下载大小
        String currentSize = formatFileSize(totalCurrentBytes);
        String totalSizeStr = formatFileSize(totalBytes);

        // 创建通知构建器
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        // 基本配置
        notificationBuilder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent);

        // 设置通知内容
        if (totalBytes > 0 && totalCurrentBytes >= totalBytes) {
            // 下载完成状态
            notificationBuilder
                .setContentTitle(getString(R.string.download_complete_title))
                .setContentText(getString(R.string.download_complete_text))
                .setProgress(0, 0, false)  // 移除进度显示
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false)
                .setAutoCancel(true);  // 允许用户清除通知
        } else {
            // 正在下载状态
            notificationBuilder
                .setContentTitle(getString(R.string.download_progress_format, 
                    currentSize, totalSizeStr, progress))
                .setProgress(100, progress, false);
        }

        // 构建通知对象
        Notification notification = notificationBuilder.build();
        // With a zero total this test is false, so that notification can be cleared although it
        // shows progress.
        if (totalCurrentBytes < totalBytes) {  // 仅在下载进行时禁止清除通知
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private String formatFileSize(long size) {
        // Sizes of zero or less print as "0 B", since log10 is not defined for them.
        if (size <= 0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The floor of log base 1024 picks the unit. For example, 1536 gives 1.06, floored to 1,
        // so 1536 / 1024 prints "1.50 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.2f %s",
            size / Math.pow(1024, digitGroups),
            units[digitGroups]
        );
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.download_channel_name),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(getString(R.string.download_channel_description));
            // Public visibility shows the full notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void syncAllProgress() {
        // 创建一个副本以避免并发修改异常
        Map<String, PackageDownloadInfo> infoMapCopy = new HashMap<>();
        synchronized (packageDownloadInfoMap) {
            infoMapCopy.putAll(packageDownloadInfoMap);
        }

        // 发送当前所有活动下载的进度
        for (Map.Entry<String, PackageDownloadInfo> entry : infoMapCopy.entrySet()) {
            String packageName = entry.getKey();
            PackageDownloadInfo info = entry.getValue();
            
            if (info.isActive) {
                // 发送总体进度
                notifyUnityProgress(packageName, info.currentBytes.get(), info.totalBytes.get());
                
                // 创建已完成任务的副本
                Set<String> completedTasksCopy = new HashSet<>();
                // Iterating a synchronized set needs its lock held, so the copy is taken inside
                // it.
                synchronized (info.completedTasks) {
                    completedTasksCopy.addAll(info.completedTasks);
                }

                // 发送已完成的任务信息
                for (String bundleName : completedTasksCopy) {
                    notifyUnityFileCompleted(packageName, bundleName);
                }
            }
        }
    }

    /**
     * Size is checked before CRC, so a file of the wrong length is rejected without being read.
     * Both must match exactly, and any error from the hash helper counts as a failed check.
     */
    private boolean verifyFile(File file, DownloadTask task) {
        if (!file.exists()) {
            return false;
        }

        long fileSize = file.length();
        // 文件大小小于预期，校验失败
        if (fileSize < task.fileSize) {
            return false;
        }
        // 文件大小大于预期，校验失败
        if (fileSize > task.fileSize) {
            return false;
        }

        try {
            // The CRC is compared as a string, so task.fileCRC must use the same text form the
            // helper returns, including letter case.
            return HashUtil.getFileCRC32(file).equals(task.fileCRC);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Table-driven CRC-32: the static block precomputes one value per byte value, and calculate
     * handles each byte with one shift, one xor and one lookup.
     */
    private static class CRC32 {
        private static final int[] TABLE;
        private static final int DEFAULT_POLYNOMIAL = 0xEDB88320;

        static {
            TABLE = new int[256];
            for (int i = 0; i < 256; i++) {
                // Each entry starts as the byte value and is shifted right eight times, xoring in
                // DEFAULT_POLYNOMIAL whenever the bit shifted out is 1.
                int crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1) == 1) {
                        crc = (crc >>> 1) ^ DEFAULT_POLYNOMIAL;
                    } else {
                        crc = (crc >>> 1);
                    }
                }
                TABLE[i] = crc;
            }
        }

        public static String calculate(File file) throws IOException {
            // The register starts with every bit set and is inverted after the last byte.
            int crc = 0xFFFFFFFF;
            try (InputStream is = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    for (int i = 0; i < read; i++) {
                        // buffer[i] is a signed byte, but only the low eight bits of the xor form
                        // the index, so sign extension has no effect.
                        crc = (crc >>> 8) ^ TABLE[(crc ^ buffer[i]) & 0xFF];
                    }
                }
            }
            crc = crc ^ 0xFFFFFFFF;

            // 按低字节在前的顺序转为十六进制字符串
            return String.format("%02x%02x%02x%02x",
                (crc & 0xFF),
                ((crc >>> 8) & 0xFF),
                ((crc >>> 16) & 0xFF),
                ((crc >>> 24) & 0xFF)
            );
        }
    }
}
