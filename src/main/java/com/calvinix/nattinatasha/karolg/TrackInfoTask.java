/*
 * Subclasses pick parameter and result types and do the blocking work in doInBackground through
 * the shared readTags, as RemoteTrackInfoTask does with a URL.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The common type of the track-info lookups that the screens keep and cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from an asset descriptor, or else from a URL. Null when the
     * track has none of these tags or can't be read.
     */
    static TrackInfo readTags(final AssetFileDescriptor afd, final String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                // Offset and length confine reading to the asset's range inside the descriptor,
                // which may hold other data around it.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A single present tag is enough for a TrackInfo: a track with only a year gives null
            // artist and album.
            return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
        } catch (RuntimeException exception) {
            // An unreadable source throws from setDataSource, e.g. IllegalArgumentException, and
            // ends as null, the same as a track without tags.
            exception.printStackTrace();
            return null;
        } finally {
            try {
                // Release runs on every path, failures included; the catch is required because
                // release declares IOException.
                retriever.release();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
