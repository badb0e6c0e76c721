/*
 * Robolectric tests of AudioCacheService, driven through its start intents and its bound
 * AudioCacheApi, with a real local HttpServer serving the audio. Commands queue FileDownloader and
 * other IntentService starts that Robolectric does not run on its own, so runStartedServices
 * replays them in order on the test thread. The slow download instead runs on a real
 * FileDownloader worker, and await pumps the main looper until the worker's broadcasts land. One
 * receiver records every broadcast, and the assertions read that list by action or by FILE key.
 */
package com.renlera.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.sampleduo.song.AudioCache.broadcast.";
    private static final String FROM_URI = "com.sampleduo.song.extra.FROM_URI";
    private static final String TO_PATH = "com.sampleduo.song.extra.TO_PATH";
    private static final String FILENAME = "com.sampleduo.song.extra.FILENAME";
    /**
     * 20000 bytes, more than two 8192-byte chunks, so a download takes at least three reads and
     * several PROGRESS broadcasts.
     */
    private static final byte[] SONG = new byte[20000];

    static {
        // Each byte is its index mod 256, since the cast keeps the low 8 bits, so a lost or
        // misplaced chunk changes the content that assertArrayEquals compares.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    /**
     * Counted down by the /slow.mp3 handler once its first 1000 bytes are sent, so the test
     * cancels a download that is already running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Released by the test to let the handler send the other 19000 bytes; the handler stops
     * waiting after 10 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every recorded broadcast in arrival order; the assertions and tearDown read it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * IntentService instances run by runStartedServices, kept so foregroundId can inspect their
     * shadows.
     */
    private final List<IntentService> ran = new ArrayList<>();
    /**
     * The download notification as it stood when the latest PROGRESS arrived.
     */
    private Notification progressNotification;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    /**
     * The service object itself, taken from its ServiceBinder in start.
     */
    private AudioCacheApi api;

    /**
     * Records the broadcasts, and at each PROGRESS the notification the service has just posted.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // Read inside the PROGRESS delivery, so the test keeps the values posted during
                // the download whatever happens to the notification afterwards.
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 selects the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", SONG));
        // A 200 response whose type has a charset parameter; the test expects it to end in ERROR
        // all the same.
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", "<p>".getBytes()));
        // Sends 1000 bytes, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client sees a Content-Length of 20000
            // although only 1000 bytes arrive at first.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG, 0, 1000);
                body.flush();
                slowStarted.countDown();
                // Blocks this server thread only, never the test thread.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(SONG, 1000, SONG.length - 1000);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The recorder is registered after start, so broadcasts sent while the service starts are
        // not in received.
        start();
        // FileDownloader's PROGRESS is the only FileDownloader action recorded; it lets the
        // recorder capture the notification.
        IntentFilter filter = new IntentFilter("com.sampleduo.song.FileDownloader.broadcast.PROGRESS");
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys whichever controller start made last; in aSavedCacheLoadsIntoANewService that
        // is the second one.
        controller.destroy();
        server.stop(0);
        // Deletes every file a broadcast names; for a file already gone, delete just returns
        // false.
        for (Intent intent : received) {
            if (intent.hasExtra(TO_PATH)) {
                new File(intent.getStringExtra(TO_PATH)).delete();
            }
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the body length sets a fixed Content-Length; 0 would mean a chunked body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private void start() {
        // create followed by startCommand runs onCreate and then onStartCommand with the START
        // action, as a real start would.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        // The cast assumes AudioCacheService binds a ServiceBinder; its service field then serves
        // as the AudioCacheApi.
        api = ((ServiceBinder<AudioCacheService>) controller.get().onBind(action("START"))).service;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name) {
        return new Intent("com.sampleduo.song.AudioCache.action." + name);
    }

    private void send(Intent intent) {
        // Reuses the same service instance, so state from earlier commands carries over.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String url) {
        send(action("DOWNLOAD").putExtra(FROM_URI, url));
    }

    /**
     * Runs the services started so far, and those they start, in order, as Android would.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        // getNextStartedService takes intents off the shadow's queue, so a service started by one
        // that runs here is picked up on a later pass of this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so every started intent must name an
            // IntentService subclass explicitly.
            Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent on this thread, so each service finishes before the
            // next one starts.
            ran.add(Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy().get());
        }
    }

    private int foregroundId(Class<?> serviceClass) {
        for (IntentService service : ran) {
            if (serviceClass.isInstance(service)) {
                // Uses the first service of that class; the method returns 0 when none of that
                // class ran.
                return shadowOf(service).getLastForegroundNotificationId();
            }
        }
        return 0;
    }

    /**
     * Idles the main looper until the condition holds, waiting up to 10 s for other threads' posts.
     */
    private static void await(BooleanSupplier condition) {
        // Each pass waits up to 100 ms for a task posted from another thread and then runs the due
        // main-looper work. After 10 s it returns without failing, and the caller's assertion
        // reports the problem.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.getAsBoolean() && System.nanoTime() < end; ) {
            ShadowPausedLooper mainLooper = Shadow.extract(Looper.getMainLooper());
            mainLooper.poll(100);
            mainLooper.idle();
        }
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                // A later match overwrites an earlier one, so the latest broadcast with that
                // action is returned, or null if none arrived.
                found = intent;
            }
        }
        return found;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals key count, kept in arrival
            // order.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra("com.sampleduo.song.extra.FILE"))) {
                statuses.add(intent.getStringExtra("com.sampleduo.song.extra.STATUS"));
            }
        }
        return statuses;
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void downloadsAUrlIntoTheCacheOnce() throws Exception {
        String url = url("/song.mp3");
        download(url);
        ShadowService shadowService = shadowOf(controller.get());
        // Checked before runStartedServices, because the foreground notification comes from the
        // DOWNLOAD command itself.
        assertEquals(R.id.audio_download_notification, shadowService.getLastForegroundNotificationId());
        assertEquals("audio_cache", shadowService.getLastForegroundNotification().getChannelId());
        runStartedServices();

        String path = last("DOWNLOADED").getStringExtra(TO_PATH);
        assertEquals(url, last("DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertArrayEquals(SONG, read(path));
        assertEquals(path, api.getFilePath(url));
        assertTrue(api.isDownloaded(url));
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Foreground ends once the download has finished.
        assertTrue(shadowService.isForegroundStopped());

        download(url);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // Nothing was queued for the repeat, so the file is not fetched twice.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowService.isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAMissingFileEndsInError() throws Exception {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        download(page);
        download(missing);
        runStartedServices();

        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(missing).status);
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(page));
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(missing));
        // Exactly one ERROR broadcast for each URL.
        assertEquals(2, received.stream().filter(intent -> intent.getAction().equals(BROADCAST + "ERROR")).count());
        // The rejected page leaves no file at its cache path.
        assertFalse(new File(api.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotALaterOne() throws Exception {
        String url = url("/slow.mp3");
        download(url);
        // Started for real, so the download runs on the service's own worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the server has sent 1000 bytes, so the cancel hits a running download rather
        // than a queued one.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // cancelDownload starts a CANCEL, which the downloader's onStartCommand marks at once when
        // it is handed over below.
        api.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body now flows, and the worker's next read sees the mark and stops.
        slowRelease.countDown();
        // The CANCELLED status comes from a broadcast posted from the worker thread, hence the
        // looper pumping.
        await(() -> api.getItem(url).status == CacheItem.Status.CANCELLED);

        assertEquals(CacheItem.Status.CANCELLED, api.getItem(url).status);
        assertFalse(api.isDownloaded(url));
        assertFalse(new File(api.getFilePath(url)).exists());

        // The CANCEL's own turn in the queue has cleared the mark, so this download of the same
        // URL runs to the end.
        download(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        await(() -> api.isDownloaded(url));
        downloader.destroy();
        assertArrayEquals(SONG, read(api.getFilePath(url)));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = url("/song.mp3");
        download(url);
        runStartedServices();
        String path = api.getFilePath(url);

        send(action("DELETE").putExtra(FROM_URI, url));
        await(() -> last("DELETED") != null);

        assertEquals(path, last("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);
        assertFalse(api.isDownloaded(url));
    }

    @Test
    public void anOverwritingDownloadReplacesTheEarlierFile() throws Exception {
        String url = url("/song.mp3");
        download(url);
        runStartedServices();
        String earlier = api.getFilePath(url);

        send(action("DOWNLOAD").putExtra(FROM_URI, url).putExtra("com.sampleduo.song.extra.OVERWRITE", true));
        assertEquals(earlier, last("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(earlier).exists());
        runStartedServices();

        assertNotEquals(earlier, api.getFilePath(url));
        assertArrayEquals(SONG, read(api.getFilePath(url)));
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        String url = url("/song.mp3");
        download(url);
        runStartedServices();
        String path = api.getFilePath(url);
        send(action("SAVE_CACHE").putExtra(FILENAME, "saved.cache"));
        runStartedServices();
        assertEquals("saved.cache", last("SAVED").getStringExtra(FILENAME));
        assertEquals(R.id.audio_download_notification, foregroundId(AudioCacheSaver.class));

        controller.destroy();
        // As in a new process, only the file is left.
        AudioCacheService.registerCache("saved.cache", null);
        start();
        send(action("LOAD_CACHE").putExtra(FILENAME, "saved.cache"));
        runStartedServices();

        assertEquals("saved.cache", last("LOADED").getStringExtra(FILENAME));
        assertTrue(api.isDownloaded(url));
        assertEquals(path, api.getFilePath(url));
    }

    @Test
    public void loadingAnUnreadableOrMissingFileGivesError() throws Exception {
        Files.write(app.getFileStreamPath("bad.cache").toPath(), "not json".getBytes());
        send(action("LOAD_CACHE").putExtra(FILENAME, "bad.cache"));
        runStartedServices();
        // A count of 1 shows the bad file produced a single broadcast before the missing one is
        // tried.
        assertEquals(1, received.size());
        send(action("LOAD_CACHE").putExtra(FILENAME, "gone.cache"));
        runStartedServices();

        assertEquals(2, received.size());
        assertEquals(BROADCAST + "ERROR", received.get(0).getAction());
        assertEquals(BROADCAST + "ERROR", received.get(1).getAction());
    }

    @Test
    public void switchingFilesSavesTheFirstAndAMergeTakesItBack() throws Exception {
        String key = url("/song.mp3");
        api.setItemSizeAndStatus(key, 1234, CacheItem.Status.READY);
        api.setCurrentFile("first.cache");
        api.setCurrentFile("second.cache");
        runStartedServices();
        File first = app.getFileStreamPath("first.cache");
        assertEquals(1234, AudioCacheMap.load(first).getItem(key).size);
        assertFalse(api.isCached(key));

        api.loadIfNotMissing("first.cache");
        runStartedServices();
        // Pumps the looper for up to 10 s until first.cache is gone.
        await(() -> !first.exists());

        assertEquals("first.cache", last("LOADED").getStringExtra(FILENAME));
        assertEquals(1234, api.getItem(key).size);
        assertFalse(first.exists());
        api.loadIfNotMissing("first.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/song.mp3");
        api.setCurrentFile("stamped.cache");
        download(url);
        api.setCurrentFile("other.cache");
        runStartedServices();

        AudioCacheMap stamped = AudioCacheMap.load(app.getFileStreamPath("stamped.cache"));
        assertTrue(stamped.isDownloaded(url));
        assertEquals(stamped.getFilePath(url), last("DOWNLOADED").getStringExtra(TO_PATH));
        assertArrayEquals(SONG, read(stamped.getFilePath(url)));
        assertFalse(api.isCached(url));
        assertEquals(R.id.audio_download_notification, foregroundId(AudioCacheUpdater.class));
    }
}
