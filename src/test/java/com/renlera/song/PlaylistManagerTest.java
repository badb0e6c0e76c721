/*
 * Runs every PlaylistManager IntentService class the way Robolectric runs it, feeding it load,
 * expand and cancel intents. It checks the local broadcasts each class sends, the status it stores
 * in shared preferences and the playlist file it writes. Manager gathers one class's static
 * helpers under common roles, so one set of tests covers classes whose helpers have different
 * names. listen registers a receiver for the class's broadcasts before each test. run then builds
 * a fresh service for one intent, lets the main looper deliver the queued broadcasts, and returns
 * them as short strings such as "PLAYLIST_NOT_LOADED NOT_FOUND".
 */
package com.renlera.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each PlaylistManager, run as Android runs it: intents in; broadcasts, stored status and file out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key used here, including STATUS and the resource ids, starts with this one fixed
     * text, whichever manager class is under test.
     */
    private static final String EXTRA = "com.renlera.song.PlaylistManager.extra.";

    /** One manager's statics, as its page calls them. */
    static final class Manager {
        /**
         * The service class Robolectric builds for each intent.
         */
        final Class<? extends IntentService> type;
        /**
         * Builds a load intent from a context and a playlist file name; expandIntent starts from
         * it too, so both carry the file name the way the manager sets it.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Broadcast and action names are this prefix followed by "broadcast." or "action.", and
         * the shared preferences file name is this prefix without its last character.
         */
        final Supplier<String> prefix;
        /**
         * Sets the manager's static playlist, which an expansion starts from; setting null makes
         * the next load read the file.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * Reads the status the manager last stored, through the given context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Each of these checks must report true while the stored status is EXPANDING and false
         * while it is FRESH.
         */
        final List<Predicate<ContextWrapper>> busy;

        @SafeVarargs
        Manager(Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent,
                Supplier<String> prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper>... busy) {
            this.type = type;
            this.loadIntent = loadIntent;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
            this.busy = Arrays.asList(busy);
        }

        /**
         * The "{0}" parameter name prints this, so each run is labelled with the service class's
         * simple name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row wraps one manager class. The method references differ in name, for example
        // createLoadIntent, getLoadIntent and newLoadIntent, but fill the same roles in the same
        // order.
        return Arrays.asList(new Object[][] {
            {new Manager(PlaylistManager.class, PlaylistManager::createLoadIntent, PlaylistManager::getActionPrefix,
                    PlaylistManager::setLoadedPlaylist, PlaylistManager::getLoadedPlaylist, PlaylistManager::readStatus,
                    PlaylistManager::isExpanding, PlaylistManager::isLoadingOrExpanding, PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581712902_e3e31f9777_PlaylistManager.class,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::createLoadIntent,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::getActionPrefix,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::readStatus,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::isExpanding,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::isLoading,
                    Audioplayer_1581712902_e3e31f9777_PlaylistManager::isSaving)},
            {new Manager(Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.class,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::getLoadIntent,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::getActionPrefix,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::readStatus,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::isExpanding,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581712935_cdd23c9fc2_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581712976_665ce21eeb_PlaylistManager.class,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::createLoadIntent,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::getActionPrefix,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::readStatus,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::isExpanding,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::isLoading,
                    Audioplayer_1581712976_665ce21eeb_PlaylistManager::isSaving)},
            {new Manager(Audioplayer_1581713025_78dab61a9d_PlaylistManager.class,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::getPrefix,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::readStatus,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::isExpanding,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::isLoading,
                    Audioplayer_1581713025_78dab61a9d_PlaylistManager::isSaving)},
            {new Manager(Audioplayer_1581713077_ce720f29d7_PlaylistManager.class,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::getPrefix,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::readStatus,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::isExpanding,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::isLoading,
                    Audioplayer_1581713077_ce720f29d7_PlaylistManager::isSaving)},
            {new Manager(Audioplayer_1581713116_a712b9495c_PlaylistManager.class,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::getPrefix,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::setPlaylist,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::getPlaylist,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::getStatus,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::isExpanding,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581713116_a712b9495c_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581713161_9971f65bb0_PlaylistManager.class,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::getPackagePrefix,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::getStatus,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::isExpanding,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581713161_9971f65bb0_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581713190_4d60c153bc_PlaylistManager.class,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::newLoadIntent,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::getActionPrefix,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::getStatus,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::isExpanding,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581713190_4d60c153bc_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581713224_49b118df2a_PlaylistManager.class,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::getActionPrefix,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::readStatus,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::isExpanding,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581713224_49b118df2a_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581713288_427773755d_PlaylistManager.class,
                    Audioplayer_1581713288_427773755d_PlaylistManager::newLoadIntent,
                    Audioplayer_1581713288_427773755d_PlaylistManager::getPrefix,
                    Audioplayer_1581713288_427773755d_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1581713288_427773755d_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1581713288_427773755d_PlaylistManager::readStatus,
                    Audioplayer_1581713288_427773755d_PlaylistManager::isExpanding,
                    Audioplayer_1581713288_427773755d_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1581713288_427773755d_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audioplayer_1581713319_3f06de628d_PlaylistManager.class,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::createLoadIntent,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::getActionPrefix,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::readStatus,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::isExpanding,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::isLoading,
                    Audioplayer_1581713319_3f06de628d_PlaylistManager::isSaving)},
        });
    }

    private final Manager manager;
    /**
     * Gets one entry per broadcast; run clears it before each intent.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Application app;

    public PlaylistManagerTest(final Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five broadcasts these intents may end with; the filter lists every one, so none is
        // missed.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix.get() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot, plus the STATUS extra if present. For
                // example, an action ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private List<String> run(final Intent intent) {
        broadcasts.clear();
        // Each intent gets a fresh service: create, then handleIntent runs the intent on the test
        // thread, then destroy. Only statics, preferences and files carry over from one run to the
        // next.
        Robolectric.buildIntentService(manager.type, intent).create().handleIntent().destroy();
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so they
        // reach the list only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so a later run clearing the list leaves earlier results intact.
        return new ArrayList<String>(broadcasts);
    }

    private Intent expandIntent(final String filename) {
        // Reuses the load intent for its file name and component and swaps in the EXPAND action.
        // It passes the resource ids of the file, title, description and track type arrays, and
        // SAVE_AFTER_EXPANDING makes a single run both expand and save.
        return manager.loadIntent.apply(app, filename)
                .setAction(manager.prefix.get() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsExpandsSavesAndReloadsAPlaylist() throws Exception {
        // With no such file, the load broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND and stores the
        // same status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager.loadIntent.apply(app, "missing.playlist")));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

        final Playlist playlist = new Playlist("list", "List");
        playlist.description = "Tones";
        playlist.author = "Tester";
        // The expansion starts from the static playlist, so it is set first; the tracks are then
        // added from the resource arrays.
        manager.setPlaylist.accept(playlist);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("list.playlist")));
        assertTrue(new File(app.getFilesDir(), "list.playlist").isFile());
        // assertSame requires the manager's playlist and AudioService's static field to be the
        // very same object after expanding.
        assertSame(manager.playlist.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        // Clearing the static playlist makes the next load read everything back from
        // list.playlist.
        manager.setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager.loadIntent.apply(app, "list.playlist")));
        final Playlist loaded = manager.playlist.get();
        assertEquals("list", loaded.id);
        assertEquals("List", loaded.name);
        assertEquals("Tones", loaded.description);
        assertEquals("Tester", loaded.author);
        // Three tracks, one per entry of the resource arrays; the second is checked field by field
        // against those arrays.
        assertEquals(3, loaded.tracks.size());
        assertEquals("Noon", loaded.tracks.get(1).title);
        assertEquals("A middle tone", loaded.tracks.get(1).description);
        assertEquals("http://localhost:8000/noon.wav", loaded.tracks.get(1).path);
        assertEquals("audio/wav", loaded.tracks.get(1).type);
        // A load without a MAX_AGE_MILLISECS extra leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        manager.setPlaylist.accept(new Playlist("old", "Old"));
        // Writes old.playlist through a full expand-and-save run so there is a saved file to age.
        run(expandIntent("old.playlist"));
        // The 20 ms wait makes the saved file older than the 10 ms max age passed below.
        Thread.sleep(20);
        // The max age is passed as a long (10L); an int extra under the same key would be a
        // different type. Being over the age, the load reports STALE instead of loading.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                run(manager.loadIntent.apply(app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, manager.status.apply(app));
    }

    @Test
    public void anEmptyNameOrAnUnreadableFileIsAnErrorAndACancelStopsTheExpansion() throws Exception {
        // An empty file name is reported through the ERROR broadcast, while the unreadable file
        // below comes through PLAYLIST_NOT_LOADED; both carry ERROR_LOADING.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager.loadIntent.apply(app, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
        try (OutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            // JSON holding only a timestamp, so the file exists but contains no playlist the
            // manager can read.
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager.loadIntent.apply(app, "bad.playlist")));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));

        manager.setPlaylist.accept(new Playlist("list", "List"));
        // run is not used here, so the list has to be cleared by hand.
        broadcasts.clear();
        final IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager.type, expandIntent("cancelled.playlist")).create();
        // The CANCEL intent goes to onStartCommand, with start id 1, before handleIntent runs the
        // expand intent. That expansion is then expected to end with CANCELLED_EXPANDING.
        controller.get().onStartCommand(new Intent(manager.prefix.get() + "action.CANCEL", null, app, manager.type), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        // A cancelled expansion must not write the file, even though SAVE_AFTER_EXPANDING is set.
        assertFalse(new File(app.getFilesDir(), "cancelled.playlist").exists());
    }

    @Test
    public void theStatusChecksReadTheStoredStatus() {
        // The preferences file name is the action prefix without its last character.
        final String prefs = manager.prefix.get().substring(0, manager.prefix.get().length() - 1);
        for (Predicate<ContextWrapper> busy : manager.busy) {
            // commit writes synchronously, so each check reads the value just stored. The status
            // is reset before every predicate, so their order does not matter.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "FRESH").commit();
            assertFalse(busy.test(app));
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
            assertTrue(busy.test(app));
        }
        // The last value written is EXPANDING, and the status reader maps that stored name to the
        // enum constant.
        assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));
    }
}
