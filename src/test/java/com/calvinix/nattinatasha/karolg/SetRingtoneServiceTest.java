/*
 * Runs SetRingtoneService under Robolectric with a provider standing in for MediaStore and a local
 * broadcast receiver, then checks what each kind of track leaves behind. setAs starts the service
 * with the same extras the screens use, polls until the service answers with a local broadcast,
 * and returns that broadcast. The asset test then reads the copied file, the row the service
 * inserted and the system's default notification uri; the live-stream test checks the error
 * message and that no default alarm was set.
 */
package com.calvinix.nattinatasha.karolg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name is this prefix plus a suffix; it has to match the service's
     * names exactly, or the extras are not found and the broadcasts do not reach the filter.
     */
    private static final String PREFIX = "com.calvinix.nattinatasha.karolg.SetRingtoneService.";

    /** Stands in for the device's MediaStore: keeps the inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and row k (counting from 1) gets id k.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the given uri with id 1, which is the uri the asset test
            // expects as the default notification sound.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Maps the id back to a list index by subtracting 1; an id that insert never issued
            // throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete, query and update do nothing: they report zero rows or return null.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the resolver's calls for MediaStore uris
        // to this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter holds all its categories, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the intent the screens build and waits for its broadcast. */
    private Intent setAs(AudioItem item, String folder, int ringtoneType) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // Runs onCreate, then one onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls at most 200 times at 25 ms, about five seconds; idling the main looper delivers
        // broadcasts that LocalBroadcastManager posts there, and the sleep gives work on other
        // threads time to finish. If nothing arrives, get(0) throws and the test fails.
        for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesDefaultNotificationSound() throws Exception {
        AudioItem item = new AudioItem("morning_tone.ogg", "Morning tone", "", AudioItem.TrackType.ASSET);
        // The folder and the uri together form the asset path, as the open call further down
        // shows.
        Intent result = setAs(item, "Audio553630/playlist_2", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "morning_tone.ogg");
        try (InputStream asset = app.getAssets().open("Audio553630/playlist_2/morning_tone.ogg")) {
            // available() is taken as the asset's full length, so the copy must have exactly as
            // many bytes.
            assertEquals(asset.available(), copy.length());
        }
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification uri is the external audio uri plus the id of the inserted row,
        // 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        AudioItem item = new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.LIVE_STREAM);
        // A live stream is refused whatever its address, and the message names the alarm sound
        // type requested.
        Intent result = setAs(item, "", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", result.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                result.getStringExtra(PREFIX + "ERROR_MESSAGE"));
        // No default alarm is set, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
