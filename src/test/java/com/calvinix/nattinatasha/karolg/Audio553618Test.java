/*
 * Robolectric tests that start Audio553618 through host and call settle after each action before
 * asserting. setUp maps every asset descriptor to one data source, "asset", so metadata added for
 * it applies to any asset track; it also gives every media a 65 s length. The helpers lay out the
 * list before looking up rows, and wait on trackInfoTask and idle the main looper before reading
 * the latest dialog. statusServer serves a fixed page from a local HttpServer for the live-stream
 * lookups.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio553618 screen as a user meets it: started, its services run by StartApp's host. */
@RunWith(RobolectricTestRunner.class)
public class Audio553618Test {

    /**
     * Owns the screens and services started in one test; tearDown closes it.
     */
    private final StartApp.Host host = new StartApp.Host();
    private ActivityController<Audio553618> controller;
    private Audio553618 screen;

    private Audio553618 start() throws Exception {
        this.controller = host.start(Audio553618.class, null);
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        // Every asset descriptor is one data source: a 65 s track that prepares at once.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(65000, 0) means a 65000 ms duration and no preparation delay, which is why the
        // total time reads 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        screen = start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition finds only rows the layout has attached, so the list is measured and
        // laid out at 480 by 800 first; a row outside that area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * settle after the click lets the service handle the command before the caller asserts its
     * state.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Waits for the running lookup, then returns the info dialog it opened. */
    private View infoDialog() throws Exception {
        // The task is null when the screen started no lookup. get blocks until doInBackground
        // finishes, so onPostExecute is already posted when the looper idles.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private HttpServer statusServer(int code, String page) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page.length() equals the byte count only because these pages are ASCII.
            exchange.sendResponseHeaders(code, page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    private void lookUp(AudioItem item) throws Exception {
        // Sets the item the dialog describes, then opens dialog 3 directly instead of going
        // through the context menu.
        screen.pendingItem = item;
        screen.showDialog(3);
    }

    @Test
    public void listsItsTracks() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low Hum", text(row(0), R.id.row_title));
        assertEquals("Sample Radio", text(row(3), R.id.row_title));
    }

    @Test
    public void listSavedOnStopIsLoadedByNextScreen() throws Exception {
        // Tapping row 1 makes it current. Stopping the activity and starting a new screen then
        // checks that the saved list comes back with that current track.
        row(1).performClick();
        host.settle();
        controller.stop();
        host.settle();
        screen = start();
        // An expanded list would have no current track.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void tapPlaysTrack() throws Exception {
        row(1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("High Hum", service.getCurrentItem().title);
        assertEquals("High Hum", text(screen.getWindow().getDecorView(), R.id.track_title));
        // 65000 ms is 65 s, that is 1 minute and 5 seconds.
        assertEquals("1:05", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void controlsDriveService() throws Exception {
        AudioService service = host.service(AudioService.class);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        // After pause the play button is visible; after next and prev the pause button is.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("High Hum", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Hum", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Fires the listener as a user move to 30000 would (fromUser true). The service position
        // is compared in whole seconds, 30000 / 1000 = 30, and the screen shows 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoShowsAssetTags() throws Exception {
        // Both tags are keyed on the single "asset" source from setUp, so they belong to row 0's
        // asset track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol G");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        // The first menu item, added by the screen's listener before the adapter appends any cache
        // items, has group 6.
        assertEquals(6, trackInfo.getGroupId());
        screen.onContextItemSelected(trackInfo);
        View info = infoDialog();
        assertEquals("Low Hum", text(info, R.id.title_text));
        assertEquals("Karol G", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        // No album tag was added, so the album line is hidden while artist and year show.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short 220 Hz hum, played from the app's assets.", text(info, R.id.description_text));
    }

    @Test
    public void infoDialogKeepsItsTextsWhenTheScreenTurns() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol G");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        infoDialog();
        // Switching to landscape recreates the activity; the controller then yields the new
        // instance, whose reopened dialog must show the same texts.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(screen.getApplication().getResources().getConfiguration());
        screen = controller.get();
        host.settle();
        View info = infoDialog();
        assertEquals("Low Hum", text(info, R.id.title_text));
        assertEquals("Karol G", text(info, R.id.artist_text));
        assertEquals("A short 220 Hz hum, played from the app's assets.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsLiveStreamStatus() throws Exception {
        // The comma fields show up in the asserted texts: 12, 30, 100, 9 and 128 as counts and
        // bitrate, and the last field as the song appended to the title.
        HttpServer server = statusServer(200, "<html><body>12,1,30,100,9,128,Sin Pijama</body></html>");
        try {
            lookUp(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "On air", AudioItem.TrackType.LIVE_STREAM));
            View info = infoDialog();
            assertEquals("Radio\n\nSin Pijama", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // A 404 leaves the status line hidden and stores the stream's uri in lastBadHtml. A second
        // lookup of the same item starts no task but still opens the dialog.
        HttpServer server = statusServer(404, "none");
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "On air", AudioItem.TrackType.LIVE_STREAM);
            lookUp(item);
            assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(item.uri, screen.lastBadHtml);
            lookUp(item);
            assertNull(screen.trackInfoTask);
            assertEquals("Radio", text(infoDialog(), R.id.title_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void lookupWithoutItemShowsToast() {
        // This fresh screen has no pendingItem set, so a toast appears instead of the dialog.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
