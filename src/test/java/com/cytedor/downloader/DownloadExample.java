/*
 * Runs the downloader end to end for a real package and list. It starts the service, sends the
 * task and waits for each file line's bundle to finish or fail. It then syncs progress, stops the
 * task and the service, and prints Unity's messages, the notification and every file written under
 * persistent.
 */
package com.cytedor.downloader;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start: plays the Unity game's part under Robolectric. Takes a package name and a download
 * list from the command line:
 * mvn -B test -Dtest=DownloadExample -Dpkg=NAME -Dlist=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        String pkg = System.getProperty("pkg");
        // Both -Dpkg and -Dlist must be given; without -Dlist, the File constructor throws
        // NullPointerException.
        List<String> lines = Files.readAllLines(new File(System.getProperty("list")).toPath());
        ServiceHost host = new ServiceHost();
        host.writeList(pkg, lines.toArray(new String[0]));
        // This is the storage root handed to the service, and it is walked at the end. Files.walk
        // throws NoSuchFileException if nothing created it.
        File persistent = new File(host.activity.getFilesDir(), "persistent");

        DownloadPlugin.startDownloadService(host.activity, persistent.getPath());
        DownloadPlugin.sendDownloadTask(host.activity, pkg);
        // Hands the queued start and task intents to the service in the order they were sent.
        host.deliver();
        for (String line : lines) {
            String[] parts = line.split("\\|");
            // Only lines with at least nine fields and the tag "file" are waited on. For
            // "file|b1|…" with package base, the wait matches "OnFileDownloaded base|b1" or
            // "OnDownloadError base|b1|".
            if (parts.length >= 9 && "file".equals(parts[0])) {
                String bundle = pkg + "|" + parts[1];
                // Each wait lasts up to 60 seconds, and its false result is ignored, so a bundle
                // that never reports only slows the run.
                ServiceHost.waitForUnity(60000, "OnFileDownloaded " + bundle, "OnDownloadError " + bundle + "|");
            }
        }
        // Runs main-looper tasks due within the next second, so notification updates posted there
        // land before it is read.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // Null if no notification with id 1 was posted; the print below then throws.
        Notification notification = host.notification();

        DownloadPlugin.requestSyncProgress(host.activity);
        host.deliver();
        DownloadPlugin.stopDownloadTask(host.activity, pkg);
        host.deliver();
        DownloadPlugin.stopDownloadService(host.activity);
        host.deliver();

        System.out.println("Unity received:");
        // Unity's messages are printed in the order they were logged, from the whole run.
        ServiceHost.unityMessages().forEach(message -> System.out.println("  " + message));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Files written:");
        // Walks every depth under persistent and prints each regular file's path relative to it,
        // with its size in bytes.
        try (Stream<Path> files = Files.walk(persistent.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                System.out.println("  " + persistent.toPath().relativize(file) + " (" + Files.size(file) + " bytes)");
            }
        }
    }
}
