/*
 * Starts each page class as an activity and checks how it brings up its playlist, handles a tapped
 * track and shows track info dialogs, with a local HTTP server supplying the track files. Each
 * parameter row gives a page class, the field it keeps its error message in, whether its dialog
 * shows the genre or the year, and whether it shows the track's path or description. start brings
 * the server up and waits until the page lists three tracks. tapFirstTrack points the first track
 * at that server, and onDownloaded lets a test plant metadata for the downloaded file before the
 * page reads it. stop destroys every page started before stopping the host and the server.
 */
package com.renlera.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each page as the host starts it, with the services it starts run as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PageTest {

    /**
     * The "{0}" name labels each run with its page class; the third column is the value expected
     * as the fourth dialog line, and the fourth column becomes showsPath.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {
            {Audioplayer.class, "lastDownloadMessage", "Jazz", "path"},
            {AudioplayerActivity.class, "downloadMessage", "1999", "description"},
            {Audioplayer_1581712935_cdd23c9fc2.class, "lastErrorMessage", "Jazz", "path"},
            {Audioplayer_1581712976_665ce21eeb.class, "itemInfoError", "Jazz", "path"},
            {Audioplayer_1581713025_78dab61a9d.class, "errorMessage", "Jazz", "path"},
            {Audioplayer_1581713077_ce720f29d7.class, "errorMessage", "1999", "path"},
            {Audioplayer_1581713161_9971f65bb0.class, "errorMessage", "Jazz", "path"},
            {Audioplayer_1581713190_4d60c153bc.class, "downloadMessage", "Jazz", "description"},
            {Audioplayer_1581713224_49b118df2a.class, "lastErrorMessage", "Jazz", "description"},
            {Audioplayer_1581713288_427773755d.class, "itemErrorMessage", "Jazz", "description"},
            {Audioplayer_1581713319_3f06de628d.class, "errorMessage", "1999", "path"},
        });
    }

    private final Class<? extends AudioplayerBase> pageClass;
    private final String messageField;
    private final String genreOrYear;
    private final boolean showsPath;
    /**
     * The tests poll the host with runUntil and read the intents the pages asked it to start from
     * started().
     */
    private final StartPage host = new StartPage();
    private HttpServer server;
    /**
     * Keeps every page controller started, so stop also destroys the second page that the first
     * test opens.
     */
    private final List<ActivityController<? extends AudioplayerBase>> pages = new ArrayList<>();
    private AudioplayerBase page;
    /**
     * Set only by onDownloaded; stop unregisters it only when it is present.
     */
    private BroadcastReceiver downloadHook;

    public PageTest(final Class<? extends AudioplayerBase> pageClass, final String messageField, final String genreOrYear,
                    final String descriptionOrPath) {
        this.pageClass = pageClass;
        this.messageField = messageField;
        this.genreOrYear = genreOrYear;
        // Any value other than "path" means the dialog is expected to end with the track's
        // description.
        this.showsPath = descriptionOrPath.equals("path");
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which tapFirstTrack reads back. Every path gets
        // a short wav-typed body except /missing.wav, which gets a 404 and, through length -1, no
        // body at all.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = "RIFF tone".getBytes("UTF-8");
            final boolean missing = exchange.getRequestURI().getPath().equals("/missing.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!missing) {
                    out.write(body);
                }
            }
        });
        server.start();
        page = startPage();
        // Every test starts from a page already showing its three tracks, so the playlist has
        // finished loading or expanding.
        host.runUntil(() -> StartPage.titles(page).size() == 3);
    }

    private AudioplayerBase startPage() {
        // setup drives the activity through create, start and resume; the controller is kept so
        // stop can destroy the activity.
        pages.add(Robolectric.buildActivity(pageClass).setup());
        return pages.get(pages.size() - 1).get();
    }

    @After
    public void stop() {
        for (ActivityController<? extends AudioplayerBase> controller : pages) {
            controller.destroy();
        }
        if (downloadHook != null) {
            LocalBroadcastManager.getInstance(page).unregisterReceiver(downloadHook);
        }
        host.stop();
        server.stop(0);
    }

    /** Points the first track at the test server and taps it. */
    private AudioItem tapFirstTrack(final String file) throws Exception {
        // The path is overwritten in the page's own playlist object, so the tap fetches the file
        // from the test server.
        final AudioItem item = page.currentPlaylist().tracks.get(0);
        item.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
        StartPage.grid(page).getChildAt(0).performClick();
        return item;
    }

    /** Runs f when the track's download arrives, before the page hears of it. */
    private void onDownloaded(final java.util.function.Consumer<String> f) {
        final IntentFilter filter = new IntentFilter("com.sampleduo.song.AudioCache.broadcast.DOWNLOADED");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloadHook = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The extra gives the local path the file was saved to, which is the key the
                // metadata shadows use.
                f.accept(intent.getStringExtra("com.sampleduo.song.extra.TO_PATH"));
            }
        };
        LocalBroadcastManager.getInstance(page).registerReceiver(downloadHook, filter);
    }

    private String dialogText() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is filtered out here; waiting for a non-null
        // result therefore waits for the info dialog itself.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aFirstStartExpandsAndSavesThePlaylistAndASecondStartLoadsIt() throws Exception {
        assertEquals(Arrays.asList("Morning", "Noon", "Evening"), StartPage.titles(page));
        // The playlist takes the page's simple class name as its id and as its file name, so each
        // page class keeps its own saved playlist.
        assertEquals(pageClass.getSimpleName(), page.currentPlaylist().id);
        assertTrue(new File(page.getFilesDir(), pageClass.getSimpleName() + ".playlist").isFile());
        // The second intent the host was asked to start is the expansion; once the file is saved,
        // a later page starts only a load.
        assertTrue(host.started().get(1).getAction().endsWith(".action.EXPAND"));

        // Clearing the list makes the single LOAD counted below belong to the second page alone.
        host.started().clear();
        final AudioplayerBase second = startPage();
        host.runUntil(() -> StartPage.titles(second).size() == 3);
        assertEquals(Arrays.asList("Morning", "Noon", "Evening"), StartPage.titles(second));
        assertEquals(1, host.started().size());
        assertTrue(host.started().get(0).getAction().endsWith(".action.LOAD"));
    }

    @Test
    public void tappingATrackDownloadsItAndShowsItsTags() throws Exception {
        // Tags are planted for the cache path as soon as the download broadcast names it, ahead of
        // the page reading the file.
        onDownloaded(path -> {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        });
        final AudioItem item = tapFirstTrack("morning.wav");
        host.runUntil(() -> dialogText() != null);

        // The dialog joins, one per line, the title, artist, album, the genre or year, and the
        // path or description. For a path-showing page with genre the lines are Morning, Ann,
        // Dawn, Jazz and the http URL.
        assertEquals(String.join("\n", "Morning", "Ann", "Dawn", genreOrYear, showsPath ? item.path : "A low tone"), dialogText());
        // Robolectric's removeDialog drops the dialog without dismissing it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(page).getDialogById(3));
    }

    @Test
    public void aFailedDownloadShowsNoDialogAndKeepsTheMessage() throws Exception {
        // The server answers 404 for this name, so the download fails.
        tapFirstTrack("missing.wav");
        final String message = page.getString(R.string.unable_to_get_track_info);
        // Each page class stores the failure text in a differently named field, so the test reads
        // it by reflection.
        host.runUntil(() -> message.equals(field(messageField)));
        assertEquals(message, field(messageField));
        // On this path not even the progress dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void anUnreadableFileClosesTheProgressDialogWithAToast() throws Exception {
        // The retriever throws for this data source, as it would for a file that is not audio.
        onDownloaded(path -> ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("not audio")));
        tapFirstTrack("noon.wav");
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog was shown first and has been removed, with no info dialog taking its
        // place.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(page).getDialogById(3));
        assertNull(dialogText());
    }

    @Test
    public void withNoFileTheDialogShowsTheItemAlone() throws Exception {
        final AudioItem item = page.currentPlaylist().tracks.get(2);
        // showItemInfo is called directly, with no download, for a file name that does not exist
        // in the cache; only the title and the path or description are expected.
        AudioplayerBase.showItemInfo(page, item, new ItemInfo(new File(page.getCacheDir(), "none.wav").getPath()));
        assertEquals("Evening\n" + (showsPath ? item.path : "A high tone"), dialogText());
    }

    private Object field(final String name) {
        try {
            // getDeclaredField sees only fields declared in pageClass itself, not inherited ones.
            // A missing name fails the test through AssertionError.
            return pageClass.getDeclaredField(name).get(page);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
