/*
 * Runs as an AsyncTask: deleting happens in doInBackground on a worker thread, and onPostExecute
 * hands the combined result to the callback on the UI thread.
 */
package com.calvinix.nattinatasha.karolg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a worker thread and reports on the UI thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
        {
            File file = new File(path);
            // A file that is already missing counts as deleted. &= does not short-circuit, so one
            // failure still lets the loop delete the rest, and an empty path list gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The callback may be null, and then the result is dropped.
        if(callback != null)
        {
            callback.onDeleted(success);
        }
    }
}
