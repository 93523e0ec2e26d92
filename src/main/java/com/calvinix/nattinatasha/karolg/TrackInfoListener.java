/*
 * RemoteTrackInfoTask calls it from onPostExecute, once the background read has ended.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * Receives the result of a tag lookup on the UI thread; null when the track has no tags.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
