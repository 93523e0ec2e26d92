/*
 * onHandleIntent runs on the IntentService worker thread and reads the extras. For a live stream
 * it builds a message naming the sound type. Otherwise it calls setSound, and any IOException or
 * RuntimeException becomes the ERROR broadcast. setSound copies the bytes first, then replaces the
 * MediaStore row for that path, and sets the default only after the insert returns a URI. Both
 * results go out through broadcast as local broadcasts.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an item the default ringtone, notification sound or alarm sound: copies it (an asset from
 * AUDIO_FOLDER, or a local or remote file) to the shared Ringtones, Notifications or Alarms
 * folder, adds it to MediaStore with the matching IS_* flag and sets it as the default of
 * RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix, e.g. PREFIX + "RINGTONE_SET", and
     * senders and receivers must build them the same way.
     */
    private static final String PREFIX = "com.calvinix.nattinatasha.karolg.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a RINGTONE_TYPE extra the item becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String error;
        if (item.type.isLiveStream()) {
            error = this.getString(R.string.unable_to_set_live_stream, this.getString(
                    type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                            : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                            : R.string.alarm_sound));
        } else {
            try {
                this.setSound(item, folder, type);
                this.broadcast(new Intent(PREFIX + "RINGTONE_SET"));
                // Returning here means the ERROR broadcast below is sent only for a live stream or
                // a failure.
                return;
            } catch (IOException | RuntimeException exception) {
                exception.printStackTrace();
                error = exception.toString();
            }
        }
        this.broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", error));
    }

    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_ALARMS);
        Uri source = Uri.parse(item.uri);
        // The copy keeps the source's last path segment as its name, e.g. a uri ending in
        // /sounds/hum.ogg becomes hum.ogg in the target folder. An earlier copy with that name is
        // overwritten.
        File file = new File(dir, source.getLastPathSegment());
        // The folder must exist before the copy. If it is missing and mkdirs fails, the job stops
        // with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        InputStream in;
        // An asset opens as folder/uri, or as the bare uri when folder is null or empty. A uri
        // with no scheme or with file: is read from disk, and any other scheme goes through
        // java.net.URL.
        if (item.isAsset()) {
            in = this.getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (source.getScheme() == null || "file".equals(source.getScheme())) {
            in = new FileInputStream(source.getPath());
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested finally blocks close the output and then the input, even when a read or write
        // throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the copied file's extension and is null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before keeps one row.
        this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        // The inserted content URI, not the file path, becomes the default for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void broadcast(final Intent intent) {
        // An IntentFilter matches only when it lists every category of the intent, so receivers of
        // these broadcasts must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
