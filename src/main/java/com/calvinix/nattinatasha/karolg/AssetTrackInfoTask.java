/*
 * Reads the tags of one asset file descriptor in the background and hands whatever readTags
 * returns to the listener in onPostExecute.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track and hands them to the listener on the UI thread. The task
 * closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        try {
            // Only the first descriptor is read. The finally block closes it whether readTags
            // returns or throws, and a failure to close is only logged.
            return readTags(afds[0], null);
        } finally {
            try {
                afds[0].close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
