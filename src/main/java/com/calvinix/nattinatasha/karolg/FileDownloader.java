/*
 * onStartCommand runs on the main thread and records cancel requests in cancelTimes at once. Every
 * intent is then queued for onHandleIntent, which IntentService runs on one worker thread, one
 * request at a time. Each download checks cancelTimes before it starts and after every read, which
 * is how a cancel reaches a transfer already running. Every outcome — DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR — goes out through the static broadcast, which copies the
 * request's extras so receivers can tell which request it answers.
 */
package com.calvinix.nattinatasha.karolg;

import android.app.IntentService;
import android.content.Context;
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
    /**
     * Prefix of the outgoing actions; broadcast appends the outcome name, such as DOWNLOADED or
     * ERROR.
     */
    static final String BROADCAST = "com.calvinix.nattinatasha.karolg.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, both those read from requests and those added to broadcasts.
     */
    static final String EXTRA = "com.calvinix.nattinatasha.karolg.extra.";

    /**
     * Maps a uri to the time of its latest cancel. The main thread writes it and the worker reads
     * it, hence the concurrent map. Entries are never removed, so a later request for the same uri
     * only runs when its TIMESTAMP is greater than the recorded time.
     */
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
            // the running download sees it at its next read
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(uri != null)
            {
                // Without a TIMESTAMP the cancel time is Long.MAX_VALUE, which is at least every
                // request's timestamp, so it stops all requests for that uri, including ones sent
                // later.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // the worker skips a CANCEL; queued, it lets the service stop when the work is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if(ACTION_CANCEL.equals(request.getAction()))
        {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP counts as time 0, so any cancel recorded for its uri stops
        // it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if(isCancelled(uri, timestamp))
        {
            broadcast(request, "CANCELLED");
            return;
        }
        // This return comes before the try, so the finally block does not run and the existing
        // file is left as it is.
        if(file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            broadcastError(request, "File exists: " + file);
            return;
        }

        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        boolean done = false;
        try
        {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // Integer division accepts the whole 2xx range: 204 gives 2 and passes, while 304
            // gives 3 and is refused.
            int code = connection.getResponseCode();
            if(code / 100 != 2)
            {
                broadcastError(request, "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased. For example, "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", which is what the refused list is compared against. A missing header
            // gives the empty string.
            type = (type != null)? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(refused != null && refused.contains(type))
            {
                broadcastError(request, "Unacceptable type " + type + ": " + uri);
                return;
            }

            // An unknown length, reported as -1, is sent as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            // The streams are closed before done is set, so a failure while closing still counts
            // as a failed download.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                for(int n; (n = in.read(buffer)) >= 0; )
                {
                    // Throwing sends a cancel during the transfer through the catch block. There
                    // it is reported as CANCELLED and the partial file is deleted.
                    if(isCancelled(uri, timestamp))
                    {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
                    // After that, at most one is sent per 500 ms.
                    if(System.currentTimeMillis() - lastProgressTime >= 500)
                    {
                        lastProgressTime = System.currentTimeMillis();
                        // The progress intent is a copy of the request, so the request's own
                        // extras stay without progress fields.
                        broadcast(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            done = true;
            broadcast(request, "DOWNLOADED");
        }
        catch(IOException | RuntimeException e)
        {
            // A cancel and a failure look the same here, so the cancel table decides which one to
            // report.
            if(isCancelled(uri, timestamp))
            {
                broadcast(request, "CANCELLED");
            }
            else
            {
                broadcastError(request, e.toString());
            }
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
            if(!done)
            {
                // Any unfinished run deletes the target, including HTTP or type errors raised
                // before writing. With OVERWRITE set, that also removes the file that was there
                // before.
                file.delete();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        // With a cancel recorded at 1000, a request stamped 900 is cancelled, one stamped 1000 is
        // too, and one stamped 1100 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent request, String message)
    {
        broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String name)
    {
        broadcast(this, BROADCAST + name, request);
    }

    /**
     * Sends action as a local broadcast that carries all of request's extras.
     */
    static void broadcast(Context context, String action, Intent request)
    {
        Intent intent = new Intent(action);
        // Adds the default category, so receivers whose filter names only the action still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
