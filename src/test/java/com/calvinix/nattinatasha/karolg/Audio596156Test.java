/*
 * Each test starts a fresh local HttpServer whose /7.html answers 404 and counts every request,
 * then sets the media shadows. It writes the saved playlist file and only then starts the screen
 * through StartApp.Host, so the screen finds that playlist at start. Helpers tap rows and buttons
 * or feed context-menu items straight to onContextItemSelected, then call settle so the service's
 * reaction is in place before any assertion. tearDown stops the server and closes the host.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio596156 screen as a returning user finds it: its saved playlist (the asset chime, a live
 * stream and a remote file on a local test server) is loaded by its playlist manager, and taps
 * reach the real AudioService and AudioCacheService through StartApp's host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596156Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts status-page requests; the live-stream test expects exactly one across two info
     * requests.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    private StartApp.Host host;
    private ActivityController<Audio596156> controller;
    private Audio596156 screen;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            // A 404 with length -1 sends no body, so the live stream never gets a usable status
            // page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // 60000 ms of duration reads back as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An asset is told by its offset in the package, as in Audio553630Test.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The server must already be started here, since url reads its bound port for the live and
        // remote entries.
        Playlist saved = new Playlist.PlaylistExpander("Audio596156/playlist_3", "Sample")
                .addTracks(new String[]{"chime.ogg", url("/live"), url("/episode.ogg")},
                        new String[]{"Chime", "Live", "Episode"}, new String[]{"A chime", "", ""},
                        new String[]{"ASSET", "LIVE_STREAM", "REMOTE_FILE"}).build();
        new Playlist.PlaylistLoader(saved).write(app, "Audio596156_playlist.json");
        host = new StartApp.Host();
        // No intent is passed, so no auto-play extra is set.
        controller = host.start(Audio596156.class, null);
        screen = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
        host.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void tapRow(int position) throws Exception {
        // Uses the screen's recycler field directly; only laid-out rows have a holder.
        screen.recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    /** Picks a row's context-menu entry of the given group, as a long-press would. */
    private void contextMenu(int group, int position) throws Exception {
        // The item's id carries the row position; no menu is built, so nothing checks that the
        // screen offers that group for the row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private String infoText(int id) {
        // Reads from the most recent dialog, which is the info dialog after a group 6 pick.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsSavedTracksAndTapPlays() throws Exception {
        // The three entries of the saved playlist fill the adapter.
        assertEquals(3, screen.recycler.getAdapter().getItemCount());
        View row = screen.recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Chime", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        tapRow(0);
        assertTrue(player().isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsMoveSeekAndSetModes() throws Exception {
        tapRow(0);
        // Next from the chime moves to the live stream, the second saved entry.
        click(R.id.next);
        assertEquals("Live", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        // Checked exactly here, with no tolerance.
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // One press on the repeat indicator gives single-track repeat.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void stopButtonStopsPlayer() throws Exception {
        tapRow(0);
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void assetTrackInfoShowsArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio596156/playlist_3/chime.ogg");
        DataSource chime = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol G");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ocean");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        contextMenu(6, 0);
        assertEquals("Chime", infoText(R.id.title_text));
        assertEquals("Karol G", infoText(R.id.artist_text));
        assertEquals("Ocean", infoText(R.id.album_text));
        assertEquals("2019", infoText(R.id.year_text));
        assertEquals("A chime", infoText(R.id.description_text));
    }

    @Test
    public void assetLookupRunningWhenTheScreenTurnsStillShowsItsInfo() throws Exception {
        // Group 6 on row 0 asks for the chime's info.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        // The lookup is still running when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.onContextItemSelected(item);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // +land adds the landscape qualifier to the current ones.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        // The recreated screen must show the info of the lookup the old one started.
        screen = controller.get();
        host.settle();
        assertEquals("Chime", infoText(R.id.title_text));
        assertEquals("A chime", infoText(R.id.description_text));
    }

    @Test
    public void liveStreamWithoutStatusPageIsAskedOnce() throws Exception {
        contextMenu(6, 1);
        assertEquals("Live", infoText(R.id.title_text));
        // After the 404 the screen remembers the stream's address in lastBadHtml.
        assertEquals(url("/live"), screen.lastBadHtml);

        // Asking again for the same stream must not fetch the page a second time, must leave no
        // info task and must still show the dialog.
        contextMenu(6, 1);
        assertEquals(1, statusPageHits.get());
        assertNull(screen.infoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void waitDialogWithoutTrackShowsToast() throws Exception {
        // Dialog 3 with no track chosen gives a toast instead.
        screen.showDialog(3);
        host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundCacheServiceKeepsDownloadedFileOfTrack() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode = url("/episode.ogg");
        // The shared cache map is edited directly to fake a finished download of the remote entry.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.createItemPath(episode));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so either outcome is accepted
        // as long as a file is there.
        assertTrue(file.createNewFile() || file.isFile());
        map.setItemPath(episode, file.getPath());
        // The state is set through the service, so the episode's address is recorded as
        // DOWNLOADED.
        cache.setItemState(episode, CacheItem.CacheItemState.DOWNLOADED);

        // A new start binds the cache service again, which starts the screen's cache sync.
        controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(cache.isItemCached(episode));
    }
}
