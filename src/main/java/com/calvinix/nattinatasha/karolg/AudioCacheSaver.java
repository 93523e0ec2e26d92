package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Intent;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
    }
}
