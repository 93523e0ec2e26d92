package com.calvinix.nattinatasha.karolg;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        return null;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
