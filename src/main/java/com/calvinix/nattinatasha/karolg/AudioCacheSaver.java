/*
 * Runs as a foreground IntentService. onStartCommand posts a notification before the intent is
 * queued, and onHandleIntent then writes out a map that was registered beforehand. save is static
 * and shared with AudioCacheUpdater, which also inherits the foreground start and the stopped
 * flag.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A foreground service that writes the map registered with AudioCacheService under FILENAME to
 * that private file, then broadcasts SAVED, CANCELLED (when stopped meanwhile) or ERROR, each
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST = "com.calvinix.nattinatasha.karolg.AudioCacheSaver.broadcast.";

    /**
     * Package-visible and volatile, so the updater's worker reads the value that onDestroy sets on
     * the main thread.
     */
    volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started by startForegroundService, the saver and the updater must call startForeground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build());
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String file = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(file);
        // ERROR is the default, so both a missing registered map and an IOException from the write
        // end as ERROR.
        String result = "ERROR";
        try
        {
            if(stopped)
            {
                result = "CANCELLED";
            }
            else if(map != null)
            {
                save(this, file, map);
                result = "SAVED";
            }
        }
        catch(IOException e)
        {
        }
        FileDownloader.broadcast(this, BROADCAST + result, request);
    }

    static void save(Context context, String file, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE without append replaces the file's content. try-with-resources flushes and
        // closes the buffered stream even when write throws.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))))
        {
            map.write(out);
        }
    }

    /**
     * Private, but the updater posts under it too through the inherited onStartCommand.
     */
    private static final int NOTIFICATION_ID = 0x0ac5;
}
