/*
 * Runs AudioCacheService and the services it starts without any activity. A started-service intent
 * is taken from the shadow application and delivered to one ServiceController per class, and await
 * repeats that with idling the main looper until a condition holds or ten seconds pass. Local
 * broadcasts from the cache service and its loader are collected in received so tests can wait on
 * them. The HttpServer serves one 40000-byte body under three paths. tearDown releases the slow
 * path, destroys the services in creation order and clears the static cache registrations so the
 * next test starts with no map loaded.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache's jobs as the screens start them, with each service that AudioCacheService starts
 * run in turn, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the extra keys that the cache and audio services read.
     */
    private static final String EXTRA = "com.calvinix.nattinatasha.karolg.extra.";
    /**
     * Cache file the tests make current; OLD is a second file that is either merged into it or
     * written to while it is not current.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio553630_cache.dat";
    /**
     * Body of every reply; setUp sets byte 123 to 7 so the byte comparison with the downloaded
     * file can tell it from a zero-filled one.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * One created service per class name, kept in creation order so destroyServices tears them
     * down in that order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow reply open until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String song;
    /**
     * Grows with each start so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // NetworkUtils gets the application context before any service runs.
        NetworkUtils.setContext(app.getApplicationContext());
        SONG[123] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        IntentFilter filter = new IntentFilter();
        // Both the service's BROADCAST_LOADED and the loader's own LOADED action are registered,
        // because tests wait on each separately.
        for(String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheLoader.BROADCAST + "LOADED"})
        {
            filter.addAction(action);
        }
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // adding DEFAULT lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Released first so a slow reply still writing can finish and the server can stop.
        release.countDown();
        destroyServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Registering null drops the static map for each name, so a later test cannot see this
        // test's cache.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(OLD, null);
    }

    /** Audio at /song.mp3, HTML at /page.mp3, and at /slow.mp3 the second half a byte at a time until the test ends. */
    private void reply(HttpExchange exchange, String type, boolean slow) throws IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The declared length is always the full 40000 bytes, whichever path is asked for.
        exchange.sendResponseHeaders(200, SONG.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            // Only the slow path enters this loop: after the first 20000 bytes go out at once, it
            // sends one byte every 20 ms until release is counted down, when await returns true
            // and the loop ends.
            for(int i = SONG.length / 2; slow && i < SONG.length && !release.await(20, TimeUnit.MILLISECONDS); i++)
            {
                out.write(SONG[i]);
                out.flush();
            }
            out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
        }
        catch(InterruptedException | IOException e)
        {
        }
    }

    private <T extends Service> T service(Class<T> type)
    {
        // computeIfAbsent builds and creates the service only on first use, so later calls and
        // start share that instance.
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get());
    }

    /** Starts the intent's service as Android would: one instance per class, started again. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        // Makes sure an instance exists before its controller is looked up.
        service((Class<? extends Service>)Class.forName(name));
        // Flags are 0, and the start id rises by one per start.
        services.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs started services and the main looper until done holds. */
    private void await(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            // Services started by other services, or by a fired PendingIntent, are queued on the
            // shadow application and delivered here each round.
            for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                start(intent);
            }
            // Idling the main looper runs posted handlers and local broadcasts before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if(done.getAsBoolean())
            {
                return;
            }
            // Fails once 10000 ms pass without the condition; the 10 ms sleep gives other threads
            // time to move on.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean received(String action, String file)
    {
        for(Intent intent : received)
        {
            // A null file matches a broadcast of that action for any file name.
            if(intent.getAction().equals(action) && (file == null || file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))))
            {
                return true;
            }
        }
        return false;
    }

    private void destroyServices()
    {
        for(ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        services.clear();
    }

    private Intent download(String uri)
    {
        // An explicit intent, so start can resolve the service class from its component.
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private boolean downloadNotificationShown()
    {
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is looked up by id; null means it was cancelled or never
        // posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadWithAutoplayCachesTheFileAndPlaysItFromThere() throws Exception
    {
        Playlist playlist = new Playlist.PlaylistExpander("songs", "Songs").addTracks(new String[] {song},
            new String[] {"Song"}, new String[] {""}, new String[] {"REMOTE_FILE"}).build();
        AudioService player = service(AudioService.class);
        player.setPlaylist(playlist);
        // Gives every source the player opens a media info, which the shadow player needs before
        // it can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService cache = service(AudioCacheService.class);
        // The service is switched to the shared file before the download is recorded.
        cache.switchToFile(SHARED);

        // as Audio553630 sends group 11 when the cache service is not bound
        Intent play = new Intent("com.calvinix.nattinatasha.karolg.audio.action.PLAY", null, app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        // The PLAY intent is wrapped in a PendingIntent that the cache service can fire once the
        // file is in place; firing it queues a started service that await delivers.
        start(download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // Waiting on the player rather than a broadcast means the pending PLAY intent must also
        // have been delivered.
        await(player::isPlaying);

        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED, null));
        CacheItem item = cache.getItemInfo(song);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        // The cached file must lie directly in the cache directory and hold exactly the served
        // bytes.
        assertEquals(new File(cache.getCacheDirectory()), new File(item.fileName).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        assertFalse(downloadNotificationShown());
        // Not streaming shows the player opened the cached file rather than the address.
        assertFalse(player.isStreaming());
    }

    @Test
    public void htmlAnswerEndsInErrorAndKeepsNoFile() throws Exception
    {
        // The same body under /page.mp3 is typed text/html, which the service must refuse.
        String page = song.replace("song", "page");
        start(download(page));
        await(() -> received(AudioCacheService.BROADCAST_ERROR, null));

        AudioCacheService cache = service(AudioCacheService.class);
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItemInfo(page).state);
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(cache.isItemCached(page));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void tracksWithOneFileNameQueuedTogetherGetTheirOwnFiles() throws Exception
    {
        String[] uris = new String[2];
        for(int i = 0; i < 2; i++)
        {
            // Sizes 1000 and 2000 tell the two files apart; body is a new array on each pass, so
            // each handler keeps its own.
            byte[] body = new byte[1000 * (i + 1)];
            server.createContext("/d" + i + "/same.ogg", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            uris[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/d" + i + "/same.ogg";
            // Both downloads are queued before any await runs.
            start(download(uris[i]));
        }
        AudioCacheService cache = service(AudioCacheService.class);
        // Waiting also stops on an error, so a failure shows as the assertion below rather than a
        // time-out.
        await(() -> received(AudioCacheService.BROADCAST_ERROR, null) || cache.isItemCached(uris[0]) && cache.isItemCached(uris[1]));

        assertFalse(received(AudioCacheService.BROADCAST_ERROR, null));
        assertFalse(cache.getItemPath(uris[0]).equals(cache.getItemPath(uris[1])));
        assertEquals(1000, new File(cache.getItemPath(uris[0])).length());
        assertEquals(2000, new File(cache.getItemPath(uris[1])).length());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        start(download(song));
        await(() -> received(AudioCacheService.BROADCAST_DOWNLOADED, null));
        AudioCacheService cache = service(AudioCacheService.class);
        // Taken before the delete so the file can be checked afterwards.
        File file = new File(cache.getItemPath(song));

        start(new Intent("com.calvinix.nattinatasha.karolg.AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", song));
        await(() -> received(AudioCacheService.BROADCAST_DELETED, null));

        assertFalse(file.exists());
        assertFalse(cache.isItemCached(song));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception
    {
        AudioCacheService first = service(AudioCacheService.class);
        first.switchToFile(SHARED);
        AudioCacheService.getCache(SHARED).setItemPath(song, "/cache/song.mp3");
        first.setItemFlag(song, true);
        // The value 4200 and the PAUSED state are stored for the item and must come back
        // unchanged.
        first.setItemIntState(song, 4200, CacheItem.CacheItemState.PAUSED);
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, SHARED));
        await(() -> received(AudioCacheService.BROADCAST_SAVED, SHARED));

        // Destroying the services and dropping the registered map forces the second service to
        // read the file from storage.
        destroyServices();
        AudioCacheService.registerCache(SHARED, null);
        // Cleared so the wait below sees only the load's broadcast.
        received.clear();
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, SHARED));
        await(() -> received(AudioCacheLoader.BROADCAST + "LOADED", SHARED));
        AudioCacheService second = service(AudioCacheService.class);
        second.switchToFile(SHARED);

        CacheItem item = second.getItemInfo(song);
        assertEquals("/cache/song.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
        assertEquals(4200, item.value);
    }

    @Test
    public void oldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception
    {
        String other = song.replace("song", "other");
        // A map of capacity 16 with no removal listener, written straight under the old file name.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemPath(other, "/cache/other.mp3");
        old.setItemFlag(other, true);
        // The song is QUEUED in the old file but PAUSED in the shared map; after the merge the
        // shared state must still be PAUSED.
        old.setItemState(song, CacheItem.CacheItemState.QUEUED);
        AudioCacheSaver.save(app, OLD, old);

        // as the screens do once the cache service is bound
        AudioCacheService cache = service(AudioCacheService.class);
        cache.switchToFile(SHARED);
        cache.setItemState(song, CacheItem.CacheItemState.PAUSED);
        cache.requestMergeAndDelete(OLD);
        // Done when the old file's load has been reported and the file is gone from the app's
        // files directory.
        await(() -> received(AudioCacheService.BROADCAST_LOADED, OLD) && !app.getFileStreamPath(OLD).exists());

        assertTrue(cache.isItemCached(other));
        assertEquals("/cache/other.mp3", cache.getItemPath(other));
        assertEquals(CacheItem.CacheItemState.PAUSED, cache.getItemInfo(song).state);
        assertEquals(cache.getItemInfo(other).fileName, AudioCacheService.getCache(SHARED).getItemPath(other));
        // The old name no longer has a map registered.
        assertNull(AudioCacheService.getCache(OLD));
    }

    @Test
    public void fileLoadedAfterASwitchAwayCanBeLoadedAgain() throws Exception
    {
        // An empty old file on disk and an empty shared map already registered, so only the old
        // one needs loading.
        AudioCacheSaver.save(app, OLD, new AudioCacheMap(16, null));
        AudioCacheService.registerCache(SHARED, new AudioCacheMap(16, null));
        AudioCacheService cache = service(AudioCacheService.class);
        // Switching to OLD starts its load; switching straight back leaves that load to finish
        // while SHARED is current.
        cache.switchToFile(OLD);
        cache.switchToFile(SHARED);
        await(() -> received(AudioCacheLoader.BROADCAST + "LOADED", OLD));

        received.clear();
        // Loading the old file again must be reported again, not skipped.
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, OLD));
        await(() -> received(AudioCacheLoader.BROADCAST + "LOADED", OLD));
    }

    @Test
    public void cancelStopsARunningDownloadAtOnce() throws Exception
    {
        String slow = song.replace("song", "slow");
        AudioCacheService cache = service(AudioCacheService.class);
        // The slow reply keeps the download in DOWNLOADING long enough to cancel it.
        cache.download(slow);
        await(() -> cache.getItemInfo(slow).state == CacheItem.CacheItemState.DOWNLOADING);

        // Cancelling must take effect while the server is still sending, since release is only
        // counted down in tearDown.
        cache.cancelDownload(slow);
        await(() -> cache.getItemInfo(slow).state == CacheItem.CacheItemState.CANCELLED);

        // The partial file is removed.
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadToAnEarlierCacheFileIsRecordedThere() throws Exception
    {
        AudioCacheService cache = service(AudioCacheService.class);
        cache.switchToFile(OLD);
        // The download starts while OLD is current, and the service switches to SHARED before it
        // ends.
        cache.download(song);
        cache.switchToFile(SHARED);
        await(() -> received(AudioCacheService.BROADCAST_DOWNLOADED, null));

        // Reads the old file from storage to show the finished download was recorded there.
        AudioCacheMap old = AudioCacheLoader.load(app, OLD);
        assertTrue(old.isItemCached(song));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, old.getItemState(song));
        assertTrue(new File(old.getItemPath(song)).isFile());
        // The shared map holds no usable entry for the song.
        assertFalse(cache.isItemAvailable(song));
    }

    @Test
    public void downloadWithoutNetworkTakesTheNotificationDown() throws Exception
    {
        // With no active network, download returns false at once and leaves no notification
        // behind.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService cache = service(AudioCacheService.class);

        assertFalse(cache.download(song));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void mapPastCapacityDropsTheEldestItemAndItsFile() throws Exception
    {
        File file = new File(app.getCacheDir(), "a.mp3");
        Files.write(file.toPath(), SONG);
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that only records its arguments.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, done) -> deleted.add(key + " " + path + " " + done));
        map.setItemPath("a", file.getPath());
        map.setItemFlag("a", true);
        // Adding a second key goes past capacity and evicts "a".
        map.setItemState("b", CacheItem.CacheItemState.QUEUED);

        // The map deletes the evicted item's file itself; the listener receives the key, the path
        // and, here, true.
        assertFalse(file.exists());
        assertFalse(map.isItemAvailable("a"));
        assertEquals("[a " + file.getPath() + " true]", deleted.toString());
    }
}
