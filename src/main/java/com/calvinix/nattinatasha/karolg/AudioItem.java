/*
 * Holds one track's mutable fields, and TrackType decides how the item is played, shared and
 * cached. isSameAs compares uri and type only, so a retitled item still matches. The parcel
 * carries the constructor fields first and the three metadata fields after them.
 */
package com.calvinix.nattinatasha.karolg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a *_track_types entry. FEED entries are turned into their episodes by the
     * playlist expander and never stay in a built playlist.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a *_track_types entry. An unknown or empty entry is told from the uri: a URL is a
         * remote file, anything else an asset.
         */
        static TrackType parse(String name, String uri) {
            try {
                // trim and Locale.US uppercasing let " live_stream " match LIVE_STREAM whatever
                // the device locale.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return uri != null && uri.contains("://") ? REMOTE_FILE : ASSET;
            }
        }
    }

    /**
     * Its uri is null, so isSameAs on it is always false and it matches no item, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A sentinel that is the same as no item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Remote tracks have a URL worth passing on when shared.
     */
    public boolean isShareable() {
        // LIVE_STREAM and FEED items count as shareable as well.
        return type != TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, so two items without a uri are never the same.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false, and a null b is handled inside isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // type must not be null here, since name() is called on it; createFromParcel reads it back
        // with valueOf.
        dest.writeString(type.name());
        // The order must match createFromParcel exactly. Artist, album and year come after type
        // because the constructor does not take them.
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back as uri, title
            // and description in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
