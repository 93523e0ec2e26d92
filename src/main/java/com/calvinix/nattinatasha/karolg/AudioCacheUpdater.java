/*
 * Reuses the saver's foreground start, onDestroy and save, and overrides only the worker step.
 * When a map is registered it is changed in place, so readers of the shared cache see the new
 * item. Otherwise a map read from the file, or a new empty one, is changed and saved.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service, run like the saver, for SET_DOWNLOADED: marks KEY cached at PATH and DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME (its registered map, else the file itself), saves that file and
 * broadcasts SAVED, CANCELLED (when stopped meanwhile) or ERROR, each with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    static final String BROADCAST = "com.calvinix.nattinatasha.karolg.AudioCacheUpdater.broadcast.";

    @Override
    protected void onHandleIntent(Intent request)
    {
        String file = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(FileDownloader.EXTRA + "KEY");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if(map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, file);
                }
                catch(FileNotFoundException e)
                {
                    // A missing file is not an error here: the first finished download creates the
                    // cache file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Each of the three setters fires stateCallback, so a registered map reports three
            // changes, the last one carrying DOWNLOADED.
            map.setItemPath(key, request.getStringExtra(FileDownloader.EXTRA + "PATH"));
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);

            // The map is already changed when stopped is checked, so a cancelled update still
            // shows in a registered map but is not written.
            if(stopped)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheSaver.save(this, file, map);
                result = "SAVED";
            }
        }
        catch(IOException | RuntimeException e)
        {
            // A corrupt file, whose unknown state name makes read throw, also ends here as ERROR.
            result = "ERROR";
        }
        FileDownloader.broadcast(this, BROADCAST + result, request);
    }
}
