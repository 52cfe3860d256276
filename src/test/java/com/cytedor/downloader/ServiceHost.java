/*
 * Stands in for the system between DownloadPlugin and DownloadService under Robolectric. deliver()
 * drains the start intents queued on the application into one ServiceController. It builds a new
 * service only for the first intent or after a destroy, and it destroys the service once a stop
 * intent arrives or the service stops itself. The static helpers read Unity's messages from
 * ShadowLog, so all state they see is shared across hosts in a test.
 */
package com.cytedor.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the downloader under Robolectric: hands each intent that
 * DownloadPlugin sends to the one DownloadService as the system would, and reads what Unity got.
 */
class ServiceHost {
    /**
     * A UnityPlayerActivity taken through create, start and resume. Its context is what
     * DownloadPlugin sends intents from.
     */
    final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final ShadowApplication app = shadowOf(activity.getApplication());
    private ServiceController<DownloadService> controller;
    /**
     * Keeps rising across rebuilt services, so every startCommand gets a new id.
     */
    private int startId;
    boolean destroyed;

    /**
     * Delivers every start and stop request sent so far, destroys a service that was stopped or
     * stopped itself, and returns the service.
     */
    DownloadService deliver() {
        // Delivers every queued start intent in the order it was sent.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // A start that arrives after a destroy gets a fresh service, so no state carries over
            // from the destroyed one.
            if (controller == null || destroyed) {
                controller = Robolectric.buildService(DownloadService.class, intent).create();
                destroyed = false;
            }
            // Each intent gets flags 0.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Takes at most one stop intent per call, and acts on it only if it names DownloadService.
        Intent stop = app.getNextStoppedService();
        boolean stopped = stop != null && DownloadService.class.getName().equals(stop.getComponent().getClassName());
        // Needs at least one start to have been delivered; if controller is still null,
        // controller.get() throws.
        if (!destroyed && (stopped || shadowOf(controller.get()).isStoppedBySelf())) {
            controller.destroy();
            destroyed = true;
        }
        return controller.get();
    }

    /** Writes the download list that the service reads for this package. */
    void writeList(String pkg, String... lines) throws IOException {
        // The file name is download_list_<pkg>.txt in the external files directory; a new writer
        // overwrites any earlier list.
        File list = new File(activity.getExternalFilesDir(null), "download_list_" + pkg + ".txt");
        try (FileWriter writer = new FileWriter(list)) {
            // Joins the lines with "\n" and ends with a newline, so an empty call writes a single
            // newline.
            writer.write(String.join("\n", lines) + "\n");
        }
    }

    Notification notification() {
        // Reads notification id 1; null if none was posted.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Every "gameObject method message" that reached Unity so far. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Takes messages in log order, only those under UnityPlayer.TAG and logged since the last
        // ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to the given time until Unity got a message that contains one of the texts. */
    static boolean waitForUnity(long millis, String... texts) throws InterruptedException {
        // Rescans all messages on each pass and returns true on the first match. With millis 0 the
        // loop never runs, so it returns false without checking.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String message : unityMessages()) {
                for (String text : texts) {
                    if (message.contains(text)) {
                        return true;
                    }
                }
            }
            // Polls every 20 ms, so a match is seen at most about 20 ms late.
            Thread.sleep(20);
        }
        return false;
    }
}
