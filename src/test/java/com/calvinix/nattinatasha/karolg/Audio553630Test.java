/*
 * Drives the Audio553630 screen end to end under Robolectric. Each test starts the activity
 * through a StartApp.Host, acts on views, rows, context menus or the toolbar menu, and then calls
 * the host's settle. That settle lets the service work and UI updates finish before assertions run
 * against the bound AudioService or AudioCacheService. setUp configures the media shadows before
 * the host exists, so every player reports a 65000 ms duration and assets are keyed by offset.
 * Tests that need a remote track or a live stream start a local HttpServer with serve and load a
 * saved playlist through handOver; tearDown stops that server and closes the host.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio553630 screen, run through the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio553630Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the screen and its services and runs their pending work on settle; one per test,
     * closed in tearDown.
     */
    private StartApp.Host host;

    /**
     * Kept so tests can drive lifecycle steps such as pause, stop, restart or a configuration
     * change.
     */
    private ActivityController<Audio553630> controller;

    /**
     * The current screen instance; it is read again from the controller after a configuration
     * change.
     */
    private Audio553630 activity;

    /**
     * Only set by serve, so it stays null in tests without remote tracks or live streams.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Every data source reports 65000 ms of duration and no preparation delay, which the tests
        // read back as the total time 1:05 and the seek bar maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // An asset is told by its offset in the package, which needs no access to the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        this.host = new StartApp.Host();
    }

    @After
    public void tearDown() {
        this.host.close();
        // Stopped with no delay so the port is given up before the next test.
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /**
     * Each call replaces controller and activity, so a second start in one test works against the
     * new screen.
     */
    private void start(Intent intent) throws Exception {
        this.controller = this.host.start(Audio553630.class, intent);
        this.activity = this.controller.get();
    }

    private AudioService service() {
        return this.host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    /**
     * Only laid-out rows have a view holder; a position off screen gives null here and the call
     * fails.
     */
    private View row(int position) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Settles after the click so the service call and the screen's response are done before the
     * caller asserts.
     */
    private void click(int id) throws Exception {
        this.activity.findViewById(id).performClick();
        this.host.settle();
    }

    /** The context menu that a long press on the row opens. */
    private Menu menu(int position) {
        // Builds the menu the row itself registers, so the test sees exactly the entries the
        // screen offers for that row without a real long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the context-menu entry of that group. */
    private void pick(int position, int group) throws Exception {
        Menu menu = this.menu(position);
        // Takes the first entry in the requested group and hands it straight to the activity, as
        // the framework would after the user picks it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                this.activity.onContextItemSelected(menu.getItem(i));
                this.host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }

    private Menu optionsMenu() throws Exception {
        // Invalidating first makes the screen rebuild the menu, so checked states reflect the
        // service's current modes rather than an earlier build.
        this.activity.invalidateOptionsMenu();
        this.host.settle();
        return ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Serves an audio file and a live stream's status page on a free local port. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress for the base URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            // Only /7.html gets the status page; every other path, including /tone.ogg, gets 4096
            // zero bytes typed as audio, which is the size the download test expects on disk.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? "<html><body>7,1,9,50,8,128,Live Song</body></html>".getBytes(StandardCharsets.US_ASCII)
                    : new byte[4096];
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** Hands the screen a saved playlist of a remote track and a live stream, through its manager. */
    private void handOver(String base) throws Exception {
        // Track one is a remote file and track two a live stream, with empty descriptions; the
        // four arrays are matched by index.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app).addTracks(
                new String[]{base + "/tone.ogg", base + "/live"}, new String[]{"Remote", "Radio"},
                new String[]{"", ""}, new String[]{"REMOTE_FILE", "LIVE_STREAM"});
        expander.path = "Audio553630/playlist_2";
        // The playlist is written under the same file name the load intent names, so the manager
        // reads back this list.
        new Playlist.PlaylistLoader(expander.build()).write(this.app, "Audio553630_playlist.json");
        this.app.startService(Audio553630_PlaylistManager.createLoadIntent(this.app, "Audio553630_playlist.json"));
        // Settling lets the manager's load reach the screen before a row of the new list is
        // picked.
        this.host.settle();
    }

    /**
     * Row tap, seek, pause, next, previous and stop against the default track list from the
     * resources.
     */
    @Test
    public void listShowsTracksAndTapPlaysWithWorkingControls() throws Exception {
        this.start(new Intent());
        String[] titles = this.app.getResources().getStringArray(R.array.Audio553630_track_titles);
        // The list shows one row per title in the resource array.
        assertEquals(titles.length, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) this.row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(this.app.getString(R.string.Audio553630_activity_title),
                ((Toolbar) this.activity.findViewById(R.id.toolbar)).getTitle().toString());

        this.row(0).performClick();
        this.host.settle();
        assertTrue(this.service().isPlaying());
        assertEquals(titles[0], this.text(R.id.track_title));
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", this.text(R.id.time_total));
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser true; 30000 ms is then shown as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.settle();
        // Compared as doubles with a 1000 ms tolerance, so a position slightly off the seek target
        // still passes.
        assertEquals(30000, this.service().getCurrentPosition(), 1000);
        assertEquals("0:30", this.text(R.id.time_current));

        this.click(R.id.pause);
        assertTrue(this.service().isPaused());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        View elapsed = this.activity.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: it is hidden right after the pause and shown again
        // once 500 ms of main-looper time have run.
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // Next then previous comes back to the first track; the second check reads the title from
        // the service rather than the screen.
        this.click(R.id.next);
        assertEquals(titles[1], this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals(titles[0], this.service().getCurrentItem().title);
        this.click(R.id.stop);
        assertTrue(this.service().isStopped());
    }

    /**
     * Modes set by the indicators must survive the screen being destroyed and started again.
     */
    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() throws Exception {
        this.start(new Intent());
        this.click(R.id.indicator_shuffle);
        assertEquals(this.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Two presses are needed to reach repeat-all; the toast after the second one confirms it.
        this.click(R.id.indicator_repeat);
        this.click(R.id.indicator_repeat);
        assertEquals(this.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Pause, stop and destroy in this order, as the system would tear the screen down.
        this.controller.pause().stop().destroy();

        this.start(new Intent());
        // The restarted screen must report both modes through the checked menu entries.
        Menu menu = this.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSetsModesSharesAndStops() throws Exception {
        this.start(new Intent());
        this.row(0).performClick();
        this.host.settle();
        Menu menu = this.optionsMenu();
        // performIdentifierAction goes through the menu's callback as a tap would; the repeat mode
        // is read from the service without a settle in between.
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service().getRepeatMode());
        // A fresh menu is taken so its checks reflect the modes just set.
        menu = this.optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu.performIdentifierAction(R.id.share, 0);
        // The share request is a plain ACTION_SEND started from the activity, not wrapped in a
        // chooser.
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the listening_to string filled with the playing track's title.
        assertEquals(this.app.getString(R.string.listening_to, "Morning Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.stop, 0);
        this.host.settle();
        assertTrue(this.service().isStopped());
    }

    /**
     * Info for an asset track, for a live stream whose status page comes from the test server, and
     * the toast when no track is set.
     */
    @Test
    public void longPressShowsAssetTagsLiveStatusOrAToast() throws Exception {
        // The asset's start offset yields the same asset@offset key that the setUp transform
        // produces when the screen opens this file, so the metadata added here is what the
        // retriever returns.
        android.content.res.AssetFileDescriptor afd = this.app.getAssets().openFd("Audio553630/playlist_2/morning_tone.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol G");
        afd.close();
        this.start(new Intent());
        // Group 6 opens the info dialog for the row.
        this.pick(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Karol G", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        dialog.dismiss();

        // The live stream is row 1 of the handed-over list; its info fetches /7.html from the
        // local server.
        this.handOver(this.serve());
        this.pick(1, 6);
        dialog = ShadowDialog.getLatestDialog();
        // Only the end of the title and the start of the status line are checked.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Live Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(this.app.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        // Dialog 3 shown with no track chosen yields a toast instead of a dialog.
        this.activity.showDialog(3);
        this.host.settle();
        assertEquals(this.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        this.start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(this.service().isPlaying());
        assertEquals("Evening Tone", this.service().getCurrentItem().title);
    }

    /**
     * Switches the write-settings app-op for this app between allowed and errored, the two states
     * the ringtone flow is run through.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Group 1 sets the ringtone only after two steps: the write-settings screen, then the storage
     * permission.
     */
    @Test
    public void longPressSetsRingtoneAfterPermissionStepsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the media provider from SetRingtoneServiceTest under MediaStore's authority so
        // the screen's MediaStore calls have a provider to reach.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        this.start(new Intent());
        this.allowWriteSettings(false);
        this.pick(0, 1);
        // With the setting refused, the screen first shows a rationale dialog, and its positive
        // button leads to the settings page checked below.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        this.allowWriteSettings(true);
        // The op is allowed before the result is delivered, so the screen finds the setting
        // granted when it checks again.
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Next the screen asks for external storage access at runtime.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(this.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(this.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Robolectric does not answer a permission request by itself, so the grant is handed to
        // onRequestPermissionsResult with the request code the screen used.
        this.activity.onRequestPermissionsResult(shadowOf(this.activity).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        this.host.settle();
        // A ringtone URI set through RingtoneManager shows that the whole flow ran.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));

        this.handOver(this.serve());
        // Group 4 on the remote row shares its address, so the text ends with the track's path.
        this.pick(0, 4);
        assertTrue(shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/tone.ogg"));
    }

    /**
     * Download, cache survival across a restart, playback from cache and delete, all through the
     * row's context menu.
     */
    @Test
    public void remoteTrackIsDownloadedThenPlaysFromCacheAndIsDeleted() throws Exception {
        this.start(new Intent());
        String base = this.serve();
        String uri = base + "/tone.ogg";
        this.handOver(base);
        // The live stream row must offer no entry of group 11 or above, which this test counts as
        // the cache entries.
        Menu live = this.menu(1);
        for (int i = 0; i < live.size(); i++) {
            assertTrue("no cache entries for a live stream", live.getItem(i).getGroupId() < 11);
        }
        // Group 12 downloads, and the file on disk then holds the 4096 bytes the server sends.
        this.pick(0, 12);
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        File file = new File(cache.getItemPath(uri));
        assertEquals(4096, file.length());
        // Restarting the screen binds the cache service again; the item must still be cached
        // afterwards.
        this.controller.pause().stop().restart().resume();
        this.host.settle();
        assertTrue(cache.isItemCached(uri));

        // Group 14 plays the cached copy: playing but not streaming.
        this.pick(0, 14);
        assertTrue(this.service().isPlaying());
        assertFalse(this.service().isStreaming());

        // Group 19 removes both the file and the cache entry.
        this.pick(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

    /**
     * Starts in landscape at 400 by 340 dp and turns to portrait at 340 by 400 dp.
     */
    @Test
    @Config(qualifiers = "w400dp-h340dp-land")
    public void rotationKeepsTheOpenInfoDialogAndListPosition() throws Exception {
        this.start(new Intent());
        this.pick(0, 6);
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Row 3 becomes the first fully visible row, the position to be kept across the turn.
        list.scrollToPosition(3);
        this.host.settle();
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertEquals(3, position);

        RuntimeEnvironment.setQualifiers("w340dp-h400dp-port");
        // visible() attaches the recreated views so the list is laid out before its position is
        // read.
        this.controller.configurationChange(this.app.getResources().getConfiguration()).visible();
        // The controller holds the new activity after the change, so the field is read again.
        this.activity = this.controller.get();
        this.host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        list = this.activity.findViewById(R.id.recycler);
        // The portrait list shows the first rows unless the saved row is brought back.
        assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }
}
