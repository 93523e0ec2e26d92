package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and reports by local
 * broadcast, each broadcast carrying the request's extras. A CANCEL request stops every download
 * of its uri requested up to its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.calvinix.nattinatasha.karolg.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.";
    static final String EXTRA = "com.calvinix.nattinatasha.karolg.extra.";

    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(uri != null)
            {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
    }
}
