/*
 * readTags builds it only when at least one of the three tags is present, and returns null
 * otherwise.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * The artist, album and year tags of a track. A tag the file lacks is null.
 */
public class TrackInfo {

    public final String artist;

    public final String album;

    public final String year;

    public TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
