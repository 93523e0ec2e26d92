package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Intent;

/**
 * Records a finished download in a cache file other than the current one and saves that file.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
    }
}
