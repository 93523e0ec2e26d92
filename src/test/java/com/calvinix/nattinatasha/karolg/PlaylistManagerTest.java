package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of the four playlist managers, each started by intent as the screens start them, with
 * the screens' track arrays. The Audio596156 manager's feed entry is served from stubs/www by a
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys of the managers' intents and broadcasts are this prefix plus a name such as
     * FILENAME or STATUS.
     */
    private static final String EXTRA = "com.calvinix.nattinatasha.karolg.PlaylistManager.extra.";
    /**
     * The host written into the string resources, which FeedManager swaps for the test server's
     * base.
     */
    private static final String SAMPLE_SERVER = "http://localhost:8000/";

    /** The served base URL (http://127.0.0.1:port/), which stands in for the sample server. */
    static String base;

    /** The Audio596156 manager with its arrays' sample-server URLs pointed at the test server. */
    public static class FeedManager extends Audio596156_PlaylistManager {
        @Override
        public Resources getResources() {
            // In every string array this manager reads, each occurrence of the sample-server
            // prefix is replaced by base, so feed URLs in the arrays reach the local server; base
            // is set in setUp before any job runs.
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = super.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace(SAMPLE_SERVER, base);
                    }
                    return values;
                }
            };
        }
    }

    /**
     * Bundles what the tests need to drive one manager. That covers its service class, the prefix
     * its actions and broadcasts share, and the screen name used for its file and assertion
     * messages. It also holds the four resource array ids and method references to the manager's
     * static current-playlist setter, getter and status reader.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix, screen;
        final int[] arrays;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String prefix, String screen, int[] arrays,
                Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.screen = screen;
            this.arrays = arrays;
            this.set = set;
            this.get = get;
            this.status = status;
        }

        /**
         * For example screen Audio553630 gives Audio553630_playlist.json, the file that both LOAD
         * and EXPAND name.
         */
        String file() {
            return screen + "_playlist.json";
        }

        /**
         * The action is the prefix, then action., then the verb, e.g. the prefix followed by
         * action.LOAD; every intent carries the manager's file name.
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                    .putExtra(EXTRA + "FILENAME", file());
        }
    }

    /**
     * Ordered as the EXPAND intent sends them: files, titles, descriptions, types.
     */
    private static final int[] A30 = {R.array.Audio553630_track_files, R.array.Audio553630_track_titles,
            R.array.Audio553630_track_descriptions, R.array.Audio553630_track_types};
    private static final int[] A18 = {R.array.Audio553618_track_files, R.array.Audio553618_track_titles,
            R.array.Audio553618_track_descriptions, R.array.Audio553618_track_types};
    private static final int[] A56 = {R.array.Audio596156_track_files, R.array.Audio596156_track_titles,
            R.array.Audio596156_track_descriptions, R.array.Audio596156_track_types};

    /** Audio553613 has no screen nor arrays; it expands Audio553630's. */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio553630_PlaylistManager.class, Audio553630_PlaylistManager.getKeyPrefix(), "Audio553630", A30,
                    Audio553630_PlaylistManager::setCurrentPlaylist, Audio553630_PlaylistManager::getCurrentPlaylist,
                    Audio553630_PlaylistManager::getStatus),
            new Manager(Audio553613_PlaylistManager.class, Audio553613_PlaylistManager.getActionPrefix(), "Audio553613", A30,
                    Audio553613_PlaylistManager::setCurrentPlaylist, Audio553613_PlaylistManager::getCurrentPlaylist,
                    Audio553613_PlaylistManager::readStatus),
            new Manager(Audio553618_PlaylistManager.class, Audio553618_PlaylistManager.getActionPrefix(), "Audio553618", A18,
                    Audio553618_PlaylistManager::setCurrentPlaylist, Audio553618_PlaylistManager::getCurrentPlaylist,
                    Audio553618_PlaylistManager::readStatus),
            new Manager(FeedManager.class, Audio596156_PlaylistManager.getPrefix(), "Audio596156", A56,
                    Audio596156_PlaylistManager::setCurrentPlaylist, Audio596156_PlaylistManager::getCurrentPlaylist,
                    Audio596156_PlaylistManager::readStatus));

    /**
     * Holds the broadcasts of the current run only; run clears it before a job and returns a copy.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter subscribes to all five broadcasts of every manager. Each manager's static
        // current playlist is also nulled, so a playlist left by an earlier test cannot satisfy a
        // later assertion.
        for (Manager m : MANAGERS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            m.set.accept(null);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system choose a free loopback port, read back below to form base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths resolve under stubs/www relative to the working directory; a missing file gets
            // 404, and a length of -1 tells the server no body follows, which also covers an empty
            // file.
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Unregistering and stopping the server keep receivers and bound ports from piling up
        // across tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Starts the manager with the intent and returns the first `count` broadcasts it sends. */
    private List<Intent> run(Manager m, Intent intent, int count) throws InterruptedException {
        received.clear();
        // The IntentService does its work off the main thread, but local broadcasts are delivered
        // only when the main looper is idled, hence the polling loop below.
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(m.type, intent).create().startCommand(0, 1);
        // Waits up to 15 s for count broadcasts, idling the looper every 10 ms; the size check
        // afterwards fails both on timeout and when more than count arrived.
        long end = System.currentTimeMillis() + 15000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The service is destroyed before the count is checked, so it is torn down whether or not
        // the assertion passes.
        controller.destroy();
        assertEquals(m.screen, count, received.size());
        return new ArrayList<>(received);
    }

    private static void assertBroadcast(Manager m, String action, String status, Intent broadcast) {
        assertEquals(m.screen, m.prefix + "broadcast." + action, broadcast.getAction());
        // A null status skips the STATUS check for broadcasts whose status the caller does not
        // test.
        if (status != null) {
            assertEquals(m.screen, status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** Expands the manager's arrays as the screens do; returns the expanded playlist. */
    private Playlist expand(Manager m) throws InterruptedException {
        // The skeleton's path becomes the expanded playlist's folder, as the round-trip test
        // checks; the skeleton is set as the manager's current playlist before the job runs.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = m.screen + "/playlist";
        m.set.accept(skeleton.build());
        Intent intent = m.intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", m.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]);
        // With SAVE_AFTER_EXPANDING the job sends exactly two broadcasts, expanded then saved, and
        // the result is read back through the manager's getter.
        List<Intent> broadcasts = run(m, intent, 2);
        assertBroadcast(m, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
        assertBroadcast(m, "PLAYLIST_SAVED", null, broadcasts.get(1));
        return m.get.get();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoadedAndTheStatusIsKept() throws Exception {
        for (Manager m : MANAGERS) {
            // With no file yet, LOAD reports NOT_FOUND in both the broadcast and the status. Once
            // a malformed file is written it reports ERROR_LOADING and leaves the current playlist
            // null.
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(m, m.intent("LOAD"), 1).get(0));
            assertEquals(m.screen, PlaylistStatus.NOT_FOUND, m.status.apply(app));

            try (OutputStream out = app.openFileOutput(m.file(), Context.MODE_PRIVATE)) {
                out.write("{not json".getBytes("UTF-8"));
            }
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(m, m.intent("LOAD"), 1).get(0));
            assertEquals(m.screen, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
            assertNull(m.get.get());
        }
    }

    @Test
    public void expandSavesTheTracksAndLoadReadsThemBackInOrder() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist expanded = expand(m);
            assertEquals(m.screen, PlaylistStatus.SAVED, m.status.apply(app));
            assertTrue(m.screen, new File(app.getFilesDir(), m.file()).isFile());
            // The application's resources are not rewritten, so this compares with the unmodified
            // first array entry; for the feed manager that entry is chime.ogg, which the rewrite
            // does not touch.
            assertEquals(m.screen, app.getResources().getStringArray(m.arrays[0])[0], expanded.getItem(0).uri);
            assertEquals(m.screen + "/playlist", expanded.folder);

            // Clearing the current playlist means only the LOAD below can set it again; a max age
            // of 86400000 ms, one day, makes the just-written file FRESH.
            m.set.accept(null);
            Intent load = m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertBroadcast(m, "PLAYLIST_LOADED", null, run(m, load, 1).get(0));
            assertEquals(m.screen, PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.get.get();
            assertEquals(m.screen, uris(expanded), uris(loaded));
            assertTrue(m.screen, loaded.matches(expanded));
        }
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        for (Manager m : MANAGERS) {
            // Writes a trackless playlist and waits 20 ms so the file is older than the 10 ms max
            // age, which must give STALE and no current playlist.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(m.screen, null).build()).write(app, m.file());
            Thread.sleep(20);
            Intent load = m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "STALE", run(m, load, 1).get(0));
            assertNull(m.get.get());
        }
    }

    @Test
    public void feedEntryExpandsIntoItsEpisodesWithTheChannelFields() throws Exception {
        Manager m = MANAGERS.get(3);
        Playlist playlist = expand(m);
        // The arrays' feed entry is replaced by the episodes it lists, after chime.ogg. Episode
        // URIs keep the sample-server host because they come from the served feed rather than the
        // rewritten arrays. The playlist source is the rewritten feed URL on base.
        assertEquals(Arrays.asList("chime.ogg", SAMPLE_SERVER + "episode1.ogg", SAMPLE_SERVER + "episode2.ogg"), uris(playlist));
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode Two", episode.title);
        assertEquals("The second sample episode.", episode.description);
        assertEquals("2024", episode.year);
        assertEquals("Karol Sample Band", episode.artist);
        assertEquals("Sample Podcast", episode.album);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, episode.type);
        assertEquals("Sample episodes", playlist.subtitle);
        assertEquals("Two short sample episodes for the Audio596156 screen.", playlist.description);
        assertEquals(base + "feed.xml", playlist.source);
        assertEquals("en", playlist.language);
        assertEquals("Music", playlist.category);
    }

    @Test
    public void feedThatCannotBeReadOrIsCancelledGivesNoPlaylist() {
        String[] one = {"x"};
        // A FEED track whose URL the server answers with 404 makes build return null and marks the
        // expander failed.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("p", null)
                .addTracks(new String[]{base + "missing.xml"}, one, one, new String[]{"FEED"});
        assertNull(missing.build());
        assertTrue(missing.hasFailed());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", null)
                .addTracks(new String[]{base + "feed.xml"}, one, one, new String[]{"FEED"});
        // Cancelling before build also yields null; the last line shows a trackless expander still
        // builds, so both nulls come from the feed entries.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
        assertNotNull(new Playlist.PlaylistExpander("p", null).build());
    }
}
