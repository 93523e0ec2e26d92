/*
 * doInBackground calls readTags with no asset descriptor, so the first URI is read by URL.
 * onPostExecute passes the result, which may be null, to the listener.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * Reads the tags of a track at a URL and hands them to the listener on the UI thread.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return readTags(null, uris[0]);
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
