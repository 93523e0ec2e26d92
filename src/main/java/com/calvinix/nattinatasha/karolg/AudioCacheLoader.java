package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Intent;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
    }
}
