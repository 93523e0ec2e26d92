/*
 * Loads the audio cache file on an IntentService worker thread, one request at a time. The result
 * word is appended to BROADCAST, so each outcome is its own action. load is static and is also
 * called by AudioCacheUpdater when no map is registered.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (when stopped meanwhile) or ERROR, each with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST = "com.calvinix.nattinatasha.karolg.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String file = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheMap map = load(this, file);
            // stopped is checked only after the whole file is read, so a stop during reading still
            // pays for the read, but the map is then dropped unregistered.
            if(stopped)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(file, map);
                result = "LOADED";
            }
        }
        catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | RuntimeException e)
        {
            // A state name in the file that matches no CacheItemState makes valueOf throw, so a
            // corrupt file reports ERROR instead of ending the worker.
            result = "ERROR";
        }
        FileDownloader.broadcast(this, BROADCAST + result, request);
    }

    /**
     * Reads the private file into a new map; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String file) throws IOException
    {
        // Default capacity and no listener. A file holding more records than the capacity has its
        // earliest records evicted while it is read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // try-with-resources closes the stream even when read throws.
        try(DataInputStream in = new DataInputStream(context.openFileInput(file)))
        {
            map.read(in);
        }
        return map;
    }
}
