/*
 * Drives DownloadService through DownloadPlugin against a local MockWebServer, with each bundle's
 * main and fallback URLs served from the served map. Each test writes a list, delivers the intents
 * through ServiceHost and checks three things: Unity's messages, the request count and order, and
 * the files stored under persistent. The service is started in setUp, so every test begins with
 * that start queued.
 */
package com.cytedor.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The package name, which appears as the "base|" prefix in every Unity message these tests
     * count.
     */
    private static final String PKG = "base";

    private final MockWebServer server = new MockWebServer();
    /** Response by path; a path not in it answers 404. */
    private final Map<String, MockResponse> served = new ConcurrentHashMap<>();
    /**
     * Each JUnit test gets a new instance, so host, persistent and the server are new per test.
     */
    private ServiceHost host;
    private File persistent;

    @Before
    public void setUp() throws Exception {
        // Looks up the response on every request, so a test can change served after the server has
        // started.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = served.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // Listens on loopback at a free port; line() builds its URLs from it, so line() needs
        // setUp to have run.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        host = new ServiceHost();
        persistent = new File(host.activity.getFilesDir(), "persistent");
        // Only queues the start intent; the first deliver() creates the service.
        DownloadPlugin.startDownloadService(host.activity, persistent.getPath());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A list line for a bundle whose right bytes are the given text; main /name, fallback /name-fb. */
    private String line(String bundle, String text) throws Exception {
        // Computes the expected CRC with the same HashUtil over the exact bytes. The size field is
        // text.length(), which equals the byte count only because every test text is ASCII.
        File file = File.createTempFile("crc", null);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String crc = HashUtil.getFileCRC32(file);
        // Fields in order: tag, bundle, CRC, size, "bundle", main URL, fallback URL, "ab"+bundle,
        // bundle+"-guid". For line("b1", "first bundle"):
        // file|b1|<crc>|12|bundle|…/b1|…/b1-fb|abb1|b1-guid.
        return String.join("|", "file", bundle, crc, String.valueOf(text.length()), "bundle",
                server.url("/" + bundle).toString(), server.url("/" + bundle + "-fb").toString(),
                "ab" + bundle, bundle + "-guid");
    }

    private File bundleFile(String bundle, String name) {
        // Where the tests expect the service to store a bundle: name is "__data" for the bytes and
        // "__info" for the record checked below.
        return new File(persistent, "yoo/" + PKG + "/BundleFiles/ab/" + bundle + "-guid/" + name);
    }

    private void serve(String path, String text) {
        served.put(path, new MockResponse().setBody(text));
    }

    private void startTask(String... lines) throws Exception {
        // Replaces any list written earlier for PKG.
        host.writeList(PKG, lines);
        DownloadPlugin.sendDownloadTask(host.activity, PKG);
        host.deliver();
    }

    /** Puts bundle c0, "cached", on disk as already downloaded. */
    private void cacheC0() throws Exception {
        // Writes only __data, with no __info; the 6 bytes of "cached" count toward the progress
        // totals below.
        File cached = bundleFile("c0", "__data");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
    }

    /** Serves b1's right bytes on its main URL, retries it and checks that it is stored. */
    private void assertRetryStoresB1(String text) throws Exception {
        serve("/b1", text);
        DownloadPlugin.retryDownload(host.activity, PKG, "b1");
        host.deliver();
        assertTrue(ServiceHost.waitForUnity(10000, "OnFileDownloaded base|b1"));
        assertEquals(text, read(bundleFile("b1", "__data")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static long count(String text) {
        // Counts over everything logged since the last ShadowLog.clear(), so tests clear the log
        // before a sync they want to count alone.
        return ServiceHost.unityMessages().stream().filter(m -> m.contains(text)).count();
    }

    @Test
    public void startShowsForegroundNotification() {
        // The start queued in setUp is delivered here, which creates the service.
        DownloadService service = host.deliver();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.download_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void downloadsServedBundlesAndReportsCachedOneWithoutRequest() throws Exception {
        cacheC0();
        serve("/b1", "first bundle");
        serve("/b2", "second bundle!");

        startTask(line("c0", "cached"), line("b1", "first bundle"), line("b2", "second bundle!"));
        // Checked without waiting: the cached bundle is already reported by the time deliver()
        // returns.
        assertEquals(1, count("AndroidNativeListenner OnFileDownloaded base|c0"));

        assertTrue(ServiceHost.waitForUnity(10000, "OnFileDownloaded base|b1"));
        assertTrue(ServiceHost.waitForUnity(10000, "OnFileDownloaded base|b2"));
        // Two requests, one each for b1 and b2, proving c0 was not fetched.
        assertEquals(2, server.getRequestCount());
        assertEquals("first bundle", read(bundleFile("b1", "__data")));
        assertEquals("second bundle!", read(bundleFile("b2", "__data")));
        byte[] info = Files.readAllBytes(bundleFile("b1", "__info").toPath());
        String crc = line("b1", "first bundle").split("\\|")[2];
        // __info holds 18 bytes. They are a 2-byte little-endian length (8), the 8 hex CRC
        // characters, and an 8-byte little-endian size.
        assertEquals(2 + 8 + 8, info.length);
        assertArrayEquals(new byte[] {8, 0}, new byte[] {info[0], info[1]});
        assertEquals(crc, new String(info, 2, 8, StandardCharsets.UTF_8));
        // 12 is the length of "first bundle", stored low byte first.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(info, 10, 18));
        // 32 = 6 ("cached") + 12 ("first bundle") + 14 ("second bundle!"), so cached bytes count
        // in both done and total.
        assertTrue(count("OnDownloadProgress base|32|32") > 0);

        // Lets the pending notification update run before the completion title and text are read.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        Notification notification = host.notification();
        assertEquals(host.activity.getString(R.string.download_complete_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.activity.getString(R.string.download_complete_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notFoundIsReportedAtOnceAndRetryStoresIt() throws Exception {
        startTask(line("b1", "late bundle"));

        // A 404 reports FileNotFound at once.
        assertTrue(ServiceHost.waitForUnity(10000, "OnDownloadError base|b1|FileNotFound|"));
        // One request shows the fallback was not tried after the 404.
        assertEquals(1, server.getRequestCount());

        assertRetryStoresB1("late bundle");
    }

    @Test
    public void serverErrorIsReportedAfterMainFallbackAndMain() throws Exception {
        served.put("/b1", new MockResponse().setResponseCode(500));
        served.put("/b1-fb", new MockResponse().setResponseCode(503));

        startTask(line("b1", "bundle"));

        assertTrue(ServiceHost.waitForUnity(10000, "OnDownloadError base|b1|ServerError|"));
        // Server errors try main, then fallback, then main again. The three requests below are
        // taken in the order they arrived.
        assertEquals(3, server.getRequestCount());
        assertEquals("/b1", server.takeRequest().getPath());
        assertEquals("/b1-fb", server.takeRequest().getPath());
        assertEquals("/b1", server.takeRequest().getPath());
        // Only one error is reported for the three failed requests.
        assertEquals(1, count("OnDownloadError"));
    }

    @Test
    public void wrongCrcIsNotStoredAndRetryStartsAfresh() throws Exception {
        // Both URLs serve 10 bytes, so the size matches and only the CRC differs from
        // "0123456789".
        serve("/b1", "9876543210");
        serve("/b1-fb", "9876543210");

        startTask(line("b1", "0123456789"));

        assertTrue(ServiceHost.waitForUnity(10000, "OnDownloadError base|b1|Unknown|"));
        // A CRC mismatch makes the same three attempts as a server error; it ends as Unknown and
        // leaves no __data.
        assertEquals(3, server.getRequestCount());
        assertFalse(bundleFile("b1", "__data").exists());

        assertRetryStoresB1("0123456789");
    }

    @Test
    public void stopTaskStopsWorkersAndService() throws Exception {
        // Sends 1 byte every 50 ms, so the 17 bytes take about 850 ms and the stop lands
        // mid-download.
        served.put("/b1", new MockResponse().setBody("slow bundle bytes").throttleBody(1, 50, TimeUnit.MILLISECONDS));
        startTask(line("b1", "slow bundle bytes"));
        assertTrue(ServiceHost.waitForUnity(10000, "OnDownloadProgress base|"));

        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on worker threads after the stop; the previous handler is
        // restored before asserting that none were caught.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        DownloadPlugin.stopDownloadTask(host.activity, PKG);
        DownloadService service = host.deliver();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(host.destroyed);
        // Waits longer than the throttled body takes, so a worker still running would have stored
        // the file or reported by now.
        Thread.sleep(1500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), uncaught);
        assertEquals(0, count("OnFileDownloaded"));
        assertFalse(bundleFile("b1", "__data").exists());
        // Clears the log so the sync below is counted alone.
        ShadowLog.clear();
        DownloadPlugin.requestSyncProgress(host.activity);
        host.deliver();
        // After the stop, the sync reports nothing at all for base.
        assertEquals(0, count("base|"));
    }

    @Test
    public void bytesOfBrokenAttemptLeaveProgress() throws Exception {
        // The main attempt breaks partway through the body, and the fallback then serves the full
        // 21 bytes.
        served.put("/b1", new MockResponse().setBody("bundle broken halfway")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        serve("/b1-fb", "bundle broken halfway");

        startTask(line("b1", "bundle broken halfway"));
        assertTrue(ServiceHost.waitForUnity(10000, "OnFileDownloaded base|b1"));
        ShadowLog.clear();
        DownloadPlugin.requestSyncProgress(host.activity);
        host.deliver();

        assertEquals(2, server.getRequestCount());
        // "bundle broken halfway" is 21 bytes. The totals read 21|21, so bytes from the broken
        // attempt were not added on top.
        assertEquals(1, count("OnDownloadProgress base|21|21"));
    }

    @Test
    public void syncResendsProgressAndCompletedBundles() throws Exception {
        cacheC0();
        startTask(line("c0", "cached"));
        ShadowLog.clear();

        DownloadPlugin.requestSyncProgress(host.activity);
        host.deliver();

        // The sync repeats both the progress for the 6 cached bytes and c0's completion, once
        // each.
        assertEquals(1, count("OnDownloadProgress base|6|6"));
        assertEquals(1, count("OnFileDownloaded base|c0"));
    }

    @Test
    public void stopServiceDestroysItAndEndsNotificationUpdates() throws Exception {
        cacheC0();
        startTask(line("c0", "cached"));
        shadowMainLooper().idle();

        DownloadPlugin.stopDownloadService(host.activity);
        host.deliver();

        assertTrue(host.destroyed);
        // No main-looper task is left scheduled, so notification updates stopped with the service.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void fileCrcIsLowByteFirstHex() throws Exception {
        File file = File.createTempFile("crc", null);
        Files.write(file.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));

        // 0xcbf43926 is the standard CRC-32 check value of "123456789"; written low byte first, it
        // becomes "2639f4cb".
        assertEquals("2639f4cb", HashUtil.getFileCRC32(file));
    }

    @Test
    public void listSkipsOtherTagsShortLinesAndBadSizes() throws Exception {
        cacheC0();

        // These three lines are skipped: one has tag "dir", one has only 4 fields, and one has the
        // size "eight". Only c0 is left.
        startTask(line("x1", "other tag").replaceFirst("file", "dir"),
                "file|short|crc|5",
                line("x2", "bad size").replace("|8|", "|eight|"),
                line("c0", "cached"));
        DownloadPlugin.requestSyncProgress(host.activity);
        host.deliver();
        // Gives any download started by mistake time to reach the server before the request count
        // is checked.
        Thread.sleep(300);

        // The totals count c0 alone, so the skipped lines added nothing to the progress.
        assertEquals(1, count("OnDownloadProgress base|6|6"));
        assertEquals(0, count("OnFileDownloaded base|x"));
        assertEquals(0, server.getRequestCount());
    }
}
