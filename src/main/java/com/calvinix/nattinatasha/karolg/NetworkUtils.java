/*
 * Everything depends on one static Context set by setContext. Until it is set, isNetworkAvailable
 * and isDownloadAllowed return false, getCacheDir returns null and isCacheAvailable returns false.
 * isDownloadAllowed adds no rule of its own beyond a connected network.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache checks for callers that hold no Context. AndromoActivity.onCreate hands in
 * the application Context through setContext.
 */
public final class NetworkUtils
{
    /**
     * Static, so it lives as long as the process and is shared by every caller.
     */
    private static Context context;

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isNetworkAvailable()
    {
        if(context == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null)? manager.getActiveNetworkInfo() : null;
        // True only when an active network exists and reports itself connected; a network that is
        // still connecting gives false.
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed()
    {
        return isNetworkAvailable();
    }

    public static boolean isCacheAvailable()
    {
        File dir = getCacheDir();
        // Creates the folder when it is missing, so the first check can have that side effect. The
        // result is true only when the folder exists afterwards and is writable.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * The app's own cache folder on external storage, or its internal cache folder when no
     * external storage is mounted; null before setContext.
     */
    static File getCacheDir()
    {
        if(context == null)
        {
            return null;
        }
        File dir = context.getExternalCacheDir();
        return (dir != null)? dir : context.getCacheDir();
    }
}
